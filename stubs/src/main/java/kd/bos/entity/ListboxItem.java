// Stand-in: an item of a list box.
package kd.bos.entity;

public class ListboxItem {
	private final String id;
	private final String text;

	public ListboxItem(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return id + "=" + text;
	}
}
