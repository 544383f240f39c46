package com.fenvabex.libgametest;

public final class R {
    private R() {
    }

    public static final class string {
        // string name: app_name
        public static int app_name = 2131951721;

        private string() {

        }
    }
}
