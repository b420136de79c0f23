/*
 * Gives Predicate.negate a static form that accepts a method reference directly.
 */
package com.valdador.pwfl.util;

import java.util.function.Predicate;

public final class Predicates {

    private Predicates() {
    }

    public static <T> Predicate<T> not(Predicate<T> predicate) {
        return predicate.negate();
    }
}
