package kd.bos.gptas.autoact.def;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method of an agent interface (or of a tool class) as a tool with the given name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tool {
	/**
	 * Required; this is the tool name, which need not match the Java method name.
	 */
	String name();
}
