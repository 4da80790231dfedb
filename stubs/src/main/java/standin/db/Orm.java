// Stand-in: the platform's ORM on the stand-in database: values of properties, loading whole
// objects (head, entries, multi-basedata rows), saving and deleting them, flat queries with
// dotted fields, and QFilters turned into SQL through joins of basedata and entries.
package standin.db;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class Orm {
	private static final Pattern FIELD = Pattern.compile("(?i)^(?:(\\w+)\\(\\s*([\\w.]+)\\s*\\)|([\\w.]+))(?:\\s+(?:as\\s+)?(\\w+))?$");

	private Orm() {
	}

	// ---------- values

	public static Object defaultValue(DynamicProperty p) {
		if (p.getDefaultValue() != null) {
			return convert(p, p.getDefaultValue());
		}
		switch (p.getKind()) {
		case "text":
			return "";
		case "locale":
			return new LocaleString();
		case "long":
			return 0L;
		case "int":
			return 0;
		case "boolean":
			return Boolean.FALSE;
		case "decimal":
			return BigDecimal.ZERO;
		case "entry":
		case "multibasedata":
			return new DynamicObjectCollection(p.getItemType());
		default:
			return null;
		}
	}

	/** A value for a property of the object, as the property holds it. */
	public static Object convert(DynamicProperty p, Object value) {
		if (p.isCollection()) {
			DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
			if (value != null) {
				for (Object row : (Collection<?>) value) {
					rows.add((DynamicObject) row);
				}
			}
			return rows;
		}
		if ("locale".equals(p.getKind())) {
			return value instanceof ILocaleString ? value : new LocaleString(value == null ? null : value.toString());
		}
		return convertTo(p.getKind(), value);
	}

	public static Object convertTo(String kind, Object v) {
		if (v == null) {
			return null;
		}
		switch (kind) {
		case "text":
		case "locale":
			return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
		case "long":
		case "basedata":
			return toLongOrNull(v);
		case "int": {
			Long l = toLongOrNull(v);
			return l == null ? null : l.intValue();
		}
		case "boolean":
			if (v instanceof Boolean) {
				return v;
			}
			if (v instanceof Number) {
				return ((Number) v).intValue() != 0;
			}
			return "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
		case "decimal":
			if (v instanceof BigDecimal) {
				return v;
			}
			return v.toString().trim().isEmpty() ? null : new BigDecimal(v.toString().trim());
		case "date":
		case "createtime":
			if (v instanceof Date) {
				return v;
			}
			if (v instanceof Number) {
				return new Date(((Number) v).longValue());
			}
			return v.toString().trim().isEmpty() ? null : Timestamp.valueOf(v.toString().trim());
		default:
			return v;
		}
	}

	public static Long toLongOrNull(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof DynamicObject) {
			return toLongOrNull(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : Long.valueOf(s);
	}

	/** A value as a JDBC parameter for a column of the kind. */
	private static Object jdbc(String kind, Object v) {
		Object c = convertTo(kind, v);
		return c instanceof Date && !(c instanceof Timestamp) ? new Timestamp(((Date) c).getTime()) : c;
	}

	// ---------- statements

	public static int update(String sql, List<Object> params) {
		synchronized (Database.LOCK) {
			try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
				bind(ps, params);
				return ps.executeUpdate();
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
			}
		}
	}

	private static List<Object[]> rows(String sql, List<Object> params) {
		synchronized (Database.LOCK) {
			try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
				bind(ps, params);
				List<Object[]> rows = new ArrayList<>();
				try (ResultSet rs = ps.executeQuery()) {
					int n = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						Object[] row = new Object[n];
						for (int i = 0; i < n; i++) {
							row[i] = rs.getObject(i + 1);
						}
						rows.add(row);
					}
				}
				return rows;
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
			}
		}
	}

	private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
	}

	private static String marks(int n) {
		return String.join(",", Collections.nCopies(n, "?"));
	}

	private static List<DynamicProperty> columns(DynamicObjectType type) {
		List<DynamicProperty> cols = new ArrayList<>();
		for (IDataEntityProperty ip : type.getProperties()) {
			DynamicProperty p = (DynamicProperty) ip;
			if (!p.isCollection()) {
				cols.add(p);
			}
		}
		return cols;
	}

	private static Object columnValue(DynamicObject o, DynamicProperty p) {
		return jdbc(p.getKind(), o.get(p.isBasedata() ? p.getName() + "_id" : p.getName()));
	}

	// ---------- load

	/** Whole objects by primary key, in the order of the keys, leaving out missing ones. */
	public static List<DynamicObject> loadByIds(DynamicObjectType type, Collection<?> ids) {
		List<Object> keys = new ArrayList<>();
		for (Object id : ids) {
			Long l = toLongOrNull(id);
			if (l != null && !keys.contains(l)) {
				keys.add(l);
			}
		}
		Map<Object, DynamicObject> byId = new HashMap<>();
		for (Object[] r : keys.isEmpty() ? Collections.<Object[]>emptyList() : read(type, keys)) {
			byId.put(r[1], (DynamicObject) r[0]);
		}
		for (IDataEntityProperty ip : byId.isEmpty() ? Collections.<IDataEntityProperty>emptyList() : type.getProperties()) {
			DynamicProperty p = (DynamicProperty) ip;
			if (p.isCollection() && p.getItemType().getAlias() != null) {
				for (Object[] r : read(p.getItemType(), keys)) {
					byId.get(r[1]).getDynamicObjectCollection(p.getName()).add((DynamicObject) r[0]);
				}
			}
		}
		List<DynamicObject> list = new ArrayList<>();
		for (Object id : keys) {
			if (byId.containsKey(id)) {
				list.add(byId.get(id));
			}
		}
		return list;
	}

	/** {object, head id} for the rows of a head, entry or multi-basedata table whose fid is one of the keys. */
	private static List<Object[]> read(DynamicObjectType type, List<Object> keys) {
		List<DynamicProperty> cols = columns(type);
		StringBuilder sql = new StringBuilder("SELECT ");
		for (DynamicProperty p : cols) {
			sql.append(p.getAlias()).append(", ");
		}
		String order = type.getParent() == null ? "" : type.getProperty("seq") != null ? ", fseq" : ", fpkid";
		sql.append("fid FROM ").append(type.getAlias()).append(" WHERE fid IN (").append(marks(keys.size()))
				.append(") ORDER BY fid").append(order);
		List<Object[]> list = new ArrayList<>();
		for (Object[] r : rows(sql.toString(), keys)) {
			DynamicObject o = new DynamicObject(type);
			for (int i = 0; i < cols.size(); i++) {
				DynamicProperty p = cols.get(i);
				o.set(p.isBasedata() ? p.getName() + "_id" : p.getName(), r[i]);
			}
			o.getDataEntityState().setFromDatabase(true);
			list.add(new Object[] { o, toLongOrNull(r[cols.size()]) });
		}
		return list;
	}

	public static DynamicObject loadReference(String entity, Object id) {
		return loadOne(Metadata.type(entity), id);
	}

	/** The object with this primary key, or null. */
	public static DynamicObject loadOne(DynamicObjectType type, Object pk) {
		List<DynamicObject> list = loadByIds(type, Collections.singletonList(pk));
		return list.isEmpty() ? null : list.get(0);
	}

	/** Whole objects matching the filters (all of them joined with AND), ordered by id. */
	public static List<DynamicObject> load(DynamicObjectType type, QFilter[] filters) {
		Select s = new Select(type);
		String where = s.where(filters);
		List<Object> ids = new ArrayList<>();
		for (Object[] r : rows("SELECT DISTINCT t.fid FROM " + s.from + where + " ORDER BY t.fid", s.params)) {
			ids.add(r[0]);
		}
		return loadByIds(type, ids);
	}

	public static Map<Object, DynamicObject> byId(List<DynamicObject> objects) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject o : objects) {
			map.put(o.getPkValue(), o);
		}
		return map;
	}

	// ---------- query

	/** Flat rows of the fields ("a.b", "len(x) alias"), named as written or by their alias. */
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
		Select s = new Select(Metadata.type(entity));
		DynamicObjectType rowType = new DynamicObjectType(entity, null);
		StringBuilder sql = new StringBuilder("SELECT ");
		int n = 0;
		for (String f : fields.split(",")) {
			Matcher m = FIELD.matcher(f.trim());
			if (!m.matches()) {
				throw new IllegalArgumentException("query field " + f);
			}
			String path = m.group(2) != null ? m.group(2) : m.group(3);
			Object[] col = s.column(path);
			String kind = ((DynamicProperty) col[1]).getKind();
			String expr = (String) col[0];
			if (m.group(1) != null) {
				String func = m.group(1).toLowerCase();
				if (!"len".equals(func) && !"length".equals(func)) {
					throw new IllegalArgumentException("query function " + func);
				}
				expr = "LENGTH(" + expr + ")";
				kind = "long";
			}
			String name = m.group(4) != null ? m.group(4) : path;
			rowType.addProperty(new DynamicProperty(name, "basedata".equals(kind) ? "long" : kind, null, null));
			sql.append(n++ > 0 ? ", " : "").append(expr);
		}
		String where = s.where(filters);
		String order = s.orderBy(orderBy);
		sql.append(" FROM ").append(s.from).append(where).append(order);
		DynamicObjectCollection result = new DynamicObjectCollection(rowType);
		for (Object[] r : rows(sql.toString(), s.params)) {
			DynamicObject o = new DynamicObject(rowType);
			for (int i = 0; i < r.length; i++) {
				o.set(rowType.getProperties().get(i).getName(), r[i]);
			}
			result.add(o);
		}
		return result;
	}

	// ---------- save and delete

	public static void save(DynamicObject[] objects) {
		synchronized (Database.LOCK) {
			for (DynamicObject o : objects) {
				saveOne(o);
			}
		}
	}

	private static void saveOne(DynamicObject o) {
		DynamicObjectType type = o.getDataEntityType();
		if (type.getAlias() == null) {
			throw new IllegalStateException(type.getName() + " is not stored in the database");
		}
		Long id = toLongOrNull(o.getPkValue());
		if (id == null || id == 0L) {
			id = ID.genLongId();
			o.set("id", id);
		}
		for (DynamicProperty p : columns(type)) {
			if ("createtime".equals(p.getKind()) && o.get(p.getName()) == null) {
				o.set(p.getName(), new Timestamp(System.currentTimeMillis()));
			}
		}
		boolean exists = !rows("SELECT 1 FROM " + type.getAlias() + " WHERE fid = ?", Collections.<Object>singletonList(id)).isEmpty();
		write(type, o, exists, "fid", id, null);
		for (IDataEntityProperty ip : type.getProperties()) {
			DynamicProperty p = (DynamicProperty) ip;
			if (!p.isCollection() || p.getItemType().getAlias() == null) {
				continue;
			}
			DynamicObjectType rowType = p.getItemType();
			boolean entry = "entry".equals(p.getKind());
			// The old rows are deleted and the new ones inserted statement by statement on one
			// auto-committing connection, with no transaction. A failure part way leaves the head
			// saved with only some of its rows, unlike the platform's ORM save, which writes the
			// head and its rows in one transaction.
			update("DELETE FROM " + rowType.getAlias() + " WHERE fid = ?", Collections.<Object>singletonList(id));
			DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
			for (int i = 0; i < rows.size(); i++) {
				DynamicObject row = rows.get(i);
				String pk = entry ? "id" : "pkid";
				Long rowId = toLongOrNull(row.get(pk));
				if (rowId == null || rowId == 0L) {
					row.set(pk, ID.genLongId());
				}
				if (entry) {
					row.set("seq", i + 1);
				}
				write(rowType, row, false, null, null, id);
				row.getDataEntityState().setFromDatabase(true);
			}
		}
		o.getDataEntityState().setFromDatabase(true);
	}

	private static void write(DynamicObjectType type, DynamicObject o, boolean update, String keyColumn, Long key, Long parent) {
		List<DynamicProperty> cols = columns(type);
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		if (update) {
			sql.append("UPDATE ").append(type.getAlias()).append(" SET ");
			for (int i = 0; i < cols.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(cols.get(i).getAlias()).append(" = ?");
				params.add(columnValue(o, cols.get(i)));
			}
			sql.append(" WHERE ").append(keyColumn).append(" = ?");
			params.add(key);
		} else {
			sql.append("INSERT INTO ").append(type.getAlias()).append(" (");
			for (int i = 0; i < cols.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(cols.get(i).getAlias());
				params.add(columnValue(o, cols.get(i)));
			}
			if (parent != null) {
				sql.append(", fid");
				params.add(parent);
			}
			sql.append(") VALUES (").append(marks(params.size())).append(')');
		}
		update(sql.toString(), params);
	}

	public static void delete(DynamicObjectType type, Collection<?> ids) {
		List<Object> keys = new ArrayList<>();
		for (Object id : ids) {
			keys.add(toLongOrNull(id));
		}
		if (keys.isEmpty()) {
			return;
		}
		synchronized (Database.LOCK) {
			for (IDataEntityProperty ip : type.getProperties()) {
				DynamicProperty p = (DynamicProperty) ip;
				if (p.isCollection() && p.getItemType().getAlias() != null) {
					update("DELETE FROM " + p.getItemType().getAlias() + " WHERE fid IN (" + marks(keys.size()) + ")", keys);
				}
			}
			update("DELETE FROM " + type.getAlias() + " WHERE fid IN (" + marks(keys.size()) + ")", keys);
		}
	}

	/** An object from its JSON form: fields by name, basedata by id, entries as arrays of rows. */
	public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
		DynamicObject o = new DynamicObject(type);
		for (Map.Entry<String, Object> e : json.entrySet()) {
			DynamicProperty p = type.getProperty(e.getKey());
			if (p != null && p.isCollection()) {
				DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
				for (Object item : (JSONArray) e.getValue()) {
					if ("multibasedata".equals(p.getKind())) {
						rows.addNew().set("fbasedataid_id", item);
					} else {
						rows.add(fromJson(p.getItemType(), (JSONObject) item));
					}
				}
			} else {
				o.set(e.getKey(), e.getValue());
			}
		}
		return o;
	}

	// ---------- SQL of fields and filters

	/** The FROM clause of a statement on an entity, growing a LEFT JOIN for each basedata or entry a path passes. */
	static final class Select {
		final DynamicObjectType root;
		final StringBuilder from;
		final List<Object> params = new ArrayList<>();
		private final Map<String, String> joined = new HashMap<>();

		Select(DynamicObjectType root) {
			this.root = root;
			this.from = new StringBuilder(root.getAlias() + " t");
		}

		/** {SQL column, property} of a dotted field path. */
		Object[] column(String path) {
			String alias = "t";
			DynamicObjectType cur = root;
			String key = "";
			String[] segs = path.trim().split("\\.");
			for (int i = 0; i < segs.length; i++) {
				DynamicProperty p = cur.getProperty(segs[i]);
				if (p == null && segs[i].endsWith("_id")) {
					p = cur.getProperty(segs[i].substring(0, segs[i].length() - 3));
					p = p != null && p.isBasedata() ? p : null;
				}
				if (p == null || (!p.isCollection() && !p.isBasedata() && i < segs.length - 1)) {
					throw new IllegalArgumentException("no field " + path + " in " + root.getName());
				}
				boolean last = i == segs.length - 1;
				if (!p.isCollection() && (last || i == segs.length - 2 && "id".equals(segs[i + 1]))) {
					return new Object[] { alias + "." + p.getAlias(), p };
				}
				key += segs[i] + ".";
				String next = joined.get(key);
				DynamicObjectType target = p.isBasedata() ? Metadata.type(p.getRefEntity()) : p.getItemType();
				if (next == null) {
					next = "j" + (joined.size() + 1);
					joined.put(key, next);
					from.append(" LEFT JOIN ").append(target.getAlias()).append(' ').append(next).append(" ON ")
							.append(next).append(".fid = ").append(alias).append('.')
							.append(p.isBasedata() ? p.getAlias() : "fid");
				}
				if (last) {
					DynamicProperty rowKey = target.getProperty("multibasedata".equals(p.getKind()) ? "fbasedataid" : "id");
					return new Object[] { next + "." + rowKey.getAlias(), rowKey };
				}
				alias = next;
				cur = target;
			}
			throw new IllegalArgumentException("no field " + path);
		}

		String where(QFilter[] filters) {
			StringBuilder w = new StringBuilder();
			if (filters != null) {
				for (QFilter f : filters) {
					if (f != null) {
						w.append(w.length() == 0 ? " WHERE " : " AND ").append(filter(f));
					}
				}
			}
			return w.toString();
		}

		private String filter(QFilter f) {
			String s = compare(f);
			for (Object[] n : f.getNests()) {
				s = "(" + s + " " + n[0] + " " + filter((QFilter) n[1]) + ")";
			}
			return s;
		}

		private String compare(QFilter f) {
			Object[] c = column(f.getProperty());
			String col = (String) c[0];
			String kind = ((DynamicProperty) c[1]).getKind();
			String cp = f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
			switch (cp) {
			case "is null":
				return col + " IS NULL";
			case "is not null":
				return col + " IS NOT NULL";
			case "in":
			case "not in": {
				List<Object> values = values(f.getValue());
				if (values.isEmpty()) {
					return "in".equals(cp) ? "1=0" : "1=1";
				}
				for (Object v : values) {
					params.add(jdbc(kind, v));
				}
				return col + ("in".equals(cp) ? " IN (" : " NOT IN (") + marks(values.size()) + ")";
			}
			case "like":
			case "not like":
				params.add(String.valueOf(f.getValue()));
				return col + " " + cp.toUpperCase() + " ?";
			case "=":
			case "==":
			case "<>":
			case "!=":
			case ">":
			case ">=":
			case "<":
			case "<=":
				params.add(jdbc(kind, f.getValue()));
				return col + " " + ("==".equals(cp) ? "=" : "!=".equals(cp) ? "<>" : cp) + " ?";
			default:
				throw new IllegalArgumentException("compare operator " + f.getCP());
			}
		}

		private static List<Object> values(Object v) {
			List<Object> list = new ArrayList<>();
			if (v instanceof Collection) {
				list.addAll((Collection<?>) v);
			} else if (v != null && v.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(v); i++) {
					list.add(Array.get(v, i));
				}
			} else if (v != null) {
				list.add(v);
			}
			return list;
		}

		String orderBy(String orderBy) {
			if (orderBy == null || orderBy.trim().isEmpty()) {
				return "";
			}
			StringBuilder o = new StringBuilder(" ORDER BY ");
			int n = 0;
			for (String part : orderBy.split(",")) {
				String[] words = part.trim().split("\\s+");
				o.append(n++ > 0 ? ", " : "").append(column(words[0])[0]);
				if (words.length > 1) {
					o.append(' ').append(words[1]);
				}
			}
			return o.toString();
		}
	}
}
