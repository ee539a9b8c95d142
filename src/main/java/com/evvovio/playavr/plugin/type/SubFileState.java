/*
 * Four sub-file states, declared from None through Downloaded and ManualValidating to Validated.
 */
package com.evvovio.playavr.plugin.type;

public enum SubFileState {
    None,
    Downloaded,
    ManualValidating,
    Validated
}
