/*
 * Stand-in for the AI model service (kd.ai.nova), written from the project's calls: describes a
 * parameter of a @Tool method. Without a name the parameter's own (compiled with -parameters)
 * name counts.
 */
package kd.ai.nova.core.tool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ToolParam {
    String name() default "";

    String description() default "";

    boolean required() default true;
}
