package ru.bratator.zfilm;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher=0x7f060057;
        public static int ic_notification=0x7f060058;
        public static int octo_film_icon=0x7f060066;
        public static int octo_tv_banner=0x7f060067;
        public static int tv_banner=0x7f060068;

        private drawable() {
        }
    }

    public static final class font {
        public static int heraclito_bold=0x7f070000;
        public static int heraclito_regular=0x7f070001;
        public static int heraclito_semibold=0x7f070002;
        public static int manrope=0x7f070003;
        public static int octo_heraclito=0x7f070004;
        public static int octo_manrope=0x7f070005;

        private font() {
        }
    }

    public static final class style {
        public static int AppTheme=0x7f0d0000;
        public static int BaseAppTheme=0x7f0d0001;
        public static int BasePlayerTheme=0x7f0d0002;
        public static int PlayerTheme=0x7f0d0023;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths=0x7f0f0000;
        public static int network_security=0x7f0f0001;

        private xml() {
        }
    }
}
