// Stand-in: the platform's GPT action called from the AI side bar (the console's `action`).
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
	Map<String, String> invokeAction(String action, Map<String, String> params);
}
