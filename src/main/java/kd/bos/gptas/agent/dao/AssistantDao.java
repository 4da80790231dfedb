package kd.bos.gptas.agent.dao;

import kd.bos.gptas.agent.pojo.AssistantModel;

/**
 * 获取智能助手信息接口
 *
 */
public interface AssistantDao {

	/**
	 * 根据助手编码获取数据
	 * 
	 * @param assistantNumber 助手编码
	 * @return AssistantModel助手信息
	 */
	AssistantModel search(String assistantNumber);
	
}
