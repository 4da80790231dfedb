// Stand-in: the platform's SQL builder: text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		params.addAll(Arrays.asList(values));
		return this;
	}

	/** Appends "<text> IN (?,...)" for the values. */
	public SqlBuilder appendIn(String text, Collection<?> values) {
		sql.append(' ').append(text).append(" IN (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(')');
		params.addAll(values);
		return this;
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}
}
