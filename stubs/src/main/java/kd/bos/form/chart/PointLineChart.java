// Stand-in: a point-and-line chart control with its axes (see Chart); `show` prints the x axis.
package kd.bos.form.chart;

import java.util.List;

public class PointLineChart extends Chart {
	private Axis x;

	public Axis createXAxis(String name, AxisType type) {
		x = new Axis();
		return x;
	}

	/**
	 * This stub ignores the name and type, unlike the platform's chart.
	 */
	public Axis createYAxis(String name, AxisType type) {
		return new Axis();
	}

	public LineSeries createSeries(String name) {
		return add(new LineSeries(name));
	}

	public void setShowTitle(boolean show) {
	}

	@Override
	public void describe(List<String> lines) {
		if (x != null) {
			lines.add(key + ".x: " + x.getCategorys());
		}
		super.describe(lines);
	}
}
