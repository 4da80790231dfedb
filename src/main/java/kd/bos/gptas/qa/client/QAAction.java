/*
 * Handles GPT actions whose name starts with QA_DISP and returns null for every other action. It
 * asks the QA client the question against the corpus named after the prefix and puts the answer
 * and the serialized model into the parameters. It then returns a URL to the answer form whose
 * height grows with the answer's row count and the number of reference files.
 */
package kd.bos.gptas.qa.client;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.gptas.km.IFrameUtil;
import kd.bos.gptas.qa.model.QAModel;

/**
 * 映射Action 事件与返回值
 */

public class QAAction implements IGPTAction
{

	private static final String QA_DISP = "QA_DISP";
	
	private static final Pattern pattern = Pattern.compile("#+(\\d+?)#+");

	public Map<String, String> invokeAction(String action, Map<String,String> params)
	{
		if(action.startsWith(QA_DISP))
		{
			params.put("action",action);
			String question = params.get("question");
			
			//跳过 "QA_DISP_" 前缀
			QAModel qaModel = QAClient.create().qa(question,action.substring(QA_DISP.length() + 1),"");
			String answer = qaModel.getAnswer();
			params.put("answer", qaModel.getAnswer());
			params.put("qamodel", JSON.toJSONString(qaModel));
			
			Map<String, String> result = new HashMap<>(16);
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bos_qagptanswer");
			formShowParameter.setCustomParam("actionparams",SerializationUtils.toJsonString( params));
			result.put("result",IFrameUtil.buildUrl(5+calcRows(answer)*24+41+16+qaModel.getRefFileList().size()*45,formShowParameter));
			return result;
		}

		return null;
	}

	/**
	 * Counts display rows by splitting on newlines and wrapping each line at 42 width units.
	 * Example: an empty line gives (0-1)/42+1 = 1, and a line of 84 units gives 83/42+1 = 2.
	 */
	private int calcRows(String value)
	{
		String[] split = value.split("\n");
		int total=0;
		for(String s:split)
		{
			total+=( this.getStringLen(s)-1)/42+1;
		}
		return total;
	}
	
	/**
	 * Counts chars above 127 as 2 and all others as 1, so two ASCII letters plus one CJK character
	 * measure 4. Null measures 0.
	 */
	private int getStringLen(String value)
	{
		int len=0;
		if(value == null)
		{
			return len;
		}
		else
		{
			char[] ch = value.toCharArray();
			for(char c: ch)
			{
				if(c > 127)
				{
					len += 2;
				}
				else
				{
					len++;
				}
			}
		}
		return len;
	}
}
