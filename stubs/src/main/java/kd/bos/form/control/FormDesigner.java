// Stand-in: the form designer control of the designer page: each setProperty is a client action
// of the page (sent with its action result) and is kept for `show`.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.form.FormView;

public class FormDesigner extends Control {
	private final Map<String, Object> props = new LinkedHashMap<>();

	public void setProperty(Map<String, Object> param) {
		props.put(param.get("itemId") + "." + param.get("propertyName"), param.get("value"));
		((FormView) view).action(key, "setProperty", new LinkedHashMap<>(param));
	}

	@Override
	public void describe(List<String> lines) {
		for (Map.Entry<String, Object> p : props.entrySet()) {
			lines.add(key + " " + p.getKey() + ": " + p.getValue());
		}
	}
}
