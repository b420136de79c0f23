package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names and describes one parameter of an {@link AdvancedTask} method for the task's form; both
 * are message keys translated like the task's own.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface TaskParam {

	String name() default "";

	String description() default "";
}
