package com.talrarex.util.form.protection.docclass;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class implementing DocClassProtectorDef as a protector that a document class can use
 * (interface protection); the protection screen lists it under its name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DocClassProtectorAnno {

	/** Where the name is translated: the program's messages or the customer's own. */
	enum Translator {
		I18N, I18N_CUSTOM
	}

	/** The message key of the name shown; empty shows "DocClassProtector". */
	String name() default "";

	Translator translator() default Translator.I18N_CUSTOM;
}
