package com.evvovio.playavr.plugin;

public final class R {
    private R() { }

    public static final class color {
        public static final int black = 0x7f050021;
        public static final int playa = 0x7f0500c4;
        public static final int purple_200 = 0x7f0500cd;
        public static final int purple_500 = 0x7f0500ce;
        public static final int purple_700 = 0x7f0500cf;
        public static final int teal_200 = 0x7f0500de;
        public static final int teal_700 = 0x7f0500df;
        public static final int white = 0x7f0500e4;
        private color() { }
    }

    public static final class drawable {
        public static final int ic_playa = 0x7f070080;
        private drawable() { }
    }

    public static final class string {
        public static final int notification_cancel = 0x7f0f008d;
        public static final int notification_channel_description = 0x7f0f008e;
        public static final int notification_channel_name = 0x7f0f008f;
        public static final int notification_downloading_files = 0x7f0f0090;
        public static final int notification_title = 0x7f0f0091;
        private string() { }
    }

    public static final class style {
        public static final int Theme_NativeDownloadManager = 0x7f1001d3;
        private style() { }
    }
}
