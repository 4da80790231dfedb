/*
 * The invocation handler behind every agent proxy. It answers Object methods itself, runs default
 * methods as written, and sends abstract methods to run. Run either chains the default tool
 * through its after-action tools or holds a chat of up to MAX_ROUNDS replies, in which the model
 * may ask for tools. adapt converts a result to the calling method's return type, and the
 * thread-local CURRENT lets callAgent know which default method is running. Only the final user
 * message and the final answer go into memory; tool exchanges live only in the messages of one
 * chat.
 */
package kd.bos.gptas.autoact.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.gptas.autoact.def.P;
import kd.bos.gptas.autoact.exception.ChatException;
import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.message.IterMessageStream;
import kd.bos.gptas.autoact.message.MessageStream;
import kd.bos.gptas.autoact.model.Tool;
import kd.bos.gptas.autoact.monitor.Cost;

/**
 * Runs an agent proxy. Default methods run as written; an abstract method runs the agent on its first
 * argument. Tool protocol: the system message lists the tools and asks for a reply of only
 * {"tool": "<name>", "arguments": {...}} (a ``` fence around it is accepted); each call and its result
 * ("Tool <name> returned:\n<result>") are sent back before the user text, which always comes last.
 */
final class AgentHandler implements InvocationHandler, Logable {
	/**
	 * The model gets at most 5 replies. If the fifth is still a tool call, the chat fails without
	 * running it, so at most 4 tool calls run per chat.
	 */
	static final int MAX_ROUNDS = 5;
	/**
	 * Reserved parameter names bound to the input and to the previous result; systemText leaves
	 * them out of the tool listing.
	 */
	static final String INPUT = "__input__";
	static final String PREVIOUS = "__previous__";
	/**
	 * Null where InvocationHandler has no invokeDefault, which sends invokeDefault to the Lookup
	 * fallback.
	 */
	private static final Method INVOKE_DEFAULT = findInvokeDefault();
	/** The default method running on this thread, so callAgent can answer in the type it returns. */
	private static final ThreadLocal<Method> CURRENT = new ThreadLocal<>();

	final AgentContext context;

