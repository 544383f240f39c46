package com.fenvabex.recorder;

public final class R {
    private R() {
    }
    public static final class string {
        private string() {}

        public static int toast_recorder_fail_text = 2131886509;
        public static int toast_recorder_init_fail_text = 2131886510;
        public static int toast_permissions_text = 2131886508;
        public static int toast_recorder_success_text = 2131886511;

    }
}
