// Stand-in: the platform's business data reader; objects are read whole from the stand-in database.
package kd.bos.data;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.db.Metadata;
import standin.db.Orm;

public final class BusinessDataReader {
	private BusinessDataReader() {
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return loadFromCache(Metadata.type(entity), filters);
	}

	/**
	 * Here and in loadSingle by entity name, the fields list is ignored and every property is
	 * read, whereas the platform loads only the fields named.
	 */
	public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
		return loadFromCache(Metadata.type(entity), filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
		return Orm.byId(Orm.load(type, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		return Orm.byId(Orm.loadByIds(type, Arrays.asList(pks)));
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return Orm.loadOne(type, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		return loadSingle(pk, Metadata.type(entity));
	}

	public static Object[] load(Object[] pks, IDataEntityType type) {
		return Orm.loadByIds((DynamicObjectType) type, Arrays.asList(pks)).toArray();
	}
}
