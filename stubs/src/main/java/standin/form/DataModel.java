// Stand-in: the platform's form data model over the form's data object; setting a value that
// changes it fires the form's property-changed event.
package standin.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import standin.db.Metadata;
import standin.db.Orm;

public class DataModel implements IDataModel {
	private final FormView view;
	private final BasedataEntityType type;
	private DynamicObject data;

	public DataModel(FormView view, BasedataEntityType type) {
		this.view = view;
		this.type = type;
		this.data = new DynamicObject(type);
	}

	void setData(DynamicObject data) {
		this.data = data;
	}

	/** The entry a field belongs to, or null for a field of the head. */
	private String entryOf(String key) {
		if (type.getProperties().containsKey(key) || key.endsWith("_id") && type.getProperties().containsKey(key.substring(0, key.length() - 3))) {
			return null;
		}
		for (IDataEntityProperty p : type.getProperties()) {
			DynamicProperty dp = (DynamicProperty) p;
			if ("entry".equals(dp.getKind()) && dp.getItemType().getProperties().containsKey(key)) {
				return dp.getName();
			}
		}
		throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
	}

	private DynamicObject owner(String key, int row) {
		String entry = entryOf(key);
		// A negative row means row 0 in this stub, whereas the platform's model reads or sets an
		// entry field given without a row on that entry's focused row.
		return entry == null ? data : getEntryEntity(entry).get(row < 0 ? 0 : row);
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, -1);
	}

	@Override
	public Object getValue(String key, int row) {
		return owner(key, row).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, -1);
	}

	@Override
	public void setValue(String key, Object value, int row) {
		DynamicObject owner = owner(key, row);
		DynamicProperty p = owner.getDataEntityType().getProperty(key);
		if (p != null && p.isBasedata() && !(value instanceof DynamicObject)) {
			value = Render.blank(value) ? null : reference(p.getRefEntity(), value);
		} else if (p != null && "multibasedata".equals(p.getKind()) && value instanceof String) {
			DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
			for (String one : ((String) value).split(",")) {
				rows.addNew().set("fbasedataid", reference(p.getRefEntity(), one.trim()));
			}
			value = rows;
		}
		Object old = owner.get(key);
		owner.set(key, value);
		if (java.util.Objects.equals(old, owner.get(key))) {
			return;
		}
		if (p != null) {
			PropertyChangedArgs e = new PropertyChangedArgs(p,
					new ChangeData[] { new ChangeData(owner.get(key)) });
			view.fire(plugin -> plugin.propertyChanged(e));
		}
	}

	/** A basedata object by id, or by number when no object has that id. */
	static DynamicObject reference(String entity, Object value) {
		Long id = null;
		try {
			id = Orm.toLongOrNull(value);
		} catch (NumberFormatException e) {
			// a number, not an id
		}
		DynamicObject found = id == null ? null : Orm.loadReference(entity, id);
		if (found == null) {
			java.util.List<DynamicObject> list = Orm.load(Metadata.type(entity), new QFilter("number", "=", value.toString()).toArray());
			found = list.isEmpty() ? null : list.get(0);
		}
		if (found == null) {
			throw new IllegalArgumentException("no " + entity + " " + value);
		}
		return found;
	}

	@Override
	public void setItemValueByID(String key, Object id) {
		setValue(key, id);
	}

	/** Sets a basedata field of the given object (a head or entry row) by id; the flag is not used here. */
	@Override
	public void setItemValueByID(IDataEntityProperty property, DynamicObject dataEntity, Object id, boolean flag) {
		DynamicProperty p = (DynamicProperty) property;
		dataEntity.set(p.getName(), Render.blank(id) ? null : reference(p.getRefEntity(), id));
	}

	@Override
	public int createNewEntryRow(String entry) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		DynamicObject row = rows.addNew();
		row.set("seq", rows.size());
		return rows.size() - 1;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entry, int count) {
		int[] rows = new int[count];
		for (int i = 0; i < count; i++) {
			rows[i] = createNewEntryRow(entry);
		}
		return rows;
	}

	@Override
	public void deleteEntryData(String entry) {
		getEntryEntity(entry).clear();
	}

	@Override
	public int getEntryRowCount(String entry) {
		return getEntryEntity(entry).size();
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entry) {
		return data.getDynamicObjectCollection(entry);
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		// The flag is ignored here, and the same object, entries and all, comes back either way;
		// the platform's model uses it to choose whether entry rows come with the head.
		return data;
	}

	@Override
	public BasedataEntityType getDataEntityType() {
		return type;
	}

	@Override
	public IDataEntityProperty getProperty(String key) {
		return type.findProperty(key);
	}

	/** No change prompt reads the flag here. */
	@Override
	public void setDataChanged(boolean changed) {
	}

	@Override
	public void clearNoDataRow() {
		for (IDataEntityProperty p : type.getProperties()) {
			if ("entry".equals(((DynamicProperty) p).getKind())) {
				DynamicObjectType rowType = ((DynamicProperty) p).getItemType();
				getEntryEntity(p.getName()).removeIf(row -> isEmpty(row, rowType));
			}
		}
	}

	private static boolean isEmpty(DynamicObject row, DynamicObjectType rowType) {
		for (IDataEntityProperty p : rowType.getProperties()) {
			if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && !Render.blank(row.get(p.getName()))) {
				return false;
			}
		}
		return true;
	}
}
