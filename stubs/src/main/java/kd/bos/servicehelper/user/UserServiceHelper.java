// Stand-in: the platform's user service: avatar paths from the users' picture field.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

public final class UserServiceHelper {
	private UserServiceHelper() {
	}

	public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
		Map<Long, String> paths = new HashMap<>();
		for (DynamicObject user : BusinessDataServiceHelper.load(userIds.toArray(), kd.bos.entity.EntityMetadataCache.getDataEntityType("bos_user"))) {
			String path = user.getString("picturefield");
			if (StringUtils.isNotBlank(path)) {
				paths.put(user.getLong("id"), fullPath ? UrlService.getDomainContextUrl() + "/" + path.replaceAll("^/+", "") : path);
			}
		}
		return paths;
	}
}
