// Stand-in: the result codes of deploying a package.
package kd.bos.devportal.upgrade.entity;

public enum DeployResultEnum {
	SUCCESS("success"), FAIL("fail");

	private final String code;

	DeployResultEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
