// Stand-in: the platform's close call-back: the plug-in that hears when the opened form closes.
package kd.bos.form;

public class CloseCallBack {
	private final Object plugin;
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}

	public Object getPlugin() {
		return plugin;
	}

	public String getActionId() {
		return actionId;
	}
}
