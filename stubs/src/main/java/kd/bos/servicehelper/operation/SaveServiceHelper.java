// Stand-in: the platform's save service (no operation plug-ins), on the stand-in database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.db.Orm;

public final class SaveServiceHelper {
	private SaveServiceHelper() {
	}

	public static Object[] save(DynamicObject[] objects) {
		Orm.save(objects);
		return objects;
	}
}
