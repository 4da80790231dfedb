/*
 * Reads the QA dashboard's figures before and after writing known rows, and checks that each
 * figure for today, the week and the month moved by exactly those rows. periods opens the
 * dashboard, reads the show output into key/value maps and switches the list boxes to each period,
 * while sum, delta and trend pull numbers out of those strings. Because only differences are
 * compared, rows left by other tests do not matter.
 */
package kd.bos.gptas.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.Console;
import standin.Seed;

/** The dashboard's figures for today, the week and the month move by the rows the test writes. */
class DashBoardTest {

	static Map<String, String> show() {
		Map<String, String> m = new HashMap<>();
		for (String l : Console.run("show").split("\n")) {
			// Splits at the first colon and space only, so a value may contain more colons; lines
			// without one, or starting with one, are skipped.
			int i = l.indexOf(": ");
			if (i > 0) {
				m.put(l.substring(0, i), l.substring(i + 2));
			}
		}
		return m;
	}

	/** The figures of today, this week and this month. */
	static List<Map<String, String>> periods() {
		List<Map<String, String>> list = new ArrayList<>();
		Console.run("open bos_qa_dashboard");
		list.add(show());
		// The first view is today; each pass switches all four list boxes to the week or the month
		// variant, giving three maps in the order today, week, month.
		for (String p : new String[] { "week", "month" }) {
			Console.run("listbox usercountlistbox usercount" + p, "listbox questionvollistbox questionvol" + p,
					"listbox questiontrendlistbox questiontrend" + p, "listbox feedbacklistbox feedback" + p);
			list.add(show());
		}
		Console.run("close");
		return list;
	}

	static int sum(String text, String name) {
		// Adds every number after name=, so 院校人员=3 and 院校人员=2 give 5, and no match gives 0.
		Matcher m = Pattern.compile(name + "=(\\d+)").matcher(text);
		int s = 0;
		while (m.find()) {
			s += Integer.parseInt(m.group(1));
		}
		return s;
	}

	static int delta(Map<String, String> a, Map<String, String> b, String key) {
		return Integer.parseInt(a.get(key)) - Integer.parseInt(b.get(key));
	}

	static int[] trend(Map<String, String> m) {
		String s = m.get("qatrendpointline series 提问量");
		// Splits the text between the first [ and the last character on comma-space, so a value
		// ending in [0, 2, 1] gives 0, 2, 1.
		return Pattern.compile(", ").splitAsStream(s.substring(s.indexOf('[') + 1, s.length() - 1)).mapToInt(Integer::parseInt).toArray();
	}

	@Test
	void theFiguresCountTheRowsOfTheirPeriod() {
		List<Map<String, String>> before = periods();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		// One second after midnight today puts this row in today's first hour, while old is 40
		// days back, outside every period.
		String midnight = new SimpleDateFormat("yyyy-MM-dd 00:00:01").format(now);
		String old = f.format(new Date(now.getTime() - 40L * 86400000));
		// The nanoTime suffix makes the user names new on each run; u1 and u2 fall in every period
		// and u3 in none, so the user count rises by exactly 2.
		String u = "dash" + System.nanoTime();
		String row = "{\"username\":\"%s\",\"opdate\":\"%s\",\"usertype\":\"7\",\"opname\":\"%s\"}";
		Seed.save("qa_userbehavior", String.format(row, u + 1, midnight, "qa"));
		Seed.save("qa_userbehavior", String.format(row, u + 2, f.format(now), "qa"));
		Seed.save("qa_userbehavior", String.format(row, u + 2, f.format(now), "qaFeedback"));
		Seed.save("qa_userbehavior", String.format(row, u + 3, old, "qa"));
		// Current feedback rows are two B and one each of C and A, matching like +2 and tap and
		// notmatch +1 each; the B row made at old must not count.
		for (String t : new String[] { "B", "B", "C", "A" }) {
			Seed.save("bos_qaresult", "{\"type\":\"" + t + "\",\"billstatus\":\"" + t + "\"}");
		}
		Seed.save("bos_qaresult", "{\"type\":\"B\",\"billstatus\":\"B\",\"createtime\":\"" + old + "\"}");
		List<Map<String, String>> after = periods();

		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		// Expected trend lengths are the hours so far today (hour + 1), the days so far this week
		// counted from Monday, and the day of the month; on a Wednesday DAY_OF_WEEK is 4 and (4 +
		// 5) % 7 + 1 gives 3, on a Sunday 1 gives 7.
		int[] lengths = { hour + 1, (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, c.get(Calendar.DAY_OF_MONTH) };
		for (int i = 0; i < 3; i++) {
			Map<String, String> a = after.get(i);
			Map<String, String> b = before.get(i);
			assertEquals(2, delta(a, b, "usercount.text"));
			assertEquals(2, sum(a.get("questionvolumn series 用户"), "院校人员") - sum(b.get("questionvolumn series 用户"), "院校人员"));
			assertEquals(2, delta(a, b, "like.text"));
			assertEquals(1, delta(a, b, "tap.text"));
			assertEquals(1, delta(a, b, "notmatch.text"));
			int[] ta = trend(a);
			int[] tb = trend(b);
			int last = ta.length - 1;
			assertEquals(lengths[i], ta.length);
			// Daily points are hours: the midnight row lands in hour 0 and the current row in the
			// last hour, which are the same point only when hour is 0. Week and month points are
			// days, so today's point gains both qa rows.
			assertEquals(i > 0 || hour == 0 ? 2 : 1, ta[last] - tb[last]);
			if (i == 0 && hour > 0) {
				assertEquals(1, ta[0] - tb[0]);
			}
		}
		String gover = after.get(0).get("datagover series 数据治理");
		// Only today's governance series is checked, and it gains one resolved and one unresolved
		// row.
		assertEquals(1, sum(gover, "已解决") - sum(before.get(0).get("datagover series 数据治理"), "已解决"));
		assertEquals(1, sum(gover, "未解决") - sum(before.get(0).get("datagover series 数据治理"), "未解决"));
		// The label is the rounded resolved share, so 3 resolved and 1 unresolved give 已解决75%.
		assertEquals("已解决" + Math.round(100.0 * sum(gover, "已解决") / (sum(gover, "已解决") + sum(gover, "未解决"))) + "%",
				after.get(0).get("datagover.name"));
	}
}
