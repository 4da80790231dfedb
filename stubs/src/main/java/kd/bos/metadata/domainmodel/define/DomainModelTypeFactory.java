// Stand-in: the platform's factory of designer model types (see DomainModelType).
package kd.bos.metadata.domainmodel.define;

import kd.bos.metadata.domainmodel.DomainModelType;

public final class DomainModelTypeFactory {
	private DomainModelTypeFactory() {
	}

	public static DomainModelType getDomainModelType(String name, boolean extend) {
		return DomainModelType.getDomainModelType(name);
	}
}
