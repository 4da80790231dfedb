// Stand-in: the platform's delete service (no operation plug-ins), on the stand-in database.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.db.Orm;

public final class DeleteServiceHelper {
	private DeleteServiceHelper() {
	}

	public static int delete(DynamicObjectType type, Object[] pks) {
		Orm.delete(type, Arrays.asList(pks));
		return pks.length;
	}
}
