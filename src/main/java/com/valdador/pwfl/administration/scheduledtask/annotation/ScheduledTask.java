package com.valdador.pwfl.administration.scheduledtask.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a scheduled-task component: a @Define method describes it, and its execute
 * method, whose arguments are bound by @Param, does the work.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScheduledTask {

	/** Category of the task in the scheduled-task administration. */
	String category() default "";

	/** Whether a running task may be cancelled. */
	boolean cancelable() default false;
}
