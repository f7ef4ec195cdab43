/* Stand-in for the Cosmic platform (kd.bos): marks an OpenAPI controller; the start serves it at /openapi/{value}/{ApiMapping}{ApiPostMapping}. */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiController {
    String value();

    String desc() default "";
}
