/*
 * Cancels itself when the parent token is cancelled. close() detaches from the parent, unless the
 * parent has already been cancelled.
 */
package com.evvovio.playavr.plugin.async;

public class LinkedCancellationTokenSource extends CancellationTokenSource {

    private final CancellationTokenRegistration ctr;

    public LinkedCancellationTokenSource(CancellationToken token) {
        this.ctr = token.register(this::cancel);
    }

    @Override
    public void close() {
        ctr.close();
    }
}
