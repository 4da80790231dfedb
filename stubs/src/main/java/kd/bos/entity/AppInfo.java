// Stand-in: the platform's application information.
package kd.bos.entity;

public class AppInfo {
	private String name;

	public String getName() {
		return name;
	}
}
