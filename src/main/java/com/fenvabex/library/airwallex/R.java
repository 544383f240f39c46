package com.fenvabex.library.airwallex;

public final class R {
    private R() {
    }

}
