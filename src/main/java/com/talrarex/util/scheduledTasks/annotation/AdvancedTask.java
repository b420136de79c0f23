package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method as a task that the scheduled-task administration can define and run. Name
 * and description are message keys, translated by the bundle that translator names.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdvancedTask {

	/** Which message bundle translates name and description. */
	enum Translator {
		/** the program's own messages (I18N) */
		I18N,
		/** the installation's custom messages (I18NCustom) */
		CUSTOM
	}

	String name() default "";

	String description() default "";

	/** The category under which the task is listed. */
	String category() default "";

	/** Whether a running task may be cancelled by the user. */
	boolean cancelable() default false;

	Translator translator() default Translator.CUSTOM;
}
