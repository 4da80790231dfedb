// Stand-in: the platform's parameter helper service.
package kd.bos.param.service;

public interface IParameterHelperService {
	long getParamRootOrgId();
}
