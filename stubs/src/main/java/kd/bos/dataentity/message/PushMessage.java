// Stand-in: a message pushed to the browser over the platform's websocket (to a root page here).
package kd.bos.dataentity.message;

public class PushMessage {
	private final String target;
	private final String content;

	public PushMessage(PushMessageRange range, String target, String content) {
		this.target = target;
		this.content = content;
	}

	public String getTarget() {
		return target;
	}

	public String getContent() {
		return content;
	}
}
