/*
 * Issues cancellation tokens that a watcher thread cancels once a deadline passes. timeout()
 * replaces any earlier token and sets the deadline. The watcher loop started in the constructor
 * checks the deadline under the object's lock. reset() and close() cancel the current source
 * early, and close() also ends the loop.
 */
package com.evvovio.playavr.plugin.async;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

public class TimeoutController implements Closeable {

    private final CancellationToken linkedCancellationToken;
    private CancellationToken ct;
    private CancellationTokenSource cts;
    private boolean active;
    private long timeoutMillis;
    private volatile boolean closed;

    public TimeoutController() {
        this(null);
    }

    public TimeoutController(CancellationToken linkedCancellationToken) {
        this.linkedCancellationToken = linkedCancellationToken;
        Task.runInNewThread(this::loop);
    }

    public synchronized CancellationToken timeout(long timeout, TimeUnit unit) {
        // If the linked token is already cancelled, it is returned as is and no deadline is set.
        if (linkedCancellationToken != null && linkedCancellationToken.isCancellationRequested()) {
            return linkedCancellationToken;
        }

        // Cancels the previous token first, so only one deadline is live at a time.
        reset();

        cts = linkedCancellationToken != null
                ? CancellationTokenSource.createLinkedTokenSource(linkedCancellationToken)
                : new CancellationTokenSource();

        ct = cts.token();
        timeoutMillis = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(timeout, unit);
        active = true;

        return ct;
    }

    public synchronized void reset() {
        active = false;
        if (cts != null) {
            cts.unregisterAll();
            cts.cancel();
            cts.close();

            cts = null;
            ct = null;
        }
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            reset();
        }
    }

    private Task<Void> loop() {
        while (!closed) {
            // The lock keeps timeout(), reset() and close() from changing the fields during a check.
            synchronized (this) {
                if (active) {
                    // Once the deadline is reached, the source is cancelled and the watcher loop
                    // exits.
                    if (System.currentTimeMillis() >= timeoutMillis) {
                        cts.cancel();
                        cts.close();
                        cts = null;
                        ct = null;
                        break;
                    } else if (ct.isCancellationRequested()) {
                        break;
                    }
                }
            }
        }

        return Task.fromResult(null);
    }
}
