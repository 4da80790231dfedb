// Stand-in: the platform's business data service; objects are always read whole from the
// stand-in database (the field lists and the "FromCache" variants read the same).
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.db.Metadata;
import standin.db.Orm;

public final class BusinessDataServiceHelper {
	private BusinessDataServiceHelper() {
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return Orm.load(Metadata.type(entity), filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return Orm.loadByIds(type, java.util.Arrays.asList(pks)).toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return single(Orm.loadByIds(Metadata.type(entity), Collections.singletonList(pk)), entity);
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		List<DynamicObject> list = Orm.load(Metadata.type(entity), filters);
		return list.isEmpty() ? null : list.get(0);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return Orm.loadReference(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, fields, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, null, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
		return Orm.byId(Orm.load(Metadata.type(entity), filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return loadFromCache(entity, null, filters);
	}

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(Metadata.type(entity));
	}

	private static DynamicObject single(List<DynamicObject> list, String entity) {
		if (list.isEmpty()) {
			throw new kd.bos.exception.KDBizException("数据不存在 (" + entity + ")");
		}
		return list.get(0);
	}
}
