package com.personal.englishcoach;

public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f020000;
    }

    public static final class drawable {
        public static final int coach = 0x7f010000;
    }

    public static final class xml {
        public static final int secure = 0x7f030000;
    }
}
