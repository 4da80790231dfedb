package kd.bos.gptas.autoact.def;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an agent interface. value: the definition resource (see agent.AgentDefinition);
 * defaultTool: the tool callAgent runs first instead of asking the model.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Agent {
	/**
	 * Empty by default; an annotation that sets nothing names no definition resource.
	 */
	String value() default "";

	/**
	 * Empty by default, so an agent that sets nothing names no default tool.
	 */
	String defaultTool() default "";
}
