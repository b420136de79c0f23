package com.valdador.pwfl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

/**
 * The program's shared pool of worker threads (daemon threads, one per processor) for work that
 * runs beside a request: a single task, or mapping a list item by item in parallel.
 */
public final class ThreadPoolExecutor {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), runnable -> {
                Thread thread = new Thread(runnable, "pwfl-worker");
                thread.setDaemon(true);
                return thread;
            });

    private ThreadPoolExecutor() {
    }

    public static <T> Future<T> submit(Callable<T> task) {
        return POOL.submit(task);
    }

    /**
     * Maps every item on the pool and returns the results in the items' order. The first failure
     * is thrown (its cause when it is unchecked, else wrapped in an IllegalStateException).
     */
    public static <T, R> List<R> mapConcurrently(List<T> items, Function<? super T, ? extends R> mapper) {
        List<Future<R>> futures = new ArrayList<>(items.size());
        for (T item : items) {
            futures.add(POOL.submit(() -> mapper.apply(item)));
        }
        List<R> results = new ArrayList<>(items.size());
        try {
            for (Future<R> future : futures) {
                results.add(future.get());
            }
        } catch (ExecutionException e) {
            for (Future<R> future : futures) {
                future.cancel(true);
            }
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return results;
    }
}
