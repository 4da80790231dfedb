// Stand-in: a named value of a chart (a pie slice) with its colour.
package kd.bos.form.chart;

public class ItemValue {
	private final String name;
	private final Number value;
	private String color;

	public ItemValue(String name, Number value) {
		this.name = name;
		this.value = value;
	}

	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public String toString() {
		return name + "=" + value + (color == null ? "" : " " + color);
	}
}
