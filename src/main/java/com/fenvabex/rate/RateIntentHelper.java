/*
 * Builds ACTION_VIEW intents for this package's listing through store URI schemes; starting one
 * when no app handles the scheme throws ActivityNotFoundException.
 */
package com.fenvabex.rate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that open this app's listing in a store.
 */
final class RateIntentHelper {

    /**
     * Private so the class is used only through its static methods.
     */
    private RateIntentHelper() {
    }

    static Intent createIntentForGooglePlay(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    static Intent createIntentForAmazonAppStore(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + context.getPackageName()));
    }
}
