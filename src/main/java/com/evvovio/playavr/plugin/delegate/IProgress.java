/*
 * A callback that receives one progress value of type T per call.
 */
package com.evvovio.playavr.plugin.delegate;

@FunctionalInterface
public interface IProgress<T> {
    void report(T value);
}
