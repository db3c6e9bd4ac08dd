package com.renlenex.signage;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
    }

    public static final class style {
        public static final int SignageTheme = 0x7f030000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f040000;
    }
}
