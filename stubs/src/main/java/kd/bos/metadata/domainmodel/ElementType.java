// Stand-in: an element type of a designer model type: id, name and the metadata class.
package kd.bos.metadata.domainmodel;

import kd.bos.dataentity.entity.LocaleString;

public class ElementType {
	private final String id;
	private final LocaleString name;
	private final String className;

	public ElementType(String id, LocaleString name, String className) {
		this.id = id;
		this.name = name;
		this.className = className;
	}

	public String getId() {
		return id;
	}

	public LocaleString getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}
}
