/*
 * Static wrappers around the AppsFlyer SDK singleton that start tracking, log custom and purchase
 * events, validate in-app purchases and report mediated ad revenue. startAppsFlyer is the entry
 * point: it starts the SDK and builds a purchase connector that watches Google Play transactions,
 * with sandbox mode following whether the APK is a debug build. The other methods keep no state of
 * their own. Each builds a fresh parameter map and hands it to AppsFlyerLib.getInstance().
 */
package com.fenvabex.libraryappsflyer;

import android.content.Context;

import com.appsflyer.AFAdRevenueData;
import com.appsflyer.AppsFlyerAdNetworkEventType;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.MediationNetwork;
import com.appsflyer.api.PurchaseClient;
import com.appsflyer.api.Store;
import com.appsflyer.internal.models.InAppPurchaseValidationResult;
import com.fenvabex.utils.LogUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppsFlyerReport {
    public static void startAppsFlyer(final Context context) {

        AppsFlyerLib.getInstance().start(context);
        LogUtils.D("AppsFlyer start");
        // The connector logs subscriptions and in-app purchases automatically. Sandbox is on only
        // when AppsFlyerUtils.isApkInDebug reports a debug build, so a release build runs with
        // sandbox off.
        PurchaseClient.Builder purchaseBuilder = new PurchaseClient.Builder(context, Store.GOOGLE);
        purchaseBuilder.logSubscriptions(true);
        purchaseBuilder.autoLogInApps(true);
        purchaseBuilder.setSandbox(AppsFlyerUtils.isApkInDebug(context));
        purchaseBuilder.setInAppValidationResultListener(
                new PurchaseClient.InAppPurchaseValidationResultListener() {
                    @Override
                    public void onResponse(Map<String, ? extends InAppPurchaseValidationResult> result) {
                        // Validation results are only logged, and only in debug builds. A null map
                        // or a release build makes this listener do nothing.
                        if (result != null && AppsFlyerUtils.isApkInDebug(context)) {
                            result.forEach((productPurchaseToken, validationResult) -> {
                                // Each entry maps a purchase token to its validation outcome. A
                                // success logs the product purchase; a failure logs the failure
                                // data.
                                if (validationResult.getSuccess()) {
                                    LogUtils.D("[AppsFlyer PurchaseConnector]: Product with Purchase Token "+productPurchaseToken+" was validated successfully");
                                    LogUtils.D("AppsFlyer productPurchase"+validationResult.getProductPurchase());
                                } else {
                                    LogUtils.D("[AppsFlyer PurchaseConnector]: Subscription with Purchase Token "+productPurchaseToken+" wasn't validated successfully");
                                    LogUtils.D("AppsFlyer failureData"+validationResult.getFailureData());
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(String error, Throwable e) {
                        // Unlike onResponse, this logs in every build. The throwable may be null,
                        // so it is printed only when present.
                        LogUtils.D("[AppsFlyer PurchaseConnector]: Validation fail: " + error);
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }
                });

        PurchaseClient purchaseClient = purchaseBuilder.build();
        // The listener and options are all set on the builder before build(), so this client
        // starts observing with the full configuration.
        purchaseClient.startObservingTransactions();
    }

    /**
     * The event name and map are passed through unchanged; this wrapper adds no keys.
     */
    public static void logEvent(final Context context, String key, Map<String, Object> eventValue) {
        AppsFlyerLib.getInstance().logEvent(context, key, eventValue);
    }

    /**
     * Reports a purchase event.
     *
     * @param context
     * @param skuId
     * @param currency
     * @param price
     */
    public static void reportIap(final Context context, String skuId, String currency, String price) {
        // The price is stored as the string given, such as "0.99", and is not parsed into a number
        // before logging.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_currency", currency);
        eventValue.put("af_revenue", price);
        eventValue.put("af_content_id", skuId);

        AppsFlyerLib.getInstance().logEvent(context, "af_purchase", eventValue);
    }

    /**
     * The same price and currency go to the SDK both as direct arguments and inside the additional
     * map. af_validated is set to the literal "true" before the SDK call runs.
     */
    public static void validateAndLogInAppPurchase(final Context context, String publicKey, String contentId, String signature,
                                                   String purchaseData, String currency, String price, String contentType) {
        Map<String, String> additionalParameters = new HashMap<String, String>();
        additionalParameters.put("af_content_id", contentId);
        additionalParameters.put("af_currency", currency);
        additionalParameters.put("af_content_type", contentType);
        additionalParameters.put("af_revenue", price);
        additionalParameters.put("af_validated", "true");

        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(context, publicKey, signature, purchaseData, price, currency, additionalParameters);
    }

    /**
     * MAX revenue report
     *
     * @param maxAdUnit       the ad unit ID
     * @param adType          the ad format
     * @param adRevenue       the ad revenue in USD
     * @param adPlacement     the placement where the ad is displayed
     * @param mediatedNetwork the mediated network that served the ad
     */
    public static void reportMaxAdRevenue(final String maxAdUnit, final AppsFlyerAdNetworkEventType adType, final Double adRevenue,
                                          final String adPlacement, final String mediatedNetwork) {
        // Zero or negative revenue is logged and dropped, so a value of 0.0 never reaches
        // AppsFlyer. A null adRevenue throws NullPointerException on unboxing here.
        if (adRevenue <= 0) {
            LogUtils.D("revenue error:"+adRevenue);
            return;
        }
        // Revenue is always declared in USD with MAX as the mediation network. mediatedNetwork
        // names the network that served the ad.
        AFAdRevenueData extraData = new AFAdRevenueData(
                mediatedNetwork,
                MediationNetwork.APPLOVIN_MAX,
                "USD",
                adRevenue);
        Map<String, Object> additionalParam = new HashMap<>();
        additionalParam.put("country", Locale.getDefault().getCountry());
        additionalParam.put("ad_unit", maxAdUnit);
        // adType is sent as its toString() text.
        additionalParam.put("ad_type",adType.toString() );
        additionalParam.put("placement", adPlacement);

        AppsFlyerLib.getInstance().logAdRevenue(extraData, additionalParam);
    }

}
