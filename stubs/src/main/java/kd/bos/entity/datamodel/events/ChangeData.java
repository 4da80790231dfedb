// Stand-in: one changed value of a property-changed event.
package kd.bos.entity.datamodel.events;

public class ChangeData {
	private final Object newValue;

	public ChangeData(Object newValue) {
		this.newValue = newValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
