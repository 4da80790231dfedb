// Stand-in: the series of a line chart: its values along the x axis.
package kd.bos.form.chart;

import java.util.Arrays;

public class LineSeries {
	private final String name;
	private Number[] data = new Number[0];

	LineSeries(String name) {
		this.name = name;
	}

	public void setData(Number[] data) {
		this.data = data;
	}

	/**
	 * This stub ignores the colour, unlike the platform's series, which applies it.
	 */
	public void setColor(String color) {
	}

	public void setLineColor(String color) {
	}

	public void setItemColor(String color) {
	}

	@Override
	public String toString() {
		return name + ": " + Arrays.toString(data);
	}
}
