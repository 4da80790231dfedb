// Stand-in: the platform's websocket push; the console records each message on its page and prints it.
package kd.bos.servicehelper.pushMessage;

import kd.bos.dataentity.message.PushMessage;
import standin.form.Forms;

public final class PushServiceHelper {
	private PushServiceHelper() {
	}

	public static void push(PushMessage message) {
		Forms.push(message.getTarget(), message.getContent());
	}
}
