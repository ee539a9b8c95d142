/*
 * A no-argument callback, used for cancellation registrations and by DelayOperation.
 */
package com.evvovio.playavr.plugin.delegate;

@FunctionalInterface
public interface Action {
    void invoke();
}
