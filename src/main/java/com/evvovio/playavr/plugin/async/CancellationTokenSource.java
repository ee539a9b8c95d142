/*
 * Owns the cancelled flag and the callback list that tokens and registrations delegate to. Actions
 * are added through a token; cancel() sets the flag, runs each registered action in list order,
 * then empties the list.
 */
package com.evvovio.playavr.plugin.async;

import com.evvovio.playavr.plugin.delegate.Action;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CancellationTokenSource implements Closeable {

    private final List<CancellationTokenRegistration> registrationList = Collections.synchronizedList(new ArrayList<>());
    private final AtomicBoolean isCancellationRequested = new AtomicBoolean(false);

    public CancellationToken token() {
        return new CancellationToken(this);
    }

    public boolean isCancellationRequested() {
        return isCancellationRequested.get();
    }

    public CancellationTokenRegistration register(Action action) {
        CancellationTokenRegistration registration = new CancellationTokenRegistration(this, action);
        registrationList.add(registration);
        // When the source is already cancelled, registering runs the action immediately on the
        // caller's thread.
        if (isCancellationRequested()) {
            action.invoke();
        }

        return registration;
    }

    public void unregister(CancellationTokenRegistration registration) {
        registrationList.remove(registration);
    }

    public void unregisterAll() {
        registrationList.clear();
    }

    public void cancel() {
        // A repeat call after the flag is set returns without running any callbacks again.
        if (isCancellationRequested.get()) {
            return;
        }

        isCancellationRequested.set(true);

        // Iterating a synchronized list requires holding its lock, so callbacks run under that
        // lock on the thread that called cancel().
        synchronized (registrationList) {
            for (CancellationTokenRegistration registration : registrationList) {
                registration.invoke();
            }

            registrationList.clear();
        }
    }

    @Override
    public void close() {

    }

    public static CancellationTokenSource createLinkedTokenSource(CancellationToken token) {
        return new LinkedCancellationTokenSource(token);
    }
}
