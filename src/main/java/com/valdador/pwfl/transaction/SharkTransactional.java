package com.valdador.pwfl.transaction;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Transactional;

/**
 * Runs the annotated method (or every public method of the annotated class) in a Shark transaction
 * of the {@link SharkTransactionManager}: it joins the one already bound to the thread, or begins
 * one that is committed when the method returns and rolled back when it throws (any exception).
 * It is Spring's {@code @Transactional} bound to the Shark transaction manager, so the program's
 * annotation-driven transaction support applies it.
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
@Transactional(value = SharkTransactionManager.BEAN_NAME, rollbackFor = Exception.class)
public @interface SharkTransactional {
}
