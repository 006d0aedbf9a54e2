package com.bellazo.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int avatar_bolt = 0x7f050000;
        public static int avatar_crown = 0x7f050001;
        public static int avatar_diamond = 0x7f050002;
        public static int avatar_fire = 0x7f050003;
        public static int avatar_flame = 0x7f050004;
        public static int avatar_ghost = 0x7f050005;
        public static int avatar_owl = 0x7f050006;
        public static int avatar_panda = 0x7f050007;
        public static int avatar_star = 0x7f050008;
        public static int avatar_ufo = 0x7f050009;
        public static int site_icon = 0x7f05001e;
        public static int ic_tile = 0x7f050010;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Bellazo = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0d0000;
    }
}
