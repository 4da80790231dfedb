// Stand-in: the platform's follow-up question service interface, which the project implements.
package kd.bos.devportal.script.npm.gpt.service;

import java.util.List;
import java.util.Map;

public interface IRecomendQAService {
	List<String> getRecomendQa(Map<String, String> params);
}
