// Stand-in: the platform's resource strings; the given text is the text shown, formatted with its arguments.
package kd.bos.dataentity.resource;

public final class ResManager {
	private ResManager() {
	}

	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
