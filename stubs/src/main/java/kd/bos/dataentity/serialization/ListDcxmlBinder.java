// Stand-in: the platform's type binder of its serialisation: the bean types known by name.
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public class ListDcxmlBinder {
	private final List<IDataEntityType> types;

	public ListDcxmlBinder(boolean onlyLocaleVersion, List<IDataEntityType> types) {
		this.types = types;
	}

	Class<?> bind(String name) {
		for (IDataEntityType t : types) {
			if (t.getName().equals(name)) {
				return ((OrmUtils.BeanType) t).getJavaType();
			}
		}
		throw new IllegalArgumentException("unknown type " + name);
	}
}
