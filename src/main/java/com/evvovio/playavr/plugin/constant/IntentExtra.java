/*
 * String keys and values for intent extras. ACTION selects start, stop-all or restart, and the
 * other keys name the settings held by ManagerParamsData.
 */
package com.evvovio.playavr.plugin.constant;

public class IntentExtra {
    public static final String ACTION = "action";
    public static final String ACTION_START = "start";
    public static final String ACTION_STOP_ALL = "stopAll";
    public static final String ACTION_RESTART = "restart";
    public static final String DATABASE_PATH = "databasePath";
    public static final String DOWNLOAD_PATH = "downloadPath";
    public static final String DOWNLOAD_SLOTS = "downloadSlots";
    public static final String STREAM_READ_TIMEOUT = "streamReadTimeout";
    public static final String HTTP_CLIENT_TIMEOUT = "httpClientTimeout";

}
