// Stand-in: the id of a field or control a form rule action acts on.
package kd.bos.metadata.form.rule;

public class FieldId {
	private final String id;

	public FieldId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
