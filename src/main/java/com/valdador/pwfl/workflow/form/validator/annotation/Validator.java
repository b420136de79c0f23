package com.valdador.pwfl.workflow.form.validator.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a form validator component: its @Define method describes the validator
 * (ValidatorDefinitionBuilder), and its validate method, whose arguments are bound by @Param,
 * adds its messages to the ValidationErrors it is given.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Validator {
}
