/*
 * Three connection states, declared as Disconnected, Connecting, then Connected.
 */
package com.evvovio.playavr.plugin.type;

public enum ManagerState {
    Disconnected,
    Connecting,
    Connected
}