	AgentHandler(AgentContext context) {
		this.context = context;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(method.getName())) {
				// Identity equality, so a proxy is only equal to itself.
				return proxy == args[0];
			}
			return "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : "Agent(" + context.getAgent().getName() + ")";
		}
		if (method.isDefault()) {
			// The outer value is saved and restored in finally, so when one default method calls
			// another, the caller's method is current again once the inner call returns, even if
			// it throws.
			Method outer = CURRENT.get();
			CURRENT.set(method);
			try {
				return invokeDefault(proxy, method, args);
			} finally {
				CURRENT.set(outer);
			}
		}
		// A missing or null first argument becomes empty input; any further arguments are ignored.
		String input = args == null || args.length == 0 || args[0] == null ? "" : String.valueOf(args[0]);
		return adapt(run(input, null), method);
	}

	Object callAgent(String input) {
		Method caller = CURRENT.get();
		Object result = run(input, null);
		// Outside any default method the raw result is returned, whether text, a stream or a
		// tool's object.
		return caller == null ? result : adapt(result, caller);
	}

	/** The default tool and its after-action tools when there is a default tool, else a chat with the model. */
	Object run(String input, String previous) {
		String defaultTool = context.getDefaultTool();
		if (defaultTool.isEmpty()) {
			return chat(input, previous);
		}
		Tool tool = context.getTool(defaultTool);
		if (tool == null) {
			throw new ChatException("Default tool not found: " + defaultTool);
		}
		Object result = call(tool, input, previous, null);
		// Each step gets the original input plus the previous result as text in "previous". For
		// example, if the default tool returns a map {x=1}, the next tool receives "{\"x\":1}".
		for (String next : tool.getAfterActionTools()) {
			String text = text(result);
			Tool after = context.getTool(next);
			if (after != null) {
				// The agent's own tools are checked first, so an agent registered under a tool's
				// name is never reached.
				result = call(after, input, text, null);
				continue;
			}
			Object agent = context.findAgentTool(next);
			if (agent == null) {
				throw new ChatException("After-action tool not found: " + next);
			}
			// The other agent runs with its own context, meaning its own default tool or its own
			// chat, and takes this text as its previous result.
			result = Agents.handler(agent).run(input, text);
		}
		return result;
	}

	private Object chat(String input, String previous) {
		String name = context.getAgent().getName();
		List<ChatMessage> head = new ArrayList<>();
		String system = systemText();
		if (!system.isEmpty()) {
			head.add(new ChatMessage(ChatMessage.SYSTEM, system));
		}
		// Remembered turns sit between the system message and any previous result.
		head.addAll(context.getMemory().messages());
		if (previous != null && !previous.isEmpty()) {
			head.add(new ChatMessage(ChatMessage.USER, previous));
		}
		ChatMessage user = new ChatMessage(ChatMessage.USER, input);
		for (int round = 1; round <= MAX_ROUNDS; round++) {
			// The list is rebuilt every round so the user message stays last after the tool
			// exchanges added to head.
			List<ChatMessage> messages = new ArrayList<>(head);
			messages.add(user);
			AIMessage reply;
			try (Cost ignored = Cost.trace("agent " + name + " round " + round)) {
				reply = context.getModel().generate(messages).content();
			}
			// A stream is returned only when there are no tools, because with tools the full text
			// must be read to look for a call. In that case memory gets the user message but not
			// the answer.
			if (context.tools.isEmpty() && reply.isStream()) {
				context.getMemory().add(user);
				return reply.getStream();
			}
			String text = reply.getMessage();
			JSONObject call = context.tools.isEmpty() ? null : toolCall(text);
			if (call == null) {
				context.getMemory().add(user);
				context.getMemory().add(new AIMessage(text));
				return text;
			}
			// A tool call in the last round ends the loop, which then throws.
			if (round == MAX_ROUNDS) {
				break;
			}
			String toolName = call.getString("tool");
			Tool tool = context.getTool(toolName);
			String result;
			if (tool == null) {
				// An unknown name is reported back to the model along with the valid names, rather
				// than failing the chat.
				result = "unknown tool; the tools are " + context.tools.keySet();
			} else {
				try {
					result = text(call(tool, input, previous, call.get("arguments")));
				} catch (RuntimeException e) {
					logger.warn("agent {}: tool {} failed: {}", name, toolName, e.toString());
					result = "failed: " + e.getMessage();
				}
			}
			// The call and its result go into head only, not into memory, so they are lost after
			// this chat.
			head.add(new ChatMessage(ChatMessage.AI, call.toJSONString()));
			head.add(new ChatMessage(ChatMessage.TOOL, "Tool " + toolName + " returned:\n" + result));
		}
		throw new ChatException("Agent " + name + " gave no answer in " + MAX_ROUNDS + " rounds");
	}

	private String systemText() {
		StringBuilder sb = new StringBuilder();
		String prompt = context.getAgent().getPrompt();
		if (prompt != null && !prompt.trim().isEmpty()) {
			sb.append(prompt.trim());
		}
		if (!context.tools.isEmpty()) {
			// For example, a tool search(@P("query") String q) is listed as "- search(query:
			// String)".
			sb.append(sb.length() > 0 ? "\n\n" : "").append("Tools you can call:");
			for (Tool tool : context.tools.values()) {
				List<String> params = new ArrayList<>();
				for (Parameter p : tool.getMethod().getParameters()) {
					String key = key(p);
					if (!INPUT.equals(key) && !PREVIOUS.equals(key)) {
						params.add(key + ": " + p.getType().getSimpleName());
					}
				}
				sb.append("\n- ").append(tool.getName()).append('(').append(String.join(", ", params)).append(')');
			}
			sb.append("\nTo call a tool, reply with only a JSON object {\"tool\": \"<name>\", \"arguments\": {\"<parameter>\": <value>}}."
					+ " Its result comes back in the next prompt. When you have the answer, reply in plain text.");
		}
		return sb.toString();
	}

	/** The tool call in a reply: the whole reply, or the first ``` fenced block, being a JSON object with a "tool" string. */
	static JSONObject toolCall(String text) {
		String s = text == null ? "" : text.trim();
		int fence = s.indexOf("```");
		if (fence >= 0) {
			int end = s.indexOf("```", fence + 3);
			if (end < 0) {
				return null;
			}
			s = s.substring(fence + 3, end).trim();
			int nl = s.indexOf('\n');
			if (!s.startsWith("{") && nl > 0) {
				s = s.substring(nl + 1).trim();
			}
		}
		if (!s.startsWith("{") || !s.endsWith("}")) {
			return null;
		}
		try {
			JSONObject call = JSON.parseObject(s, Feature.OrderedField);
			// Anything that fails to parse, or has a non-string "tool", counts as a plain answer.
			return call != null && call.get("tool") instanceof String ? call : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String key(Parameter p) {
		P named = p.getAnnotation(P.class);
		// Without @P this is the compiled parameter name, which is arg0, arg1 and so on unless the
		// class was compiled with -parameters.
		return named != null ? named.value() : p.getName();
	}

	/**
	 * Binds each parameter, by its @P name (else its compiled name): from the model's arguments object,
	 * "__input__" (the input), "__previous__" (the previous result in a chain), the tool's properties,
	 * then by position (an arguments array, or an object none of whose keys match); a one-parameter tool
	 * takes a plain argument, or without arguments the previous result, else the input.
	 */
	private Object call(Tool tool, String input, String previous, Object arguments) {
		Method m = tool.getMethod();
		Parameter[] params = m.getParameters();
		JSONObject named = arguments instanceof JSONObject ? (JSONObject) arguments : null;
		List<Object> positional = arguments instanceof JSONArray ? (JSONArray) arguments : null;
		// If any parameter key appears in the object, binding is by name. Otherwise the object's
		// values are used by position in field order: {"a":1,"b":2} passed to (x, y) gives x=1,
		// y=2.
		if (named != null) {
			boolean byName = false;
			for (Parameter p : params) {
				byName |= named.containsKey(key(p));
			}
			positional = byName ? null : new ArrayList<>(named.values());
		}
		Object[] values = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			String key = key(params[i]);
			Object v = null;
			if (named != null && named.containsKey(key)) {
				v = named.get(key);
			} else if (INPUT.equals(key)) {
				v = input;
			} else if (PREVIOUS.equals(key)) {
				v = previous;
			} else if (tool.getProperties().containsKey(key)) {
				v = tool.getProperties().get(key);
			} else if (positional != null && i < positional.size()) {
				v = positional.get(i);
			} else if (params.length == 1 && arguments != null && named == null && positional == null) {
				v = arguments;
			} else if (params.length == 1 && arguments == null && params[i].getAnnotation(P.class) == null) {
				v = previous != null ? previous : input;
			}
			// Unbound parameters stay null, which convert turns into a value cast from 0 for
			// primitives.
			values[i] = convert(v, params[i].getParameterizedType());
		}
		try {
			// Needed so public methods of non-public classes can be invoked.
			m.setAccessible(true);
			return m.invoke(tool.getTarget(), values);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// The tool's own exception is rethrown unwrapped, so chat's RuntimeException handler
			// sees it.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw ChatException.asChatException(cause);
		} catch (IllegalAccessException e) {
			throw ChatException.asChatException(e);
		}
	}

	private static Object convert(Object v, Type type) {
		if (v == null) {
			return type instanceof Class && ((Class<?>) type).isPrimitive() ? TypeUtils.cast(0, type, ParserConfig.getGlobalInstance()) : null;
		}
		if (type == String.class) {
			// For a String parameter, maps and collections become JSON text and other values use
			// String.valueOf, so 5 becomes "5".
			return v instanceof String ? v : v instanceof Map || v instanceof Collection ? JSON.toJSONString(v) : String.valueOf(v);
		}
		if (type instanceof Class && ((Class<?>) type).isInstance(v)) {
			return v;
		}
		// Text holding a JSON object or array is parsed into the target type, such as "[1,2]" into
		// List<Integer>, unless the target is primitive or a Number.
		if (v instanceof String && !(type instanceof Class && (((Class<?>) type).isPrimitive() || Number.class.isAssignableFrom((Class<?>) type)))) {
			String s = ((String) v).trim();
			if (s.startsWith("{") || s.startsWith("[")) {
				return JSON.parseObject(s, type);
			}
		}
		// Everything else goes through fastjson's cast, for example "5" to int.
		return TypeUtils.cast(v, type, ParserConfig.getGlobalInstance());
	}

	/** A result as text: a stream read to its end, JSON for objects. */
	static String text(Object result) {
		if (result == null || result instanceof String) {
			return (String) result;
		}
		return result instanceof MessageStream ? new AIMessage((MessageStream) result).getMessage() : JSON.toJSONString(result);
	}

	/** A result in the type the method returns: String (a stream joined), MessageStream (text as one piece), Object as is, else parsed from JSON. */
	private static Object adapt(Object result, Method method) {
		Class<?> type = method.getReturnType();
		if (type == void.class) {
			// The result is still turned into text so a returned stream is read to its end.
			text(result);
			return null;
		}
		if (type == String.class) {
			return text(result);
		}
		if (type == MessageStream.class && !(result instanceof MessageStream)) {
			Iterator<String> it = Collections.singletonList(text(result)).iterator();
			// A one-piece stream: the iterator yields the text once and then null.
			return new IterMessageStream(() -> it.hasNext() ? it.next() : null, null, null);
		}
		if (type.isInstance(result)) {
			return result;
		}
		String text = text(result);
		// Any other type is parsed from the result's text into the method's generic return type; a
		// null result stays null.
		return text == null ? null : JSON.parseObject(text, method.getGenericReturnType());
	}

	private static Method findInvokeDefault() {
		try {
			return InvocationHandler.class.getMethod("invokeDefault", Object.class, Method.class, Object[].class);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** InvocationHandler.invokeDefault on Java 16+, else the Java 8 private Lookup. */
	private static Object invokeDefault(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			if (INVOKE_DEFAULT != null) {
				return INVOKE_DEFAULT.invoke(null, proxy, method, args);
			}
			Class<?> iface = method.getDeclaringClass();
			// The Lookup constructor taking a class and modes is reached by reflection to get
			// private access to the interface.
			Constructor<MethodHandles.Lookup> c = MethodHandles.Lookup.class.getDeclaredConstructor(Class.class, int.class);
			c.setAccessible(true);
			return c.newInstance(iface, MethodHandles.Lookup.PRIVATE).unreflectSpecial(method, iface).bindTo(proxy)
					.invokeWithArguments(args == null ? new Object[0] : args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflective call's wrapper so the default method's own exception
			// propagates.
			throw e.getCause();
		}
	}
}
