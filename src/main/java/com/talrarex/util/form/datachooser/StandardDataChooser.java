/*
 * Runtime-visible annotation for types that names a configuration class through its single
 * required conf element.
 */
package com.talrarex.util.form.datachooser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface StandardDataChooser{

	Class<?> conf();

}
