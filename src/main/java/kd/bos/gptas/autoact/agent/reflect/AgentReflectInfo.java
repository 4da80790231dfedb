/*
 * Read-only pairing of a scanned agent interface with its definition, loaded without refine. The
 * name, app id, prompt and JSON text are all read from the definition on each call.
 */
package kd.bos.gptas.autoact.agent.reflect;

import kd.bos.gptas.autoact.agent.AgentDefinition;

/** An @Agent interface found on the classpath, with its definition (no refine). */
public class AgentReflectInfo {
	private final Class<?> agentClass;
	private final AgentDefinition definition;

	AgentReflectInfo(Class<?> agentClass, AgentDefinition definition) {
		this.agentClass = agentClass;
		this.definition = definition;
	}

	public String getAppId() {
		return definition.getAppId();
	}

	public String getName() {
		return definition.getName();
	}

	public Class<?> getAgentClass() {
		return agentClass;
	}

	public String getPrompt() {
		return definition.getPrompt();
	}

	public String getDefineString() {
		return definition.getDefineString();
	}
}
