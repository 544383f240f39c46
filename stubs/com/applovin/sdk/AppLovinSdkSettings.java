/* Stand-in for AppLovin MAX's settings (see AppLovinSdk): the parameters the code sets are passed over. */
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private final AppLovinTermsAndPrivacyPolicyFlowSettings termsAndPrivacyPolicyFlowSettings = new AppLovinTermsAndPrivacyPolicyFlowSettings();

    public void setExtraParameter(String key, String value) {
    }

    public void setUserIdentifier(String userIdentifier) {
        android.util.Log.i(AppLovinSdk.TAG, "user id " + userIdentifier);
    }

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsAndPrivacyPolicyFlowSettings;
    }
}
