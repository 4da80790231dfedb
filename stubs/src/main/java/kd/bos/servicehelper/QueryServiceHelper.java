// Stand-in: the platform's query service: flat rows of the asked fields (dotted names through
// basedata and entries), from the stand-in database.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.db.Orm;

public final class QueryServiceHelper {
	private QueryServiceHelper() {
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		return Orm.query(entity, fields, filters, null);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
		return Orm.query(entity, fields, filters, orderBy);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !query(entity, "id", filters).isEmpty();
	}

	public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
		return new DataSet(query(entity, fields, filters, orderBy));
	}
}
