/*
 * Wraps an already completed CompletableFuture. Helpers start work on the common pool or on a new
 * thread, and delay() busy-waits.
 */
package com.evvovio.playavr.plugin.async;

import com.evvovio.playavr.plugin.delegate.Func;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class Task<T> {

    private final CompletableFuture<T> future;

    public Task(T value) {
        this.future = CompletableFuture.completedFuture(value);
    }

    public static <T> Task<T> fromResult(T value) {
        return new Task<>(value);
    }

    public static <T> T await(Task<T> task) {
        return task.future.join();
    }

    /**
     * Runs func on the common ForkJoinPool and blocks that pool thread until the returned task's
     * value is ready; the caller gets nothing back.
     */
    public static <T> void run(Func<Task<T>> func) {
        CompletableFuture.runAsync(() -> {
            await(func.invoke());
        });
    }

    /**
     * Works like run(), except that each call starts its own new thread through
     * ThreadPerTaskExecutor.
     */
    public static <T> void runInNewThread(Func<Task<T>> func) {
        CompletableFuture.runAsync(() -> {
            await(func.invoke());
        }, new ThreadPerTaskExecutor());
    }

    public static Task<Void> delay(long amount, TimeUnit unit, CancellationToken token) {
        long millis = TimeUnit.MILLISECONDS.convert(amount, unit);
        long startTime = System.currentTimeMillis();
        // Spins on the caller's thread without sleeping, checking the token on every pass. A zero
        // or negative amount returns at once, and cancellation surfaces as CancellationException.
        while (System.currentTimeMillis() - startTime < millis) {
            token.throwIfCancellationRequested();
        }

        return Task.fromResult(null);
    }

    static final class ThreadPerTaskExecutor implements Executor {
        @Override
        public void execute(Runnable runnable) {
            Objects.requireNonNull(runnable);
            new Thread(runnable).start();
        }
    }
}
