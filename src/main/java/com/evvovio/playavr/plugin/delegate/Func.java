/*
 * A value-producing delegate; Task.run and runInNewThread take one that returns a Task.
 */
package com.evvovio.playavr.plugin.delegate;

@FunctionalInterface
public interface Func<R> {
    R invoke();
}
