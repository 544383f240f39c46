package com.fenvabex.sociallogin;

public final class R {
    private R() {}

    public static final class xml {
        public static int sociallogin_file_paths = 2132148237;
        private xml() {}
    }
}
