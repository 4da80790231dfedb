// Stand-in: the platform's databases, all one H2 database in PostgreSQL mode (in memory for the
// process unless the setting db.url names another). At start the tables are created from the
// metadata files and the preset rows in /data/<number>.json are saved.
package standin.db;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import standin.Resources;
import standin.Settings;

public final class Database {
	/** Every statement runs under this lock on the one connection. */
	public static final Object LOCK = new Object();
	private static Connection connection;

	private Database() {
	}

	public static Connection connection() {
		synchronized (LOCK) {
			if (connection == null) {
				try {
					connection = DriverManager.getConnection(
							Settings.get("db.url", "jdbc:h2:mem:standin;MODE=PostgreSQL;DB_CLOSE_DELAY=-1"), "sa", "");
					List<BasedataEntityType> types = new ArrayList<>();
					for (String number : metadataNumbers()) {
						BasedataEntityType type = Metadata.type(number);
						if (type.getAlias() != null && type.getName().equals(number)) {
							createTables(type);
							types.add(type);
						}
					}
					for (BasedataEntityType type : types) {
						loadPresets(type);
					}
				} catch (SQLException e) {
					connection = null;
					throw new IllegalStateException("stand-in database: " + e.getMessage(), e);
				}
			}
			return connection;
		}
	}

	private static List<String> metadataNumbers() {
		TreeSet<String> numbers = new TreeSet<>();
		try {
			Enumeration<URL> dirs = Database.class.getClassLoader().getResources("metadata");
			while (dirs.hasMoreElements()) {
				URL dir = dirs.nextElement();
				String[] names = "file".equals(dir.getProtocol()) ? new File(dir.toURI()).list() : null;
				for (String name : names == null ? new String[0] : names) {
					if (name.endsWith(".json")) {
						numbers.add(name.substring(0, name.length() - 5));
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return new ArrayList<>(numbers);
	}

	private static void createTables(DynamicObjectType type) throws SQLException {
		StringBuilder cols = new StringBuilder(type.getParent() == null ? "fid BIGINT PRIMARY KEY"
				: "fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT");
		for (IDataEntityProperty ip : type.getProperties()) {
			DynamicProperty p = (DynamicProperty) ip;
			if (p.isCollection() && p.getItemType().getAlias() == null) {
				continue;
			} else if (p.isCollection()) {
				if ("entry".equals(p.getKind())) {
					createTables(p.getItemType());
				} else {
					execute("CREATE TABLE IF NOT EXISTS " + p.getItemType().getAlias()
							+ " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT)");
				}
			} else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
				cols.append(", ").append(p.getAlias()).append(' ').append(sqlType(p.getKind()));
			}
		}
		execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + cols + ")");
	}

	private static String sqlType(String kind) {
		switch (kind) {
		case "long":
		case "basedata":
			return "BIGINT";
		case "int":
			return "INT";
		case "boolean":
			return "BOOLEAN";
		case "decimal":
			return "DECIMAL(23,10)";
		case "date":
		case "createtime":
			return "TIMESTAMP";
		default:
			return "VARCHAR";
		}
	}

	private static void execute(String sql) throws SQLException {
		try (Statement st = connection.createStatement()) {
			st.execute(sql);
		}
	}

	private static void loadPresets(BasedataEntityType type) {
		String text = Resources.text("/data/" + type.getName() + ".json");
		if (text == null) {
			return;
		}
		JSONArray rows = JSON.parseArray(text);
		DynamicObject[] objects = new DynamicObject[rows.size()];
		for (int i = 0; i < objects.length; i++) {
			objects[i] = Orm.fromJson(type, rows.getJSONObject(i));
		}
		Orm.save(objects);
	}
}
