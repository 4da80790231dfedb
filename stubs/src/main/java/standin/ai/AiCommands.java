// Stand-in: the console's `llm <regex> => <reply>` (a reply rule for the language model; `llm clear`
// drops them) and `service <name> <method> [jsonArgs]` (a call through the platform's service
// dispatch; a streamed answer is read to its end and printed).
package standin.ai;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.gptas.autoact.message.MessageStream;
import standin.ConsoleHost;
import standin.Services;

public final class AiCommands {
	private AiCommands() {
	}

	public static void register(ConsoleHost host) {
		host.register("llm", args -> {
			if ("clear".equals(args.trim())) {
				LanguageModel.clearRules();
				return;
			}
			int arrow = args.indexOf("=>");
			if (arrow < 0) {
				throw new IllegalArgumentException("llm <regex> => <reply>");
			}
			LanguageModel.addRule(args.substring(0, arrow).trim(), args.substring(arrow + 2).trim());
		});
		host.register("service", args -> {
			String[] a = args.split("\\s+", 3);
			List<Object> params = a.length > 2 ? JSON.parseArray(a[2]) : java.util.Collections.emptyList();
			Object result = Services.invoke(a[0], a[1], params.toArray());
			if (result instanceof MessageStream) {
				StringBuilder text = new StringBuilder();
				int pieces = 0;
				MessageStream stream = (MessageStream) result;
				while (stream.hasNext()) {
					text.append(stream.next());
					pieces++;
				}
				host.out().println("  stream (" + pieces + " pieces): " + text);
			} else {
				host.out().println("  result: " + (result instanceof String ? result : JSON.toJSONString(result)));
			}
		});
	}
}
