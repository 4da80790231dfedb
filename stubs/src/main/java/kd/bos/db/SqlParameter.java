// Stand-in: the platform's typed SQL parameter (kd.bos.db).
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
	public SqlParameter(String name, int dbType, Object value) {
		super(name, dbType, value);
	}
}
