package com.fenvabex.download;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int app_icon_background = 0x7f080151;
    }

    public static final class string {

        private string() {
        }

        public static int msg_download_fail = 0x7f130222;
        public static int msg_download_not_repeat = 0x7f130223;
        public static int msg_download_start = 0x7f130224;
        public static int msg_download_verify_failed = 0x7f130225;
    }

    public static final class xml {

        private xml() {
        }

        public static int download_file_paths = 0x7f160005;
    }
}
