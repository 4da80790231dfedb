// Stand-in: the platform's date helpers: the first and last moment of a week or month, shifted by
// whole weeks or months.
package kd.bos.service;

import java.util.Calendar;
import java.util.Date;

public final class KDDateUtils {
	private KDDateUtils() {
	}

	private static Calendar day(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public static Date getTheWeekStart(int offset, Date date, int firstDayOfWeek) {
		Calendar c = day(date);
		c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7) + 7 * offset);
		return c.getTime();
	}

	public static Date getTheWeekEnd(int offset, Date date, int firstDayOfWeek) {
		return new Date(getTheWeekStart(offset + 1, date, firstDayOfWeek).getTime() - 1);
	}

	public static Date getTheMonthStart(int offset, Date date) {
		Calendar c = day(date);
		c.set(Calendar.DATE, 1);
		c.add(Calendar.MONTH, offset);
		return c.getTime();
	}

	public static Date getTheMonthEnd(int offset, Date date) {
		return new Date(getTheMonthStart(offset + 1, date).getTime() - 1);
	}
}
