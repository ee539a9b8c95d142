/*
 * Turns a null list into an immutable empty one, so callers can iterate without a null check.
 */
package com.evvovio.playavr.plugin.utility;

import java.util.Collections;
import java.util.List;

public class ListUtility {
    public static <T> List<T> orEmpty(List<T> list) {
        return list != null ? list : Collections.emptyList();
    }
}
