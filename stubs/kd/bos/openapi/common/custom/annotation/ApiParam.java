/* Stand-in for the Cosmic platform (kd.bos): documents an OpenAPI parameter or DTO field (the checks are the validation annotations). */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface ApiParam {
    String value();

    boolean required() default false;
}
