// Stand-in: a category of element types in a designer model type.
package kd.bos.metadata.domainmodel;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class Category {
	private final String id;
	private final LocaleString name;
	private final List<ElementType> elementTypes;

	public Category(String id, LocaleString name, List<ElementType> elementTypes) {
		this.id = id;
		this.name = name;
		this.elementTypes = elementTypes;
	}

	public String getId() {
		return id;
	}

	public LocaleString getName() {
		return name;
	}

	public List<ElementType> getElementTypes() {
		return elementTypes;
	}
}
