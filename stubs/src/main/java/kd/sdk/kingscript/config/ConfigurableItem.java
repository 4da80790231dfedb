// Stand-in: the platform's marker of a configurable setting.
package kd.sdk.kingscript.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurableItem {
	String desc() default "";
}
