// Stand-in helper: how the console shows values, models and rows.
package standin.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;

public final class Render {
	private static final int MAX = 400;

	private Render() {
	}

	/** Empty, zero, false: what the console leaves out. */
	public static boolean blank(Object v) {
		return v == null || "".equals(v.toString().trim()) || v instanceof Number && ((Number) v).doubleValue() == 0
				|| Boolean.FALSE.equals(v) || v instanceof Collection && ((Collection<?>) v).isEmpty()
				|| v instanceof LocaleString && ((LocaleString) v).isEmpty();
	}

	public static String value(Object v) {
		String s;
		if (v instanceof DynamicObject) {
			DynamicObject o = (DynamicObject) v;
			String label = o.containsProperty("number") ? o.getString("number") : o.containsProperty("name") ? o.getString("name") : "";
			s = label + " (" + o.getPkValue() + ")";
		} else if (v instanceof Date) {
			s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		} else if (v instanceof BigDecimal) {
			s = ((BigDecimal) v).stripTrailingZeros().toPlainString();
		} else if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof LocaleString || v == null) {
			s = String.valueOf(v);
		} else if (v instanceof DynamicObjectCollection) {
			s = String.valueOf(((DynamicObjectCollection) v).size()) + " rows";
		} else {
			s = JSON.toJSONString(v);
		}
		s = s.replace("\r", "").replace("\n", "\\n");
		return s.length() > MAX ? s.substring(0, MAX) + "…(" + s.length() + " chars)" : s;
	}

	/** A row as "field=value, ..." leaving out blank values. */
	public static String row(DynamicObject row) {
		StringBuilder s = new StringBuilder();
		for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
			Object v = row.get(p.getName());
			if (!blank(v) && !((DynamicProperty) p).isCollection()) {
				s.append(s.length() > 0 ? ", " : "").append(p.getName()).append('=').append(value(v));
			}
		}
		return s.toString();
	}

	static void model(IDataModel model, List<String> lines) {
		DynamicObject data = model.getDataEntity();
		for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
			Object v = data.get(p.getName());
			if (((DynamicProperty) p).isCollection()) {
				DynamicObjectCollection rows = (DynamicObjectCollection) v;
				for (int i = 0; i < rows.size(); i++) {
					lines.add(p.getName() + "[" + i + "]: " + row(rows.get(i)));
				}
			} else if (!blank(v)) {
				lines.add(p.getName() + ": " + value(v));
			}
		}
	}

}
