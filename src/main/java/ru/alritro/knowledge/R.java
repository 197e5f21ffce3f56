package ru.alritro.knowledge;

public final class R {
    private R() {}

    public static final class color {
        public static int alritro_purple = 2130837510;
        public static int white = 2130837511;

        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 2130968576;
        public static int ic_notification = 2130968583;

        private drawable() {}
    }

    public static final class id {
        public static int progress = 2131034167;
        public static int root = 2131034170;
        public static int webview = 2131034189;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131165184;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131230721;

        private string() {}
    }

    public static final class style {
        public static int Theme_Alritro = 2131296261;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131427328;
        public static int network_security_config = 2131427329;
        public static int update_file_paths = 2131427330;

        private xml() {}
    }
}
