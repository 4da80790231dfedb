// Stand-in: the language model. No model can be had here, so each reply is computed from the
// prompt. The rules added with the console's `llm <regex> => <reply>` come first, in order: the
// first whose regex is found in the prompt gives the reply ($1.. its groups, {{input}} the last
// line of the prompt). Otherwise: when the prompt carries knowledge chunks (JSON objects with
// doc_id and content), the reply is the chunk sharing most characters with the question (the
// prompt's last line) followed by ########<doc_id>########; else the question itself.
package standin.ai;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class LanguageModel {
	private static final List<Object[]> RULES = new ArrayList<>();

	private LanguageModel() {
	}

	public static synchronized void addRule(String regex, String reply) {
		RULES.add(new Object[] { Pattern.compile(regex, Pattern.DOTALL), reply });
	}

	public static synchronized void clearRules() {
		RULES.clear();
	}

	public static String reply(String prompt) {
		String question = lastLine(prompt);
		synchronized (LanguageModel.class) {
			for (Object[] rule : RULES) {
				Matcher m = ((Pattern) rule[0]).matcher(prompt);
				if (m.find()) {
					String reply = (String) rule[1];
					for (int g = m.groupCount(); g >= 1; g--) {
						reply = reply.replace("$" + g, m.group(g) == null ? "" : m.group(g));
					}
					return reply.replace("{{input}}", question).replace("\\n", "\n");
				}
			}
		}
		JSONObject best = null;
		int bestScore = -1;
		for (JSONObject chunk : chunks(prompt)) {
			int score = shared(question, chunk.getString("content"));
			if (score > bestScore) {
				best = chunk;
				bestScore = score;
			}
		}
		return best == null ? question : best.getString("content") + "########" + best.getString("doc_id") + "########";
	}

	static String lastLine(String prompt) {
		String[] lines = prompt.trim().split("\n");
		return lines[lines.length - 1].trim();
	}

	/** The characters and character pairs of the question that the text holds too. */
	private static int shared(String question, String text) {
		Set<String> seen = new HashSet<>();
		int score = 0;
		String q = question.replaceAll("[\\s\\p{Punct}，。？！、：；]", "");
		for (int i = 0; i < q.length(); i++) {
			for (int n = 1; n <= 2 && i + n <= q.length(); n++) {
				String part = q.substring(i, i + n);
				if (seen.add(part) && text != null && text.contains(part)) {
					score += n;
				}
			}
		}
		return score;
	}

	/** The JSON objects in the prompt that have doc_id and content. */
	private static List<JSONObject> chunks(String prompt) {
		List<JSONObject> list = new ArrayList<>();
		List<Integer> open = new ArrayList<>();
		boolean inString = false;
		for (int i = 0; i < prompt.length(); i++) {
			char c = prompt.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"' && !open.isEmpty()) {
				inString = true;
			} else if (c == '{') {
				open.add(i);
			} else if (c == '}' && !open.isEmpty()) {
				String text = prompt.substring(open.remove(open.size() - 1), i + 1);
				if (text.contains("\"doc_id\"")) {
					try {
						JSONObject o = JSON.parseObject(text);
						if (o.containsKey("content")) {
							list.add(o);
						}
					} catch (RuntimeException e) {
						// not JSON: text that only looks like it
					}
				}
			}
		}
		return list;
	}
}
