// Stand-in: a row of the platform's data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
	private final DynamicObject values;

	public Row(DynamicObject values) {
		this.values = values;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public String getString(String name) {
		return values.getString(name);
	}

	public Long getLong(String name) {
		return values.get(name) == null ? null : values.getLong(name);
	}

	public Integer getInteger(String name) {
		return values.get(name) == null ? null : values.getInt(name);
	}

	public Boolean getBoolean(String name) {
		return values.getBoolean(name);
	}

	public BigDecimal getBigDecimal(String name) {
		return values.getBigDecimal(name);
	}

	public Date getDate(String name) {
		return values.getDate(name);
	}
}
