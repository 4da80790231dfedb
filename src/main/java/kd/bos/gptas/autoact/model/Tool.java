package kd.bos.gptas.autoact.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tool of an agent: a public method of a tool class, or a @Tool method of the agent interface.
 * properties are bound into @P-named parameters; afterActionTools name the tools or agents run after
 * it (when it is the agent's default tool), each fed with the input and the previous result.
 */
public class Tool {
	private final String name;
	private final Object target;
	private final Method method;
	/**
	 * Returned directly and mutable, so callers fill it after construction.
	 */
	private final Map<String, Object> properties = new HashMap<>();
	/**
	 * List order is the order in which these tools run, each fed the previous result.
	 */
	private final List<String> afterActionTools = new ArrayList<>();

	public Tool(String name, Object target, Method method) {
		this.name = name;
		this.target = target;
		this.method = method;
	}

	public String getName() {
		return name;
	}

	public Object getTarget() {
		return target;
	}

	public Method getMethod() {
		return method;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * Callers add to this list in place, because no copy is returned.
	 */
	public List<String> getAfterActionTools() {
		return afterActionTools;
	}
}
