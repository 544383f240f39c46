/* Stand-in for AppLovin MAX's privacy settings (see AppLovinSdk): it logs the user's consent. */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean consent, Context context) {
        Log.i(AppLovinSdk.TAG, "user consent " + consent);
    }
}
