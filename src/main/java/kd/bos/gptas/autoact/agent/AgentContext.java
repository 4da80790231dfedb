/*
 * Holds the state shared by one agent proxy and its handler: the loaded definition, the tool
 * table, agents usable as tools, chat memory, a private copy of the context vars and a lazily
 * created model. AgentBuilder constructs it and then calls initTools with the finished proxy, so
 * the tool table is empty until that call and getTool returns null before it. findAgentTool fills
 * agentTools on demand from the external builder, and getModel creates the model once and then
 * reuses it.
 */
package kd.bos.gptas.autoact.agent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.exception.ChatException;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.llm.ChatModelFactory;
import kd.bos.gptas.autoact.memory.ChatMemory;
import kd.bos.gptas.autoact.memory.WindowChatMemory;
import kd.bos.gptas.autoact.model.Tool;

/** The state of one built agent: its definition, tools, agents usable as tools, memory, context vars and model. */
public class AgentContext {
	/** Reads the context vars given to Agents.builder. */
	public interface VarProvider {
		Object get(String key);
	}

	private final Class<?> agentClass;
	private final AgentDefinition agent;
	private final Map<String, Object> contextVars;
	private final Function<String, Optional<Object>> externalToolBuilder;
	/**
	 * Insertion-ordered, because the handler lists tools to the model in this order. Interface
	 * tools go in first and tool-class methods after them; a later tool with a name already
	 * present replaces the earlier entry but keeps its original position.
	 */
	final Map<String, Tool> tools = new LinkedHashMap<>();
	final Map<String, Object> agentTools = new HashMap<>();
	private ChatMemory memory = new WindowChatMemory(10);
	private ChatModel model;

	AgentContext(Class<?> agentClass, AgentDefinition agent, Map<String, Object> contextVars,
			Function<String, Optional<Object>> externalToolBuilder) {
		this.agentClass = agentClass;
		this.agent = agent;
		// The map is copied, so later changes to the caller's map are not seen here; a null map
		// becomes an empty one, so the var provider returns null for every key.
		this.contextVars = contextVars == null ? new HashMap<String, Object>() : new HashMap<>(contextVars);
		this.externalToolBuilder = externalToolBuilder;
	}

	/** Adds the interface's @Tool methods (run on the proxy) and the public methods of the definition's tool classes (static ones run without an instance). */
	void initTools(Object proxy) {
		for (Method m : agentClass.getMethods()) {
			kd.bos.gptas.autoact.def.Tool t = m.getAnnotation(kd.bos.gptas.autoact.def.Tool.class);
			if (t != null) {
				tools.put(t.name(), new Tool(t.name(), proxy, m));
			}
		}
		for (String className : agent.getToolClasses()) {
			Object target = newTool(className);
			for (Method m : target.getClass().getMethods()) {
				// Only Object's own methods are skipped; every other public method, including
				// inherited ones and those without @Tool, becomes a tool.
				if (m.getDeclaringClass() != Object.class) {
					kd.bos.gptas.autoact.def.Tool t = m.getAnnotation(kd.bos.gptas.autoact.def.Tool.class);
					String name = t != null ? t.name() : m.getName();
					// A static method gets a null target, which Method.invoke ignores for static
					// methods.
					tools.put(name, new Tool(name, Modifier.isStatic(m.getModifiers()) ? null : target, m));
				}
			}
		}
	}

	private Object newTool(String className) {
		ClassLoader loader = agentClass.getClassLoader();
		String name = className.trim();
		while (true) {
			try {
				Class<?> cls = Class.forName(name, true, loader);
				try {
					// A constructor taking the context is preferred, so the tool can read context
					// vars and memory; without one the no-arg constructor is used.
					Constructor<?> c = cls.getDeclaredConstructor(AgentContext.class);
					c.setAccessible(true);
					return c.newInstance(this);
				} catch (NoSuchMethodException e) {
					Constructor<?> c = cls.getDeclaredConstructor();
					c.setAccessible(true);
					return c.newInstance();
				}
			} catch (ClassNotFoundException e) {
				int dot = name.lastIndexOf('.');
				if (dot < 0) {
					throw new ChatException("Tool class not found: " + className, e);
				}
				// On a miss, the last dot becomes '$' and the load is retried. For example,
				// "a.b.Outer.Inner" becomes "a.b.Outer$Inner", then "a.b$Outer$Inner", and so on
				// until no dot remains, which raises the not-found error.
				name = name.substring(0, dot) + '$' + name.substring(dot + 1);
			} catch (ReflectiveOperationException e) {
				throw new ChatException("Tool class can't be built: " + className, e);
			}
		}
	}

	public Tool getTool(String name) {
		return tools.get(name);
	}

	public AgentDefinition getAgent() {
		return agent;
	}

	public Class<?> getAgentClass() {
		return agentClass;
	}

	String getDefaultTool() {
		Agent a = agentClass.getAnnotation(Agent.class);
		// An empty result means there is no default tool, and the handler then chats with the
		// model.
		return a == null ? "" : a.defaultTool().trim();
	}

	/** A tool-capable agent by name: one added by agentAsTool, else one the externalToolBuilder gives (kept). */
	Object findAgentTool(String name) {
		Object found = agentTools.get(name);
		if (found == null && externalToolBuilder != null) {
			found = externalToolBuilder.apply(name).orElse(null);
			if (found != null) {
				agentTools.put(name, found);
			}
		}
		return found;
	}

	public ChatMemory getMemory() {
		return memory;
	}

	public void setMemory(ChatMemory memory) {
		this.memory = memory;
	}

	public VarProvider getContextVarProvider() {
		return contextVars::get;
	}

	/** The model named by the definition's "llm" (the default model when absent), from the first registered ChatModelFactory. */
	synchronized ChatModel getModel() {
		if (model == null) {
			List<ChatModelFactory> factories = Agents.services(ChatModelFactory.class);
			if (factories.isEmpty()) {
				throw new ChatException("No ChatModelFactory registered");
			}
			String llm = agent.getLlm();
			model = llm == null || llm.trim().isEmpty() ? factories.get(0).createDefaultModel() : factories.get(0).createModel(llm);
		}
		return model;
	}
}
