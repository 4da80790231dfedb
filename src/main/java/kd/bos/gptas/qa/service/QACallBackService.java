package kd.bos.gptas.qa.service;

import java.util.Map;

/**
 * 大模型返回值存储和推送
 */

public interface QACallBackService {
	
	/**
	 * 回调业务
	 */
	void callBack(Map<String, Object> response);
}
