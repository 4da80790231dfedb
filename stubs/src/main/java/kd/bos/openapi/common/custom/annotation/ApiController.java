// Stand-in: the platform's OpenAPI controller: the gateway serves its methods under its value.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiController {
	String value();

	String desc() default "";
}
