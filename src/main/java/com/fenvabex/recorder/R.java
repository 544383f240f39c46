package com.fenvabex.recorder;

public final class R {

    private R() {
    }

    public static final class string {
        public static int toast_permissions_text = 2131952350;
        public static int toast_recorder_fail_text = 2131952351;
        public static int toast_recorder_init_fail_text = 2131952352;
        public static int toast_recorder_success_text = 2131952353;
        public static int toast_save_gallery_fail_text = 2131952354;
        public static int toast_save_gallery_success_text = 2131952355;

        private string() {
        }
    }
}
