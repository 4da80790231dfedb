// Stand-in: which application's custom parameters are read.
package kd.bos.entity.param;

public class AppCustomParam {
	private String appId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
