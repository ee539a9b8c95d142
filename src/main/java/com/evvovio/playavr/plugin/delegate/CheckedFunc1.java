/*
 * A one-argument function that may throw IOException, which java.util.function.Function cannot.
 */
package com.evvovio.playavr.plugin.delegate;

import java.io.IOException;

@FunctionalInterface
public interface CheckedFunc1<T,R> {
    R apply(T arg) throws IOException;
}
