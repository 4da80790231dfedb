// Stand-in: the result of deploying one package: its name, the result code and the errors.
package kd.bos.devportal.upgrade.entity;

import java.util.ArrayList;
import java.util.List;

public class DeployResultInfo {
	private final String name;
	private String result = DeployResultEnum.SUCCESS.getCode();
	private final List<String> errorMsgs = new ArrayList<>();

	public DeployResultInfo(String name) {
		this.name = name;
	}

	public void addErrorMsg(String msg) {
		errorMsgs.add(msg);
		result = DeployResultEnum.FAIL.getCode();
	}

	public String getName() {
		return name;
	}

	public String getResult() {
		return result;
	}

	public List<String> getErrorMsgs() {
		return errorMsgs;
	}
}
