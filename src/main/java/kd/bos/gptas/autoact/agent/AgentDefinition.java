package kd.bos.gptas.autoact.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.exception.ChatException;
import kd.bos.gptas.autoact.prompt.loader.PromptLoader;

/**
 * An agent's definition: a JSON object loaded for @Agent's value through the registered PromptLoaders
 * (first non-null wins; suffix ".json"), else from the classpath relative to the interface's package
 * (Class.getResource rules: "./X.json" beside it, "/a/b.json" absolute), then merged with refine (its keys win).
 * Keys, all optional:
 * "name": the agent's name (default: the value's base name, "./CustomCSSAgent.json" gives "CustomCSSAgent", else the interface's simple name);
 * "app": app id; "llm": model name for ChatModelFactory.createModel (createDefaultModel when absent);
 * "prompt": system prompt, a string or an array of lines joined with "\n";
 * "tools": tool class names (a string or an array; nested classes as "a.b.Outer$Inner" or "a.b.Outer.Inner"):
 * each is built with a (AgentContext) constructor, else a no-arg one, and its public methods are tools
 * (named by @Tool, else by the method name).
 */
public class AgentDefinition {
	private final JSONObject define;
	private final String name;

	/**
	 * A missing or blank "name" falls back to defaultName; a given name is trimmed.
	 */
	private AgentDefinition(JSONObject define, String defaultName) {
		this.define = define;
		String n = define.getString("name");
		this.name = n == null || n.trim().isEmpty() ? defaultName : n.trim();
	}

	public static AgentDefinition load(Class<?> agentClass, Map<String, Object> refine) {
		Agent agent = agentClass.getAnnotation(Agent.class);
		String resource = agent == null ? "" : agent.value().trim();
		// An ordered object keeps the file's key order; refine keys replace whole values, nothing
		// is merged deeper.
		JSONObject define = new JSONObject(true);
		if (!resource.isEmpty()) {
			// A null parse result leaves define with only the refine keys.
			JSONObject loaded = JSON.parseObject(loadText(agentClass, resource), Feature.OrderedField);
			if (loaded != null) {
				define.putAll(loaded);
			}
		}
		if (refine != null) {
			define.putAll(refine);
		}
		String defaultName = agentClass.getSimpleName();
		if (!resource.isEmpty()) {
			// "./CustomCSSAgent.json" gives "CustomCSSAgent"; a name whose only dot is at index 0,
			// like ".x", is kept whole.
			defaultName = resource.substring(resource.lastIndexOf('/') + 1);
			int dot = defaultName.lastIndexOf('.');
			defaultName = dot > 0 ? defaultName.substring(0, dot) : defaultName;
		}
		return new AgentDefinition(define, defaultName);
	}

	private static String loadText(Class<?> agentClass, String resource) {
		// Loaders are tried in ServiceLoader order; the classpath is read only when every one
		// returns null.
		for (PromptLoader loader : Agents.services(PromptLoader.class)) {
			String text = loader.loadAlternative(resource, ".json");
			if (text != null) {
				return text;
			}
		}
		String path = resource;
		// A relative path is prefixed with the interface's package directory: for a.b.MyAgent,
		// "./X.json" becomes "a/b/./X.json".
		if (!path.startsWith("/")) {
			String cls = agentClass.getName();
			path = cls.substring(0, cls.lastIndexOf('.') + 1).replace('.', '/') + path;
		}
		// Normalizes to "a/b/X.json": "." and empty parts are dropped, ".." removes the last part
		// and does nothing at the root; a leading "/" leaves no empty first part, as
		// ClassLoader.getResource wants.
		LinkedList<String> parts = new LinkedList<>();
		for (String part : path.split("/")) {
			if ("..".equals(part)) {
				parts.pollLast();
			} else if (!part.isEmpty() && !".".equals(part)) {
				parts.add(part);
			}
		}
		// A class from the bootstrap loader reports a null loader.
		ClassLoader loader = agentClass.getClassLoader() != null ? agentClass.getClassLoader() : ClassLoader.getSystemClassLoader();
		URL url = loader.getResource(String.join("/", parts));
		if (url == null) {
			throw new ChatException("Agent definition not found: " + resource + " (" + agentClass.getName() + ")");
		}
		try (InputStream in = url.openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			// Always decoded as UTF-8, whatever the platform charset.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ChatException("Agent definition unreadable: " + url, e);
		}
	}

	public String getName() {
		return name;
	}

	public String getAppId() {
		return define.getString("app");
	}

	public String getLlm() {
		return define.getString("llm");
	}

	public String getPrompt() {
		Object prompt = define.get("prompt");
		// Array items go through String.valueOf, so a null line becomes "null"; other types use
		// toString.
		return prompt instanceof Collection ? String.join("\n", strings(prompt)) : prompt == null ? null : prompt.toString();
	}

	public List<String> getToolClasses() {
		Object tools = define.get("tools");
		// A single string becomes a one-element list.
		return tools == null ? Collections.<String>emptyList() : strings(tools);
	}

	private static List<String> strings(Object value) {
		List<String> list = new ArrayList<>();
		for (Object item : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value)) {
			list.add(String.valueOf(item));
		}
		return list;
	}

	/** The merged definition as JSON text. */
	public String getDefineString() {
		return define.toJSONString();
	}
}
