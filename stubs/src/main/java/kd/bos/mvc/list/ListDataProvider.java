// Stand-in: the platform's list data provider: the rows of a list page, read from the stand-in database.
package kd.bos.mvc.list;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import standin.db.Orm;

public class ListDataProvider {
	private String entity;
	private String fields;
	private List<QFilter> filters;
	private Map<String, String> columns;

	/** Used by the stand-in list: the entity, its list fields, the filters and the list's own columns (name -> kind). */
	public void init(String entity, String fields, List<QFilter> filters, Map<String, String> columns) {
		this.entity = entity;
		this.fields = fields;
		this.filters = filters;
		this.columns = columns;
	}

	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection found = Orm.query(entity, fields, filters.toArray(new QFilter[0]), "id");
		DynamicObjectType type = new DynamicObjectType(entity, null);
		for (IDataEntityProperty p : found.getDynamicObjectType().getProperties()) {
			type.addProperty((DynamicProperty) p);
		}
		for (Map.Entry<String, String> c : columns.entrySet()) {
			type.addProperty(new DynamicProperty(c.getKey(), c.getValue(), null, null));
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(type);
		for (int i = start; i < found.size() && i < start + limit; i++) {
			DynamicObject row = rows.addNew();
			for (IDataEntityProperty p : found.getDynamicObjectType().getProperties()) {
				row.set(p.getName(), found.get(i).get(p.getName()));
			}
		}
		return rows;
	}
}
