// Stand-in: the platform's business data writer, on the stand-in database.
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.db.Metadata;
import standin.db.Orm;

public final class BusinessDataWriter {
	private BusinessDataWriter() {
	}

	public static void save(IDataEntityType type, Object[] objects) {
		DynamicObject[] list = new DynamicObject[objects.length];
		for (int i = 0; i < objects.length; i++) {
			list[i] = (DynamicObject) objects[i];
		}
		Orm.save(list);
	}

	public static void delete(String entity, QFilter[] filters) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject o : Orm.load(Metadata.type(entity), filters)) {
			ids.add(o.getPkValue());
		}
		Orm.delete(Metadata.type(entity), ids);
	}
}
