package com.pelrofen.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050033;
    }

    public static final class drawable {
        public static int app_banner = 0x7f07004f;
        public static int ic_launcher_background = 0x7f070058;
        public static int ic_launcher_foreground = 0x7f070059;

        private drawable() {}
    }

    public static final class id {
        public static int progressBar = 0x7f08006e;
        public static int swipeRefresh = 0x7f08008f;
        public static int webView = 0x7f0800b1;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_PelroFen = 0x7f0e010a;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f100000;

        private xml() {}
    }
}
