// Stand-in: the platform's result set handler.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
	T handle(ResultSet rs) throws Exception;
}
