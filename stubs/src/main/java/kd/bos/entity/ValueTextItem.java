// Stand-in: a value with its display text.
package kd.bos.entity;

public class ValueTextItem {
	private final String value;
	private final String text;

	public ValueTextItem(String value, String text) {
		this.value = value;
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value + "=" + text;
	}
}
