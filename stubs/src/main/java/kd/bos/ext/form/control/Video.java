// Stand-in: a video player: its source and the time it plays from.
package kd.bos.ext.form.control;

import java.util.List;

import kd.bos.form.control.Control;

public class Video extends Control {
	private String src;
	private long currentTime;

	public void setSrc(String src) {
		this.src = src;
	}

	public void updateCurrentTime(long seconds) {
		this.currentTime = seconds;
	}

	@Override
	public void describe(List<String> lines) {
		if (src != null) {
			lines.add(key + ".src: " + src);
			lines.add(key + ".currentTime: " + currentTime);
		}
	}
}
