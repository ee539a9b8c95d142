/*
 * Byte-size constants: Binary1K and KiB are both 1024, and MiB is 1,048,576.
 */
package com.evvovio.playavr.plugin.constant;

public class Numerics {

    public static final int Binary1K = 1024;
    public static final int KiB     = 1024;
    public static final int MiB     = 1024 * 1024;

}
