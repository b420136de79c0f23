package com.valdador.pwfl.form.stereotype;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a form validator (a CustomValdadorFormValidator) that a form's action may name; the
 * description and the parameter labels are shown where the validator is chosen, and the values
 * given there reach validate() as CustomParameters in the same order.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomValidator {

	String description() default "";

	String[] parameters() default {};

}
