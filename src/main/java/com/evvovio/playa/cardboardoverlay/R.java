package com.evvovio.playa.cardboardoverlay;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int carb_splash_s = 0x7f07005f;
        public static final int ic_vrm_0 = 0x7f070081;
        public static final int ic_vrm_1 = 0x7f070082;
    }

    public static final class id {
        private id() {}
        public static final int imageViewBg = 0x7f0800c2;
        public static final int ButtonVRMode = 0x7f080003;
    }

    public static final class layout {
        private layout() {}
        public static final int activity_main = 0x7f0b001c;
        public static final int overlay = 0x7f0b005e;
    }
}
