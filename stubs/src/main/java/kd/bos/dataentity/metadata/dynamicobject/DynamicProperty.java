// Stand-in: a property of the platform's dynamic entity types: a field, a basedata reference,
// a multi-basedata set, a locale text or an entry, with its column in the stand-in database.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	/** text, locale, long, int, boolean, decimal, date, createtime, basedata, multibasedata, entry */
	private final String kind;
	private final String name;
	private final String column;
	/** basedata and multi-basedata: the referenced entity's number */
	private final String refEntity;
	/** entry and multi-basedata: the type of the rows */
	private DynamicObjectType itemType;
	/** the value a new object starts with, when the metadata gives one */
	private Object defaultValue;

	public DynamicProperty(String name, String kind, String column, String refEntity) {
		this.name = name;
		this.kind = kind;
		this.column = column;
		this.refEntity = refEntity;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getKind() {
		return kind;
	}

	public String getAlias() {
		return column;
	}

	public String getRefEntity() {
		return refEntity;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}

	public void setItemType(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isCollection() {
		return "entry".equals(kind) || "multibasedata".equals(kind);
	}

	public boolean isBasedata() {
		return "basedata".equals(kind);
	}

	@Override
	public String toString() {
		return name;
	}
}
