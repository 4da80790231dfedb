// Stand-in: the platform's AI process service. Starting a process in the side bar records it on
// the root page and in the console's output, with its input; the process itself is the platform's.
package standin.ai;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.form.FormView;
import standin.form.Forms;

public class GaiService {

	public void startProcessInSideBar(long processId, String rootPageId, Map<String, String> params, String text) {
		DynamicObject process = BusinessDataServiceHelper.loadSingleFromCache(processId, "gai_process");
		FormView root = Forms.page(rootPageId);
		String note = "process started: " + (process == null ? processId : process.getString("number")) + " " + params
				+ (text == null ? "" : " \"" + text + "\"");
		if (root != null) {
			root.note(note);
		} else {
			Forms.log(null, note);
		}
	}

	public void startProcessInSideBar(long processId, String rootPageId, Map<String, String> params) {
		startProcessInSideBar(processId, rootPageId, params, null);
	}
}
