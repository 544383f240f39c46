/*
 * Connects the AppLovin MAX ad SDK, in-app billing and GDPR consent to the native game side
 * through integer action codes. On activity creation it builds the BillingManager and then
 * initializes the MAX SDK, whose callback uses the user's geography to decide whether to cache
 * interstitial and rewarded ads at once or wait for consent. onReceiveCppMessage carries commands
 * from the game and onReceiveCppMessageAndReturn answers status queries with short strings. Banner
 * and MREC objects exist only after their start actions arrive, so every ad method checks its
 * object for null and until then does nothing or returns false.
 */
package com.fenvabex.googlemax;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.applovin.sdk.AppLovinCmpError;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.fenvabex.library.airwallex.AirBillingManager;
import com.fenvabex.libraryappsflyer.AppsFlyerReport;
import com.fenvabex.modules.IModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.BillingManager;
import com.fenvabex.utils.ConvertUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.ReportUtils;
import com.unity3d.player.UnityPlayer;

import wj.utils.WJUtils;

public class GoogleMaxModule implements IModule, BillingManager.IabJniCallbackInterface {
    /**
     * The _RETSTR codes are answered by onReceiveCppMessageAndReturn; most _VOID codes are handled
     * in onReceiveCppMessage, while 131 is sent to the game through WJUtils.sendMessageToCpp.
     */
    public static final int _ACTION_RETSTR_GDPR_CONSENT = 138;
    public static final int _ACTION_RETSTR_MAX_SDK_INITED = 7050;

    public static final int ACTION_RETURN_APP_CHARGE_STATUS = 13200;

    public static final int _ACTION_VOID_START_BANNER = 7010;
    public static final int _ACTION_VOID_START_FEEDLIST = 7004;
    public static final int _ACTION_VOID_SET_MAX_USERID = 7031;
    public static final int _ACTION_VOID_SET_GDPR_CONSENT = 132;
    public static final int _ACTION_VOID_CALLBACK_SHOW_GDPR_DIALOG = 131;
    public static final int _ACTION_VOID_SHOW_GDPR_DIALOG = 1310;
    public static final int _ACTION_VOID_UI_IMPACT_FEEDBACK = 133;
    public static final int _ACTION_VOID_CALLBACK_AD_REVENUE = 188;
    private static final int _ACTION_FIREBASE_ANALYTIC = 7110;
    private long rateExceptionActionTime = 0;

    /**
     * Set true in the SDK init callback and reported to the game through action 7050; it also
     * ensures AppsFlyer starts only on the first callback.
     */
    private boolean maxSdkInitialized = false;
    /**
     * Guards startCachingAds, which can be reached from the 45-second timer, the non-GDPR path and
     * the consent message, so the interstitial and rewarded objects are created once.
     */
    private boolean adsStarted = false;

    private static final String RemoteConfigInitKey = "rmtcfg_inited";

    private LBMaxBanner lbMaxBanner;
    private LBMaxMREC lbMaxMREC;
    private LBMaxInterstitial lbMaxInterstitial;
    private LBMaxRewardedVideo lbMaxRewardedVideo;

    /**
     * Static so getIabHelper can hand it out without a module instance; each onActivityCreate
     * replaces it.
     */
    private static BillingManager billingManager;

    private static String MAX_PRIVACY_POLICY = "https://www.game-studio-hk.example/privacy_policy.html";
    private static String GDPRConsentStatus = "00"; // 1-0 Need Consent, 1-1 No Need Consent, 0-0 Unknow Sdk Status.

    private Application application;
    private Activity mActivity;

    public GoogleMaxModule() {
        application = ModuleProvider.get().getApplication();
    }

    @Override
    public void onApplicationCreate() {
        // Billing is initialized with the inverse of the debug flag, so debug builds pass false.
        AirBillingManager.INSTANCE.init(application, !LBMaxUtil.isApkInDebug(application));
    }

