// Stand-in: the platform's GPT action on a page (the console's `action`).
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTFormAction {
	Map<String, String> invokeAction(String pageID, String action, Map<String, String> params);
}
