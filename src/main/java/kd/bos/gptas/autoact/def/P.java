package kd.bos.gptas.autoact.def;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a tool parameter: the key it is bound from (tool properties, model arguments, "__input__"). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface P {
	/**
	 * No default value, so every annotated parameter must state the key it is bound from.
	 */
	String value();
}
