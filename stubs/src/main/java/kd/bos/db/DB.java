// Stand-in: the platform's direct SQL access, on the one stand-in database. Parameters are plain
// values or SqlParameters (bound with their SQL type).
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import standin.db.Database;

public final class DB {
	private DB() {
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		synchronized (Database.LOCK) {
			Connection c = Database.connection();
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					return handler.handle(rs);
				}
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, (Object[]) null, handler);
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(route, sql.getSQL(), sql.getParams(), handler);
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		synchronized (Database.LOCK) {
			try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
				bind(ps, params);
				return ps.executeUpdate();
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	private static void bind(PreparedStatement ps, Object[] params) throws Exception {
		for (int i = 0; params != null && i < params.length; i++) {
			if (params[i] instanceof kd.bos.dataentity.SqlParameter) {
				kd.bos.dataentity.SqlParameter p = (kd.bos.dataentity.SqlParameter) params[i];
				ps.setObject(i + 1, p.getValue(), p.getDbType());
			} else {
				ps.setObject(i + 1, params[i]);
			}
		}
	}
}
