// Stand-in: the series of a pie chart: its slices.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class PieSeries {
	private final String name;
	private final List<ItemValue> data = new ArrayList<>();

	PieSeries(String name) {
		this.name = name;
	}

	public void addData(ItemValue value) {
		data.add(value);
	}

	/**
	 * This stub ignores the radii, unlike the platform's series, which applies them.
	 */
	public void setRadius(String inner, String outer) {
	}

	@Override
	public String toString() {
		return name + ": " + data;
	}
}
