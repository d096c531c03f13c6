package com.velrolor;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int shortcut_system_driver = 2130837515;
        public static int shortcut_system_driver_long = 2130837516;
        public static int shortcut_pick_driver = 2130837513;
        public static int shortcut_pick_driver_long = 2130837514;
        public static int shortcut_watch_map = 2130837517;
        public static int shortcut_watch_map_long = 2130837518;
        public static int driver_system = 2130837512;
        public static int driver_install = 2130837510;
        public static int driver_close = 2130837507;
        public static int driver_not_a_package = 2130837511;
        public static int driver_error_title = 2130837509;
        public static int driver_error_intro = 2130837508;
        public static int build_channel = 2130837504;
        public static int build_title = 2130837506;
        public static int build_text = 2130837505;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2130771968;
    }

    public static final class xml {
        private xml() {}
        public static int shortcuts = 2130903041;
        public static int locales_config = 2130903040;
    }
}