    @Override
    public void onActivityCreate() {
        mActivity = ModuleProvider.get().getActivity();
        if (LBMaxUtil.isApkInDebug(application.getApplicationContext())) {
            // In debug builds the mediation debugger opens 5 seconds after activity creation.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    AppLovinSdk.getInstance(mActivity).showMediationDebugger();
                }
            }, 5 * 1000);
        }

        // Billing is set up before the SDK, and AirBillingManager gets its provider only after
        // both have started.
        initGoogleMaxIab();
        initGoogleMaxSdk();

        AirBillingManager.INSTANCE.setProvider();
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityDestroy() {

        // Tears down billing and each ad object that was created; objects that were never started
        // stay null and are skipped.
        if (billingManager != null) {
            billingManager.destroy();
        }

        if (lbMaxBanner != null) {
            lbMaxBanner.destroyBanner();
        }

        if (lbMaxMREC != null) {
            lbMaxMREC.destroyFeedListAd();
        }

        if (lbMaxRewardedVideo != null) {
            lbMaxRewardedVideo.destroyRewardedAd();
        }

        if (lbMaxInterstitial != null) {
            lbMaxInterstitial.destroyInterstitial();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.D("onActivityResult(" + requestCode + "," + resultCode + "," + data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onTerminate() {
    }

    protected boolean isInterstitialReady() {
        if (lbMaxInterstitial != null) {
            return lbMaxInterstitial.isInterstitialReady();
        }

        return false;
    }

    protected void showMonetizeInterstitial(int amount) {
        if (lbMaxInterstitial != null) {
            lbMaxInterstitial.showInterstitial();
        }
    }

    protected boolean isRewardedAdReady() {
        if (lbMaxRewardedVideo != null) {
            return lbMaxRewardedVideo.isRewardedAdReady();
        }

        return false;
    }

    /**
     * The placement is set on the rewarded object before showing, so the shown ad carries that
     * placement.
     */
    protected void showRewardedAd(String placementName) {
        if (lbMaxRewardedVideo != null) {
            lbMaxRewardedVideo.setPlacementId(placementName);
            lbMaxRewardedVideo.showRewardedAd();
        }
    }

    protected void showFeedListAd(String placementName) {
        if (lbMaxMREC != null) {
            lbMaxMREC.showFeedListAd(placementName);
        }
    }

    protected void hideFeedListAd() {
        if (lbMaxMREC != null) {
            lbMaxMREC.hideFeedListAd();
        }
    }

    protected void showBanner(String placementName) {
        if (lbMaxBanner != null) {
            lbMaxBanner.showBanner(placementName);
        }
    }

    protected void hideBanner() {
        if (lbMaxBanner != null) {
            lbMaxBanner.hideBanner();
        }
    }

    protected boolean bannerIsShown() {

        if (lbMaxBanner != null) {
            return lbMaxBanner.isBannerShown();
        }

        return false;
    }

    private boolean isBannerDisplayed() {

        if (lbMaxBanner != null) {
            return lbMaxBanner.isBannerDisplayed();
        }

        return false;
    }

    protected String getBannerSize() {

        if (lbMaxBanner != null) {
            return lbMaxBanner.getBannerSize();
        }

        // Fallback before any banner exists: a string of the form "{100,h}", where h is
        // ConvertUtils.dip2px(50).
        return "{100," + ConvertUtils.dip2px(50) + "}";
    }

    private void initGoogleMaxIab() {
        // Purchases use SDK validation and report results back through callIabCSharpFunc; debug
        // builds also allow entitlements to be consumed in testing.
        billingManager = new BillingManager(mActivity);

        if (LBMaxUtil.isApkInDebug(mActivity.getApplicationContext())) {
            enableConsumeEntitlementInTesting();
        }

        billingManager.setValidationType(BillingManager.ValidationType.SDKValidation);
        billingManager.setIabJniCallback(this);
    }

    public static BillingManager getIabHelper() {
        return billingManager;
    }

    /**
     * Enables consuming entitlements while testing; called only for debug builds.
     */
    public void enableConsumeEntitlementInTesting() {
        if (billingManager != null) {
            billingManager.enableConsumeEntitlementInTesting();
        }
    }

    // 1.Initialize the AppLovinSdk shared instance
    private void initGoogleMaxSdk() {
        LBMaxUtil.maxLogDebug("AppLovin Max Utils Start.");

        // The policy URI comes from LBMaxAdsId and is registered with the terms and privacy policy
        // flow before initialize runs, so those settings are in place when the SDK starts.
        MAX_PRIVACY_POLICY = LBMaxAdsId.MAX_PRIVACY_POLICY;
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration
                .builder(LBMaxAdsId.MAX_SDK_KEY, mActivity)
                .setMediationProvider( "max" ).build();
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(mActivity).getSettings();
        // Enables the SDK's black screen fixes.
        settings.setExtraParameter("enable_black_screen_fixes", "true");
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
        settings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(Uri.parse(MAX_PRIVACY_POLICY));
       
        // The callback records initialization and then branches on the consent geography the SDK
        // reports.
        AppLovinSdk.getInstance(mActivity).initialize(initConfig, appLovinSdkConfiguration -> {
            if (!maxSdkInitialized) {
                AppsFlyerReport.startAppsFlyer(mActivity);
            }
            
            maxSdkInitialized = true;

            if (appLovinSdkConfiguration.getConsentFlowUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR) {
                LogUtils.D("GDPR - Waiting for User Consent from EU User.");
                // For GDPR-region users the game is told after 10 seconds, via action 131, to show
                // its consent dialog, and the status becomes "10"; Handler() posts on the looper
                // of the thread running this callback.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        WJUtils.sendMessageToCpp(_ACTION_VOID_CALLBACK_SHOW_GDPR_DIALOG, 0, "");
                    }
                }, 10 * 1000);

                GDPRConsentStatus = "10";

                // If no consent answer has started caching within 45 seconds, ads are cached
                // anyway; adsStarted makes this a no-op when the consent message arrived first.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        /** User No Select this GDPR Dialog. Just Show Ads Anyway. */
                        startCachingAds();
                    }
                }, 45 * 1000);
            } else {
                LogUtils.D("GDPR - Non-EU User or Consent Already Set by EU User. Cache Ads On App Start.");
                // Non-GDPR users, and users whose consent is already set, cache ads at once and
                // get status "11".
                startCachingAds();

                GDPRConsentStatus = "11";
            }
        });
    }

    private void startMaxBanner() {
        // Creating the object starts the banner, and this runs only on action 7010 from the game.
        lbMaxBanner = new LBMaxBanner(mActivity, LBMaxAdsId.MAX_BANNER_ID);
    }

    private void startMaxMREC() {
        lbMaxMREC = new LBMaxMREC(mActivity, LBMaxAdsId.MAX_MREC_ID);
    }

    // Caching all ads start.
    private void startCachingAds() {
        // Check if adsStarted is true. Is yes, return; is no, execute.
        if (adsStarted) {
            return;
        }

        adsStarted = true;
        // Interstitial and rewarded ads are created only here; banner and MREC are started by
        // their own actions.
        lbMaxInterstitial = new LBMaxInterstitial(mActivity, LBMaxAdsId.MAX_INTERSTITIAL_ID);
        lbMaxRewardedVideo = new LBMaxRewardedVideo(mActivity, LBMaxAdsId.MAX_VIDEO_ID);
    }

    private void setRemoteConfigInt(String key, int value) {
        // Writes to the preference file named after the package plus ".v2.playerprefs"; commit
        // writes synchronously before returning.
        final SharedPreferences.Editor editor = mActivity.getSharedPreferences(mActivity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }
    private void setRemoteConfig(String key, String value) {
        final SharedPreferences.Editor editor = mActivity.getSharedPreferences(mActivity.getPackageName()+".v2.playerprefs", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public void onReceiveCppMessage(int action, String data) {
        switch (action) {

            case _ACTION_VOID_START_BANNER:
                startMaxBanner();
                break;

            case _ACTION_VOID_START_FEEDLIST:
                startMaxMREC();
                break;

            case _ACTION_VOID_SHOW_GDPR_DIALOG:
                showGDPRDialog();
                break;

            // These plain numbers are action codes with no named constants: 11 purchase, 12 and 13
            // banner show and hide, 31 interstitial, 51 rewarded, 35 banner removal, 128
            // subscription check, 139 and 140 MREC show and hide.
            case 11:
                requestIap(data);
                break;

            case 12:
                showBanner(data);
                break;

            case 13:
                hideBanner();
                break;

            case 31:
                showMonetizeInterstitial(getTriggerCompatible(data));
                break;

            case 51:
                showRewardedAd(data);
                break;

            case _ACTION_VOID_SET_MAX_USERID:
                setMaxUserID(data);
                break;

            case 35:
                if (lbMaxBanner != null) {
                    lbMaxBanner.removeBanner();
                }
                break;

            case 128:
                if (billingManager != null) {
                    billingManager.checkSubscriptionStatus(); // Query the subscription and bill.
                }

                break;

            case _ACTION_VOID_SET_GDPR_CONSENT:
                // Any value other than "1", including an empty string, is taken as no consent;
                // data must not be null here.
                if (data.equals("1")) {
                    LogUtils.D("GDPR - User Grant Ads Consent : YES.");
                    // This is the result of the GDPR consent status returned by the use of the application..
                    AppLovinPrivacySettings.setHasUserConsent(true, mActivity);
                } else {
                    LogUtils.D("GDPR - User Grant Ads Consent : NO.");
                    AppLovinPrivacySettings.setHasUserConsent(false, mActivity);
                }

                // Caching starts here if either the banner or the interstitial is still missing;
                // startCachingAds returns early once ads have started, so repeated consent
                // messages do not rebuild ads.
                if (lbMaxBanner == null || lbMaxInterstitial == null) {
                    LogUtils.D("GDPR - Start Caching Ads After User Consent Setting.");
                    startCachingAds();
                }

                break;

            case _ACTION_FIREBASE_ANALYTIC:
                 ReportUtils.reportGameEvent(mActivity, data);
                break;

            case 139:
                showFeedListAd(data);
                break;

            case 140:
                hideFeedListAd();
                break;

            default:
                break;
        }
    }

    public void requestIap(String iapProductID) {
        if (billingManager == null) {
            return;
        }

        billingManager.initiatePurchaseFlow(iapProductID);
    }

    /**
     * Maps the game's trigger string to an int: "1" gives 0, "2" gives 2, "3" gives 5, and null,
     * empty or anything else gives -1.
     */
    private int getTriggerCompatible(String data) {
        if (TextUtils.isEmpty(data)) {
            return -1;
        }

        switch (data) {
            case "1":
                return 0;
            case "2":
                return 2;
            case "3":
                return 5;
            default:
                return -1;
        }
    }

    @Override
    public String onReceiveCppMessageAndReturn(int action, String data) {
        switch (action) {
            // 36 and 57 report banner state as "Y" or "N"; 52 and 118 report rewarded and
            // interstitial readiness as "1" or "0"; 79 always returns "0"; 102 returns the banner
            // size string.
            case 36:
                if (bannerIsShown()) {
                    return ("Y");
                } else {
                    return ("N");
                }
            case 52:
                if (isRewardedAdReady()) {
                    return ("1");
                } else {
                    return ("0");
                }

            case 57:
                if (isBannerDisplayed()) {
                    return ("Y");
                } else {
                    return ("N");
                }

            case 79:
                return "0";

            case 102:
                return getBannerSize();

            case _ACTION_RETSTR_GDPR_CONSENT:
                // "00" until the SDK callback runs, then "10" or "11".
                return GDPRConsentStatus;

            case 118:
                if (isInterstitialReady()) {
                    return "1";
                } else {
                    return "0";
                }

            case _ACTION_RETSTR_MAX_SDK_INITED:
                if (maxSdkInitialized) {
                    return "1";
                } else {
                    return "0";
                }

        }

        // Do not match to action method.
        return null;
    }

    public void setMaxUserID(String uid) {
        // Null or empty ids are ignored, which keeps any identifier set earlier.
        if (uid != null && !uid.isEmpty()) {
            AppLovinSdk.getInstance(mActivity).getSettings().setUserIdentifier(uid);
        }
    }

    private void showGDPRDialog(){
        
        // On action 1310, shows the CMP consent flow again for an existing user; the result is
        // only logged and nothing is sent to the game.
        AppLovinSdk.getInstance(mActivity).getCmpService().showCmpForExistingUser(mActivity, new AppLovinCmpService.OnCompletedListener()
        {
        
            @Override
            public void onCompleted(final AppLovinCmpError error)
            {
                if (error == null)
                {
                    LogUtils.D("show Cmp for existing user successfully..");
                }
                else 
                {
                    LogUtils.E("show Cmp for existing user error; code:" + error.getCode() + ";message:" + error.getMessage());
                }
            }
        });
    }

    @Override
    public void callIabCSharpFunc(String params) {
        // Billing results reach Unity as a message to the object "__IAP_MANAGER__", method
        // "Iap_Native_Callback", with params passed unchanged.
        UnityPlayer.UnitySendMessage("__IAP_MANAGER__", "Iap_Native_Callback", params);
    }
}
