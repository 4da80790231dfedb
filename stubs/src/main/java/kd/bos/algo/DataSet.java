// Stand-in: the platform's data set: the rows of a query, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {
	private final List<Row> rows = new ArrayList<>();

	public DataSet(List<DynamicObject> rows) {
		for (DynamicObject o : rows) {
			this.rows.add(new Row(o));
		}
	}

	@Override
	public Iterator<Row> iterator() {
		// Unlike the platform's data set, read only once, this one can be iterated again.
		return rows.iterator();
	}

	@Override
	public void close() {
	}
}
