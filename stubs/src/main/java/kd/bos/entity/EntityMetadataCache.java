// Stand-in: the platform's entity metadata cache, over the metadata JSON files (standin.db.Metadata).
package kd.bos.entity;

import standin.db.Metadata;

public final class EntityMetadataCache {
	private EntityMetadataCache() {
	}

	public static BasedataEntityType getDataEntityType(String number) {
		return Metadata.type(number);
	}

	/** No application metadata is kept here: there is no app to describe. */
	public static AppInfo getAppInfo(String appId) {
		return null;
	}
}
