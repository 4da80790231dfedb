package kd.bos.gptas.autoact.agent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/** Entry points: build agents, run them, reach their context. */
public final class Agents {
	private Agents() {
	}

	public static <T> AgentBuilder<T> builder(Class<T> agentClass) {
		// No context vars gives an empty map.
		return new AgentBuilder<>(agentClass, null);
	}

	/** contextVars are read by tools through AgentContext.getContextVarProvider(). */
	public static <T> AgentBuilder<T> builder(Class<T> agentClass, Map<String, Object> contextVars) {
		return new AgentBuilder<>(agentClass, contextVars);
	}

	/**
	 * Runs the agent on the input: its default tool and the after-action tools, else a chat with its model.
	 * Called from a default method of an agent, the answer comes in the type that method returns (String,
	 * MessageStream...); otherwise the last answer as is: text, or the model's MessageStream.
	 */
	public static Object callAgent(Object agent, String input) {
		return handler(agent).callAgent(input);
	}

	public static AgentContext getAgentContext(Object agent) {
		return handler(agent).context;
	}

	static AgentHandler handler(Object agent) {
		// Null, a non-proxy or a proxy with another handler throws IllegalArgumentException.
		InvocationHandler h = agent != null && Proxy.isProxyClass(agent.getClass()) ? Proxy.getInvocationHandler(agent) : null;
		if (!(h instanceof AgentHandler)) {
			throw new IllegalArgumentException("Not an agent built by Agents: " + agent);
		}
		return (AgentHandler) h;
	}

	/** The registered implementations of a service (META-INF/services), found by the framework's class loader. */
	static <S> List<S> services(Class<S> type) {
		List<S> list = new ArrayList<>();
		// A new ServiceLoader each call, so instances are new, in the order listed; the
		// framework's loader is used, not the thread context loader.
		for (S s : ServiceLoader.load(type, Agents.class.getClassLoader())) {
			list.add(s);
		}
		return list;
	}
}
