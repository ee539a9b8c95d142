/*
 * Holds back an action while delay() calls outnumber stop() calls.
 */
package com.evvovio.playavr.plugin.ext;

import com.evvovio.playavr.plugin.delegate.Action;

public class DelayOperation {
    private final Action action;
    private int count;
    private boolean needExecute;

    public DelayOperation(Action action) {
        this.action = action;
    }

    /**
     * Never runs the action itself: true means the caller may run it now.
     */
    public boolean tryExecute() {
        if (isDelayed()) {
            needExecute = true;
        }

        return !isDelayed();
    }

    public void delay() {
        count++;
    }

    /**
     * For the sequence delay, delay, tryExecute, stop, stop, the action runs on the second stop().
     */
    public void stop() {
        count--;

        if (count == 0 && needExecute) {
            needExecute = false;
            action.invoke();
        }
    }

    private boolean isDelayed() {
        return count > 0;
    }
}
