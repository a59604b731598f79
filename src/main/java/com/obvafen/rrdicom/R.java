package com.obvafen.rrdicom;

public final class R {
    private R() {}

    public static final class color {
        public static int rr_bg = 0x7f010000;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;

        private mipmap() {}
    }

    public static final class style {
        public static int RRTheme = 0x7f030000;

        private style() {}
    }
}
