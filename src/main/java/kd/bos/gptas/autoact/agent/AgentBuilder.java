package kd.bos.gptas.autoact.agent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** Builds a proxy of an agent interface; see AgentDefinition for the definition and AgentHandler for how it runs. */
public class AgentBuilder<T> {
	private final Class<T> agentClass;
	private final Map<String, Object> contextVars;
	private final List<Object> agentTools = new ArrayList<>();
	private final Map<String, Object> refine = new HashMap<>();
	private Function<String, Optional<Object>> externalToolBuilder;

	/**
	 * Only interfaces are accepted because build makes a java.lang.reflect.Proxy, which can
	 * implement interfaces only; contextVars may be null.
	 */
	AgentBuilder(Class<T> agentClass, Map<String, Object> contextVars) {
		if (!agentClass.isInterface()) {
			throw new IllegalArgumentException("An agent must be an interface: " + agentClass.getName());
		}
		this.agentClass = agentClass;
		this.contextVars = contextVars;
	}

	/** Resolves after-action tool names that are neither own tools nor agents added by agentAsTool. */
	public AgentBuilder<T> externalToolBuilder(Function<String, Optional<Object>> externalToolBuilder) {
		this.externalToolBuilder = externalToolBuilder;
		return this;
	}

	/** Adds a built agent, usable as an after-action tool under its agent name. */
	public AgentBuilder<T> agentAsTool(Object builtAgent) {
		agentTools.add(builtAgent);
		return this;
	}

	/** Definition keys that override the loaded definition. */
	public AgentBuilder<T> refine(Map<String, Object> define) {
		// A null map is ignored; later calls add keys and overwrite earlier ones.
		if (define != null) {
			refine.putAll(define);
		}
		return this;
	}

	public T build() {
		AgentContext context = new AgentContext(agentClass, AgentDefinition.load(agentClass, refine), contextVars, externalToolBuilder);
		for (Object agent : agentTools) {
			// Keyed by each added agent's definition name, so of two agents with one name the
			// later wins; an object not built by Agents throws IllegalArgumentException.
			context.agentTools.put(Agents.getAgentContext(agent).getAgent().getName(), agent);
		}
		Object proxy = Proxy.newProxyInstance(agentClass.getClassLoader(), new Class<?>[] { agentClass }, new AgentHandler(context));
		// Runs after the proxy exists because the interface's @Tool methods are invoked on the
		// proxy itself.
		context.initTools(proxy);
		return agentClass.cast(proxy);
	}
}
