// Stand-in: the event in which operation plug-ins name the fields they need (objects are loaded whole here).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
