/*
 * Declares an empty public final class with no fields or methods.
 */
package com.evvovio.playavr.plugin.http;

public final class PartialHttpStream$$ExternalSyntheticBackport0 {}
