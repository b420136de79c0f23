package com.valdador.pwfl.util;

import java.util.concurrent.Callable;

/**
 * Lets a lambda throw checked exceptions where the functional interface does not allow them: the
 * exception is rethrown unchanged, unchecked by the compiler.
 */
public final class Sneaky {

    private Sneaky() {
    }

    public static <T> T throwing(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw Sneaky.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable t) throws E {
        throw (E) t;
    }
}
