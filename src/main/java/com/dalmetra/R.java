package com.dalmetra;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorPrimary = 2131034163;
        public static int ic_launcher_background = 2131034223;

        private color() {
        }
    }

    public static final class drawable {
        public static int launch_background = 2131165360;
        public static int notification_icon = 2131165427;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
        public static int ic_launcher_round_dev = 2131623939;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131886373;
        public static int NormalTheme = 2131886394;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {
        }
    }
}
