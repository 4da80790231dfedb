// Stand-in: the console's `action <class> <actionId> [k=v...]`: the platform's GPT action call, as
// the AI side bar makes it, with PAGE_ID and ROOT_PAGE_ID the current and root page (a word
// without "=" belongs to the value before it). The result map is printed. A designer embed action
// (a class constructed with the params) is made with them and its method named <actionId> called
// with the words before the first k=v.
package standin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.form.gpt.IGPTFormAction;
import standin.form.FormView;
import standin.form.Forms;

final class ActionCommand {
	private ActionCommand() {
	}

	static void run(ConsoleHost host, String args) throws Exception {
		String[] words = args.split("\\s+");
		Map<String, String> params = new LinkedHashMap<>();
		FormView page = Forms.current();
		if (page != null) {
			params.put("PAGE_ID", page.getPageId());
			params.put("ROOT_PAGE_ID", page.getFormShowParameter().getRootPageId());
		}
		String last = null;
		List<Object> rest = new ArrayList<>();
		for (int i = 2; i < words.length; i++) {
			int eq = words[i].indexOf('=');
			if (eq > 0) {
				last = words[i].substring(0, eq);
				params.put(last, words[i].substring(eq + 1));
			} else if (last != null) {
				params.put(last, params.get(last) + " " + words[i]);
			} else {
				rest.add(words[i]);
			}
		}
		Class<?> cls = Class.forName(words[0]);
		if (!IGPTAction.class.isAssignableFrom(cls) && !IGPTFormAction.class.isAssignableFrom(cls)) {
			Object action = cls.getConstructor(Map.class).newInstance(params);
			Method m = Services.method(cls, words[1], rest.size());
			if (m == null) {
				throw new IllegalArgumentException("no method " + words[1] + " with " + rest.size() + " arguments in " + words[0]);
			}
			host.out().println("  result: " + m.invoke(action, rest.toArray()));
			return;
		}
		Object action = cls.newInstance();
		Map<String, String> result = action instanceof IGPTFormAction
				? ((IGPTFormAction) action).invokeAction(params.get("PAGE_ID"), words[1], params)
				: ((IGPTAction) action).invokeAction(words[1], params);
		for (Object v : result == null ? java.util.Collections.emptyList() : ((Map<?, ?>) result).values()) {
			if (String.valueOf(v).startsWith("http")) {
				Forms.lastUrl = String.valueOf(v);
			}
		}
		host.out().println("  result: " + result);
	}
}
