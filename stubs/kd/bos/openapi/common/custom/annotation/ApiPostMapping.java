/* Stand-in for the Cosmic platform (kd.bos): an OpenAPI method answering POST at its controller's path followed by value. */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiPostMapping {
    String value();

    String desc() default "";
}
