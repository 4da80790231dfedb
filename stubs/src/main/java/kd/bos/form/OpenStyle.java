// Stand-in: the platform's open style of a form.
package kd.bos.form;

public class OpenStyle {
	private ShowType showType = ShowType.Default;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public void setTargetKey(String targetKey) {
	}
}
