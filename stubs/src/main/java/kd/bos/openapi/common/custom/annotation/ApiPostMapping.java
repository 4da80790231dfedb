// Stand-in: the platform's OpenAPI POST route of a controller method.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiPostMapping {
	String value();
}
