// Stand-in: the platform's query filter: property (dotted through basedata and entries),
// compare operator and value, joined with and/or; turned into SQL by standin.db.Orm.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	/** the filters joined to this one, in order, each as {"AND"|"OR", QFilter} */
	private final List<Object[]> nest = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter other) {
		nest.add(new Object[] { "AND", other });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		nest.add(new Object[] { "OR", other });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public List<Object[]> getNests() {
		return nest;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
		for (Object[] n : nest) {
			s.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
		}
		return s.toString();
	}
}
