// Stand-in: a pie chart control (see Chart).
package kd.bos.form.chart;

public class PieChart extends Chart {
	public PieSeries createSeries(String name) {
		return add(new PieSeries(name));
	}

	/**
	 * This stub ignores legend and title layout, unlike the platform's chart.
	 */
	public void setLegendAlign(XAlign x, YAlign y) {
	}

	public void setLegendVertical(boolean vertical) {
	}

	public void setTitleAlign(XAlign x, YAlign y) {
	}
}
