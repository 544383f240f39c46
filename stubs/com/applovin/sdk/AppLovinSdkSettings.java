/* Stand-in for AppLovin MAX's settings (see AppLovinSdk): it keeps what it is given. */
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = new HashMap<>();
    private final AppLovinTermsAndPrivacyPolicyFlowSettings termsAndPrivacyPolicyFlowSettings = new AppLovinTermsAndPrivacyPolicyFlowSettings();

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setUserIdentifier(String userIdentifier) {
        android.util.Log.i(AppLovinSdk.TAG, "user id " + userIdentifier);
    }

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsAndPrivacyPolicyFlowSettings;
    }
}
