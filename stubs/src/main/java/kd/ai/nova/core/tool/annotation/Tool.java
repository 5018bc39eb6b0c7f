/*
 * Stand-in for the AI model service (kd.ai.nova), written from the project's calls: marks a
 * method that the model may call (ChatClient's request spec, tools(...)).
 */
package kd.ai.nova.core.tool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tool {
    /** The tool's name (empty: the method's name). */
    String name() default "";

    String description() default "";
}
