package standin;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import standin.db.Metadata;
import standin.db.Orm;

/** Test data: saves an object given in its JSON form (fields by name, basedata by id, entries as arrays). */
public final class Seed {
	private Seed() {
	}

	public static DynamicObject save(String entity, String json) {
		// Parsed by fastjson, so the tests' unquoted keys and single quotes are accepted.
		DynamicObject o = Orm.fromJson(Metadata.type(entity), JSON.parseObject(json));
		Orm.save(new DynamicObject[] { o });
		return o;
	}

	public static long id(String entity, String json) {
		// The cast holds only for entities whose key is a long.
		return (Long) save(entity, json).getPkValue();
	}
}
