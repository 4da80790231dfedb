// Stand-in: the platform's parameter helper service; the one organisation is the root.
package standin;

import kd.bos.param.service.IParameterHelperService;

public class ParameterHelperService implements IParameterHelperService {
	public static final long ROOT_ORG = 100000L;

	@Override
	public long getParamRootOrgId() {
		return ROOT_ORG;
	}
}
