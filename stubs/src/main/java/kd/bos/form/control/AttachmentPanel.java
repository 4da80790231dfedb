// Stand-in: an attachment panel: the files uploaded to it (maps with name, url and size).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
	private final List<Map<String, Object>> data = new ArrayList<>();

	public void addUploadListener(UploadListener listener) {
		addListener(listener);
	}

	public List<Map<String, Object>> getAttachmentData() {
		return data;
	}

	@Override
	public void describe(List<String> lines) {
		for (Map<String, Object> a : data) {
			lines.add(key + " file: " + a.get("name") + " (" + a.get("size") + " B)");
		}
	}
}
