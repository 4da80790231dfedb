// Stand-in: the platform's ORM helper: the data entity type of an annotated bean class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public final class OrmUtils {
	private OrmUtils() {
	}

	/** A bean class as a data entity type, named by its simple name. */
	public static class BeanType implements IDataEntityType {
		private final Class<?> type;

		BeanType(Class<?> type) {
			this.type = type;
		}

		public Class<?> getJavaType() {
			return type;
		}

		@Override
		public String getName() {
			return type.getSimpleName();
		}

		@Override
		public DataEntityPropertyCollection getProperties() {
			return new DataEntityPropertyCollection();
		}
	}

	public static IDataEntityType getDataEntityType(Class<?> type) {
		return new BeanType(type);
	}
}
