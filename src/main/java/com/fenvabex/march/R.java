package com.fenvabex.march;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int unity_static_splash = 2131231929;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131755008;
        public static int app_icon_round = 2131755009;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131951721;
        public static int default_web_client_id = 2131951820;
        public static int gcm_defaultSenderId = 2131951960;
        public static int google_api_key = 2131951971;
        public static int google_app_id = 2131951972;
        public static int google_crash_reporting_api_key = 2131951973;
        public static int google_storage_bucket = 2131951974;
        public static int project_id = 2131952292;

        private string() {
        }
    }

    public static final class style {
        public static int BaseUnityTheme = 2132017454;

        private style() {
        }
    }
}
