// Stand-in: a message pushed to the browser over the platform's websocket.
package kd.bos.dataentity.message;

public class PushMessage {
	private final PushMessageRange range;
	private final String target;
	private final String content;

	public PushMessage(PushMessageRange range, String target, String content) {
		this.range = range;
		this.target = target;
		this.content = content;
	}

	public PushMessageRange getRange() {
		return range;
	}

	public String getTarget() {
		return target;
	}

	public String getContent() {
		return content;
	}
}
