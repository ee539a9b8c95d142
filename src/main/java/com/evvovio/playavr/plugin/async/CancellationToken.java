/*
 * A read-only view of a CancellationTokenSource. Every call delegates to the source, so all tokens
 * from one source share its cancelled flag and callback list.
 */
package com.evvovio.playavr.plugin.async;

import com.evvovio.playavr.plugin.delegate.Action;

import java.util.concurrent.CancellationException;

public class CancellationToken {

    private final CancellationTokenSource cancellationTokenSource;

    public CancellationToken(CancellationTokenSource cancellationTokenSource) {
        this.cancellationTokenSource = cancellationTokenSource;
    }

    public CancellationTokenRegistration register(Action action) {
        return cancellationTokenSource.register(action);
    }

    public boolean isCancellationRequested() {
        return cancellationTokenSource.isCancellationRequested();
    }

    /**
     * This is the negation of the source's flag, which only ever goes from false to true, so once
     * it turns false it stays false.
     */
    public boolean canBeCancelled() {
        return !isCancellationRequested();
    }

    /**
     * CancellationException is unchecked, so code that polls this in a loop needs no throws
     * clause.
     */
    public void throwIfCancellationRequested() {
        if (cancellationTokenSource.isCancellationRequested()) {
            throw new CancellationException("CancellationTokenSource cancelled");
        }
    }
}
