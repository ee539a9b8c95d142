/*
 * Pairs a callback with the source it was registered on. The source runs the callback through
 * invoke() when cancelled, and unregistering removes it from the source's list.
 */
package com.evvovio.playavr.plugin.async;

import com.evvovio.playavr.plugin.delegate.Action;

import java.io.Closeable;

public class CancellationTokenRegistration implements Closeable {

    private final CancellationTokenSource cancellationTokenSource;
    private final Action callback;

    public CancellationTokenRegistration(CancellationTokenSource cancellationTokenSource, Action callback) {
        this.cancellationTokenSource = cancellationTokenSource;
        this.callback = callback;
    }

    public void unregister() {
        cancellationTokenSource.unregister(this);
    }

    public void invoke() {
        callback.invoke();
    }

    @Override
    public void close() {
        // After cancellation the source has already cleared its list, so close() does nothing in
        // that case.
        if (!cancellationTokenSource.isCancellationRequested()) {
            unregister();
        }
    }
}
