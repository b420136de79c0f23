package com.valdador.pwfl.util;

import java.util.function.Supplier;

/**
 * Helpers for lambdas that call code throwing checked exceptions.
 */
public final class Exceptions {

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    private Exceptions() {
    }

    /** The supplier's value; a checked exception it throws is rethrown unchanged but undeclared. */
    public static <T> T sneakyThrows(ThrowingSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            throw Exceptions.<RuntimeException>sneaky(e);
        }
    }

    /** The supplier's value, or the fallback's when the supplier throws. */
    public static <T> T silent(ThrowingSupplier<T> supplier, Supplier<T> fallback) {
        try {
            return supplier.get();
        } catch (Exception e) {
            return fallback.get();
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable e) throws E {
        throw (E) e;
    }
}
