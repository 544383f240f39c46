/*
 * Bridges Google Play Billing to a game. It learns product IDs and their kinds (consumable,
 * entitlement or subscription) from a "|"/"#" string or a bundled plist, then loads their store
 * details. It runs purchase flows, and it consumes, acknowledges or just reports each purchase.
 * Results reach the game as "##@##"-joined strings whose first field is an IabCallbackAction code,
 * sent through a static IabJniCallbackInterface or, in None mode for purchases, through
 * WJUtils.sendMessageToCpp. Purchase, query, consume and acknowledge requests are wrapped in
 * Runnables and passed to executeServiceRequest, which runs them at once when connected or after a
 * new connection succeeds. Subscription purchase and expiry times and the owned entitlement list
 * persist in the "userdatas" SharedPreferences.
 */
package com.fenvabex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fenvabex.googlemax.LBMaxAdsId;
import com.fenvabex.library.airwallex.AirBillingManager;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wj.utils.WJUtils;

public class BillingManager implements PurchasesUpdatedListener, ProductDetailsResponseListener {
    /**
     * Placeholder that the constructor replaces with LBMaxAdsId.GOOGLE_IAB_SIGNATURE_BASE64. It is
     * static, so the last constructed instance sets it for all.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";
    private static final String LOG_TAG = "FENVABEX_GP_IAB";
    /**
     * Stays -1 until the first connection attempt finishes. It then holds that attempt's response
     * code whether setup succeeded or not, and is read through getBillingClientResponseCode.
     */
    private int mBillingClientResponseCode = -1;

    /**
     * Joins the fields of every string sent through mIabJniCallback; in each of them the first
     * field is an IabCallbackAction value.
     */
    private static final String IabJniParamSeparator = "##@##";
    /**
     * SharedPreferences keys in the "userdatas" file: owned entitlement IDs joined by "|||", plus
     * subscription purchase and expiry times as epoch milliseconds stored as strings.
     */
    private static final String OWNED_ENTITILEMENT_KEY = "OwnedEntitlement";
    private static final String SUBS_EXPIRY_TIME_KEY = "SubscriptionExpiryTime";
    private static final String SUBS_PURCHASE_TIME_KEY = "SubscriptionPurchaseTime";
    /**
     * Phases of mSkuDetailsSyncStatus. Only querySkuDetailsOnStart moves it forward: to
     * INAPP_FINISHED when it goes straight to subscriptions, to SUBS_FINISHED when there is
     * nothing to query. A failed details response resets it, and the constructor's connect
     * callback reads it to choose between loading details and querying purchases.
     */
    private static final int SKU_SYNC_NOT_STARTED = 0;
    private static final int SKU_SYNC_INAPP_FINISHED = 1;
    private static final int SKU_SYNC_SUBS_FINISHED = 2;

    /**
     * Serializable copies of mSkuDetailsList, rebuilt on each syncIabInfo() call and sent as JSON
     * in the SyncFinished message.
     */
    private List<SkuDetailsBean> mSkuList = new ArrayList<>();

    // The helper object
    private BillingClient mBillingClient;

    // Activity containing this object
    private Activity mActivity;

    // Is setup done?
    private boolean mIsServiceConnected;

    // Tokens we have sent to be consumed but not get the response yet
    private Set<String> mTokensToBeConsumed;

    /**
     * Sent in place of an entitlement list or product fields when nothing is owned or there is no
     * product to name.
     */
    private String NO_ENTITLEMENT = "NoEntitlement";

    /**
     * Holds one of the SKU_SYNC_* values and starts at SKU_SYNC_NOT_STARTED.
     */
    private int mSkuDetailsSyncStatus = 0;
    /**
     * Product IDs sorted by kind; syncIabInfo(String) and readLocalIabInfo append to them and
     * nothing here clears them. Purchase handling branches on membership: an ID in none of the
     * lists is treated as a subscription by handlePurchase but skipped by
     * onQueryPurchasesFinished.
     */
    private ArrayList<String> mOriginalConsumableSkuList = new ArrayList<String>();
    private ArrayList<String> mOriginalEntitlementSkuList = new ArrayList<String>();
    private ArrayList<String> mOriginalSubsSkuList = new ArrayList<String>();

    /**
     * Purchased items from the last resume query. onQueryResumePurchasesFinished refills it, and
     * the consume listener removes the consumed purchase.
     */
    private HashSet<Purchase> mOwnedPurchases = new HashSet<>();

    /**
     * Store details keyed by product ID, one map per product type. Successful details responses
     * fill them and a failed one clears both. getProductDetails reads them, so starting a purchase
     * and computing a subscription expiry both need the matching entry.
     */
    private HashMap<String, ProductDetails> mInAppSkuDetailsMap = new HashMap<>();
    private HashMap<String, ProductDetails> mSubsSkuDetailsMap = new HashMap<>();

    /**
     * Numeric codes sent as the first field of each callback message, so the receiver can tell
     * message kinds apart.
     */
    public enum IabCallbackAction
    {
        SyncFinished(12100),
        PurchaseFinished(12110),
        SubscriptionStatusChecked(12200),
        ConsumePurchase(13000),
        UserRegion(13100);

        private int value;
        private IabCallbackAction(int value)
        {
            this.value = value;
        }
    }

    /**
     * Outcome codes sent as the second field of PurchaseFinished and ConsumePurchase messages.
     */
    public enum IabResult
    {
        Success(0),
        RepeatedPurchase(1),
        UserCancelled(100),
        InvalidReceipt(200),
        InvalidSku(300),
        Other(400);

        private int value;

        private IabResult(int value)
        {
            this.value = value;
        }
    }

    /**
     * Chooses the reporting path. SDKValidation sends full purchase data to mIabJniCallback and
     * leaves consumption to the game's finishTransaction call. None reports through
     * WJUtils.sendMessageToCpp and consumes or acknowledges at once.
     */
    public enum ValidationType
    {
        None,
        SDKValidation
    }
    /**
     * Set true by onQueryPurchasesFinished after the first query that was not asked to consume.
     */
    private boolean mQueryOnStartUpFinished = false;
    /**
     * Entitlement IDs seen in purchase queries. Entries are only ever added, and they reach the
     * game only through the next syncIabInfo() call.
     */
    private HashSet<String> mOwnedEntitlements = new HashSet<>();
    /**
     * Product of the latest purchase flow or finishTransaction call. It names the product in
     * failure messages and selects which consumable onQueryPurchasesFinished acts on.
     */
    private String mCurrentPurchaseSkuId = null;
    /**
     * Copy of the last queryPurchases argument; onQueryPurchasesFinished acts on consumables only
     * while this is true.
     */
    private boolean mConsumeWhenQueryFinished = false;
    private ValidationType validationType = ValidationType.SDKValidation;
    /**
     * When set, owned entitlements found by a purchase query are consumed instead of acknowledged,
     * so they can be bought again.
     */
    private boolean mConsumeEntitlementInTesting = false;

    /**
     * Details from every successful response, INAPP and SUBS together, with at most one entry per
     * product ID; syncIabInfo() builds its beans from this list.
     */
    private List<ProductDetails> mSkuDetailsList = new ArrayList<>();

    public void setValidationType(ValidationType validationType)
    {
        // Read when each result arrives, so a purchase already in flight is reported under
        // whichever mode is set at that moment.
        this.validationType = validationType;
    }

    public void enableConsumeEntitlementInTesting()
    {
        // Nothing in this class turns this off again.
        this.mConsumeEntitlementInTesting = true;
    }


    public void setIabJniCallback(IabJniCallbackInterface callback)
    {
        // Stored in a static field, so the callback set through any instance is used by every
        // instance.
        mIabJniCallback = callback;
    }

    public void checkSubscriptionStatus()
    {
        // Sends the stored expiry time, or "0" if none was ever written, e.g. "12200##@##0".
        // onQueryPurchasesFinished writes "-1" when a query finds no subscription.
        if (this.validationType == ValidationType.SDKValidation)
        {
            if (mIabJniCallback != null)
            {
                String subsExpiryTime = readSharedPreferences(SUBS_EXPIRY_TIME_KEY, "0");
                String callback = IabCallbackAction.SubscriptionStatusChecked.value + IabJniParamSeparator + subsExpiryTime;
                mIabJniCallback.callIabCSharpFunc(callback);
            }
        }
        else if (this.validationType == ValidationType.None)
        {
            // None mode passes the same stored value to native code instead of the callback.
            String subsExpiryTimeMS = readSharedPreferences(SUBS_EXPIRY_TIME_KEY, "0");
            WJUtils.sendMessageToCpp(127, 0, subsExpiryTimeMS);

        }
    }

    public String getOwnedEntitlements()
    {
        // Returns the "|||"-joined IDs last saved by syncIabInfo(), or an empty string if none
        // were ever saved. syncIabInfo() saves only a non-empty set, so an older value remains
        // when nothing is owned later.
        String entitlements = readSharedPreferences(OWNED_ENTITILEMENT_KEY, "");
        return  entitlements;
    }

    public void checkUserRegion() {
        // Each path ends in sendCountryCodeToUnity. The code is empty when the client is gone or
        // the config request fails, so a set callback always gets a UserRegion answer.
        if (mBillingClient != null){
            GetBillingConfigParams billingConfigParams =
                    GetBillingConfigParams.newBuilder()
                            .build();
            mBillingClient.getBillingConfigAsync(billingConfigParams, (billingResult, billingConfig) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null){
                    String countryCode = billingConfig.getCountryCode();
                    Log.d(LOG_TAG, "User Country Code : " + countryCode);
                    sendCountryCodeToUnity(countryCode);
                }else {
                    sendCountryCodeToUnity("");
                }
            });
        }else {
            sendCountryCodeToUnity("");
        }
    }

    private void sendCountryCodeToUnity(String countryCode){
        if (mIabJniCallback != null){
            StringBuilder builder = new StringBuilder();
            // Builds, e.g., "13100##@##US", or "13100##@##" for an empty code; nothing is sent
            // when no callback is set.
            builder.append(IabCallbackAction.UserRegion.value)
                    .append(IabJniParamSeparator)
                    .append(countryCode);
            mIabJniCallback.callIabCSharpFunc(builder.toString());
            Log.d(LOG_TAG,"CountryCode Entitlements : "+ builder);
        }
    }

    public void resumePurchase() {
        // Runs the INAPP and SUBS purchase queries and reports every purchased item as one 12200
        // message through onQueryResumePurchasesFinished.
        queryResumePurchases();
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        LogUtils.D("onProductDetailsResponse code :" + billingResult.getResponseCode());
        final List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
        // A failed answer, or one without a list, discards the cached details of both types and
        // resets the phase, so purchases of any product are refused until details load again.
        // mSkuDetailsList is kept.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList == null) {
            Log.d(LOG_TAG, "QUERY Product Detail Failed. "
                    + "Status Code : " + billingResult.getResponseCode()
                    + ". Message : " + (billingResult.getDebugMessage())
                    + ". Phase : " + mSkuDetailsSyncStatus
            );
            mInAppSkuDetailsMap.clear();
            mSubsSkuDetailsMap.clear();
            mSkuDetailsSyncStatus = SKU_SYNC_NOT_STARTED;
        } else {
            // Each answer holds one product type: the other kind's details stay.
            for (ProductDetails details : productDetailsList) {
                // Drops older entries with the same ID first, so a repeated query replaces them.
                // Example: list [A, B, S] plus a new INAPP answer [A] gives [B, S, A].
                mSkuDetailsList.removeIf(old -> old.getProductId().equals(details.getProductId()));
            }
            mSkuDetailsList.addAll(productDetailsList);
            Log.d(LOG_TAG,"productDetailsList: "+mSkuDetailsList.size());
            // Sends SyncFinished before the maps below are updated. The message is built from
            // mSkuDetailsList, so it already includes this answer. When both types are queried,
            // the game receives one SyncFinished per answer.
            syncIabInfo();

            for (ProductDetails skuDetails : productDetailsList) {
                // Any type other than INAPP goes into the subscription map.
                if (TextUtils.equals(skuDetails.getProductType(), BillingClient.ProductType.INAPP)) {
                    mInAppSkuDetailsMap.put(skuDetails.getProductId(), skuDetails);
                } else {
                    mSubsSkuDetailsMap.put(skuDetails.getProductId(), skuDetails);
                }
            }
        }
    }

    public BillingManager(Activity activity) {
            Log.d(LOG_TAG, "Creating Billing client.");
            mActivity = activity;
            // Uses the application context and routes purchase updates to onPurchasesUpdated.
            // Pending purchases are enabled for one-time products; handlePurchase skips any
            // purchase that is not yet PURCHASED.
            mBillingClient = BillingClient.newBuilder(activity.getApplication())
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .setListener(this).build();

        BASE_64_ENCODED_PUBLIC_KEY = LBMaxAdsId.GOOGLE_IAB_SIGNATURE_BASE64;
        Log.d(LOG_TAG, "Starting setup.");
        // Setup finishes asynchronously, so the runnable sees the ID lists and phase as they are
        // when setup succeeds, including any readLocalIabInfo or syncIabInfo(String) calls made in
        // between. On a failed setup the runnable is dropped.
        if (!mBillingClient.isReady()) {

            Log.d(LOG_TAG, "BillingService Start Connection on Start Up");
            startServiceConnection(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "BillingService Setup successful. ");
                    // Before any details sync, load details (or, with no IDs at all, query
                    // purchases); otherwise only refresh purchases without consuming.
                    if (mSkuDetailsSyncStatus == SKU_SYNC_NOT_STARTED) {
                        querySkuDetailsOnStart();
                    } else {
                        queryPurchases(false);
                    }
                }
            });
        }
    }

    /**
     * Flat record of one product's title, ID, type, description and price, built in syncIabInfo()
     * and handed to JacksonUtils.beanAsString.
     */
    private class SkuDetailsBean
    {
        private String productName;
        private String productID;
        private String productDescription;
        /**
         * Price in currency units derived from the micro-unit amount, e.g. 1990000 micros becomes
         * 1.99.
         */
        private float productPriceNumber;
        /**
         * Store-formatted price string, or empty when no offer or pricing phase was found.
         */
        private String productPrice;
        private String type;
        private String productCurrencyCode;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public String getProductID() {
            return productID;
        }

        public void setProductID(String productID) {
            this.productID = productID;
        }

        public String getProductDescription() {
            return productDescription;
        }

        public void setProductDescription(String productDescription) {
            this.productDescription = productDescription;
        }

        public float getProductPriceNumber() {
            return productPriceNumber;
        }

        public void setProductPriceNumber(float productPriceNumber) {
            this.productPriceNumber = productPriceNumber;
        }

        public String getProductPrice() {
            return productPrice;
        }

        public void setProductPrice(String productPrice) {
            this.productPrice = productPrice;
        }

        public String getProductCurrencyCode() {
            return productCurrencyCode;
        }

        public void setProductCurrencyCode(String productCurrencyCode) {
            this.productCurrencyCode = productCurrencyCode;
        }
    }

    public void syncIabInfo(String productInfo) {
        // Parses "id#type|id#type". For example, "coin#100|vip#200|month#300" makes coin
        // consumable, vip an entitlement and month a subscription. Entries with fewer than two "#"
        // fields are skipped, and a non-numeric type throws NumberFormatException.
        ArrayList<String> inappSkuIDs = new ArrayList<String>();

        String[] productArray = productInfo.split("\\|");
        for (String perProduct : productArray) {
            String[] perProductInfo = perProduct.split("#");
            if (perProductInfo.length >= 2) {
                String perProductID = perProductInfo[0];
                // Every parsed ID, subscriptions included, joins the INAPP details query.
                inappSkuIDs.add(perProductID);
                int productType = Integer.parseInt(perProductInfo[1]);
                // Codes here are 100 and 200, while readLocalIabInfo uses 1 and 2 for the same
                // kinds; any other number means subscription.
                switch (productType) {
                    case 100:
                        mOriginalConsumableSkuList.add(perProductID);
                        break;
                    case 200:
                        mOriginalEntitlementSkuList.add(perProductID);
                        break;
                    default:
                        mOriginalSubsSkuList.add(perProductID);
                        break;
                }
            }
        }
        // Both queries go through executeServiceRequest and are answered in
        // onProductDetailsResponse. The SUBS query is sent only when some subscription ID is
        // known, counting IDs from earlier calls, since the lists are never cleared.
        queryProductDetailsAsync(BillingClient.ProductType.INAPP, inappSkuIDs, this);
        if (!mOriginalSubsSkuList.isEmpty()) {
            queryProductDetailsAsync(BillingClient.ProductType.SUBS, mOriginalSubsSkuList, this);
        }
    }

    public void querySkuDetailsOnStart() {
        // Consumable and entitlement IDs share one INAPP query.
        List<String> inappSkuIDs = new ArrayList<>();
        inappSkuIDs.addAll(mOriginalConsumableSkuList);
        inappSkuIDs.addAll(mOriginalEntitlementSkuList);
        // When in-app IDs exist, only the INAPP query is sent from here; subscription details are
        // not requested in that case.
        if (inappSkuIDs.size() > 0) {
            Log.d(LOG_TAG, "Query InApp IAB Item. Count : " + inappSkuIDs.size());
            queryProductDetailsAsync(BillingClient.ProductType.INAPP, inappSkuIDs, this);
        } else if (mOriginalSubsSkuList.size() > 0) {
            mSkuDetailsSyncStatus = SKU_SYNC_INAPP_FINISHED;
            Log.d(LOG_TAG, "Query Subscription Item. Count : " + mOriginalSubsSkuList.size());
            queryProductDetailsAsync(BillingClient.ProductType.SUBS, mOriginalSubsSkuList, this);
        } else {
            Log.w(LOG_TAG, "No IAB Item in productInfo.plist. Please Check the File");
            // With no IDs at all, marks the sync finished and goes straight to a non-consuming
            // purchase query.
            mSkuDetailsSyncStatus = SKU_SYNC_SUBS_FINISHED;
            writeCacheIabFile();
            queryPurchases(false);
         }
    }

    public boolean writeCacheIabFile()
    {
        // Always returns false without writing anything.
        return false;
    }

    public void readLocalIabInfo() {
        try
        {
            // Expects a plist whose root is an array of dicts, each with a productID string and an
            // optional productType.
            InputStream fis = mActivity.getAssets().open("store/productInfo.plist");
            PListXMLParser parser = new PListXMLParser();
            PListXMLHandler handler = new PListXMLHandler();
            parser.setHandler(handler);
            parser.parse(fis);

           final Array dictArray = (Array) handler.getPlist().getRootElement();
           // The default type "2" makes a dict without productType an entitlement.
           com.longevitysoft.android.xml.plist.domain.String defaultProductType = new com.longevitysoft.android.xml.plist.domain.String();
            defaultProductType.setValue("2");
            for (PListObject obj : dictArray)
            {
                final Dict dict = (Dict) obj;
                String productID = dict.getConfiguration("productID").getValue();
                // 1 means consumable, 2 entitlement, any other number subscription. A non-numeric
                // type throws NumberFormatException, and a root that is not an Array or an element
                // that is not a Dict throws ClassCastException. Neither is caught below, and IDs
                // already added stay in the lists.
                int productType = Integer.parseInt(dict.getConfigurationWithDefault("productType", defaultProductType).getValue());
                switch (productType)
                {
                    case 1:
                        mOriginalConsumableSkuList.add(productID);
                        break;
                    case 2:
                        mOriginalEntitlementSkuList.add(productID);
                        break;
                    default:
                        mOriginalSubsSkuList.add(productID);
                        break;
                }
                Log.d(LOG_TAG,"Read Local Iab Info - Iab ID : " + productID + ", Iab Type - " + productType);
            }
        }
        catch (IOException e)
        {
            // Only these two exception types are handled; they are logged and the lists keep
            // whatever was added before the failure.
            e.printStackTrace();
            Log.d(LOG_TAG, "Read Local Iab Info Error - IOException.");
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            Log.d(LOG_TAG, "Read Local Iab Info Error - IllegalStateException.");
        }
    }

    // Callback for when a purchase is finished
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Receives the results of launchBillingFlow. OK with purchases hands each one to
        // handlePurchase; OK with a null or empty list does nothing.
        Log.d(LOG_TAG, "Purchase Result - Code : " + result.getResponseCode() + ", Message : " + result.getDebugMessage());
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases == null || purchases.isEmpty()) {
                Log.v(LOG_TAG, "onPurchasesUpdated purchases is null or empty.");
                return;
            }
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already-owned consumable is matched on mCurrentPurchaseSkuId and then reported or
            // consumed by a consuming purchase query. Any other already-owned product is shown as
            // a success and reported as RepeatedPurchase, or in None mode as a purchase with no
            // token.
            if (mOriginalConsumableSkuList.contains(mCurrentPurchaseSkuId)) {
                queryPurchases(true);//try Ask whether is already owned?
            } else {
                String alertTitle = mActivity.getString(com.fenvabex.utils.max.R.string.purchase_success_title);
                String alertMessage = mActivity.getString(com.fenvabex.utils.max.R.string.purchase_owned_msg);
                alert(mActivity, alertTitle, alertMessage);
                if (this.validationType == ValidationType.SDKValidation) {
                    sendPurchaseResultWithSDKValidation(null, IabResult.RepeatedPurchase, result.getResponseCode());
                } else if (this.validationType == ValidationType.None) {
                    onSuccessfulPurchaseWithoutValidation(mCurrentPurchaseSkuId, "");
                }
            }
        } else {
            // Every other code, a user cancel included, shows the failure dialog before reporting.
            String alertTitle = mActivity.getString(com.fenvabex.utils.max.R.string.purchase_fail_title);
            String alertMessage = mActivity.getString(com.fenvabex.utils.max.R.string.purchase_fail_msg);
            alert(mActivity, alertTitle, alertMessage);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                if (this.validationType == ValidationType.SDKValidation) {
                    sendPurchaseResultWithSDKValidation(null, IabResult.UserCancelled, result.getResponseCode());
                } else if (this.validationType == ValidationType.None) {
                    // None mode sends "1" for a cancel and "2" for any other failure.
                    WJUtils.sendMessageToCpp(129, 0, "1");
                }
            } else {
                if (this.validationType == ValidationType.SDKValidation) {
                    sendPurchaseResultWithSDKValidation(null, IabResult.Other, result.getResponseCode());
                } else if (this.validationType == ValidationType.None) {
                    WJUtils.sendMessageToCpp(129, 0, "2");
                }
            }
        }
    }

    public void purchaseItem(String productId) {
        initiatePurchaseFlow(productId);
    }

    public void purchaseItem(String productId, String accountIdentifiers) {
        // Hands the purchase to AirBillingManager instead of the Play billing client; nothing in
        // this class tracks its outcome.
        AirBillingManager.INSTANCE.startPay(this.mActivity, productId, accountIdentifiers);
    }

    public void initiatePurchaseFlow(final String sku) {
        // IDs not in the subscription list, unknown ones included, are looked up as INAPP.
        String iabType = (mOriginalSubsSkuList.contains(sku)) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        initiatePurchaseFlow(sku, iabType);
    }

    public void initiatePurchaseFlow(final String sku, String itemType) {
        initiatePurchaseFlow(sku, null, itemType);
    }

    public void initiatePurchaseFlow(final String sku, final String oldSku, final String itemType) {
        ProductDetails productDetails = getProductDetails(sku, itemType);
        // Details must already be cached. Otherwise the call only logs and returns, and no result
        // is sent to the game.
        if (productDetails == null) {
            Log.e(LOG_TAG, "Unknown Product " + sku + " For Purchase.");
            return;
        }
        // Stored before launching, so onPurchasesUpdated and failure messages can name the
        // product.
        mCurrentPurchaseSkuId = sku;
        final ProductDetails targetProductDetails = productDetails;
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
               // oldSku only affects this log line.
               Log.d(LOG_TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSku != null));

                BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(targetProductDetails);

                // Subscriptions use the first offer's token; if there are no offers, the params
                // are built without one.
                if (itemType.equals(BillingClient.ProductType.SUBS)) {
                    List<ProductDetails.SubscriptionOfferDetails> offerDetails = targetProductDetails.getSubscriptionOfferDetails();
                    if (offerDetails != null && !offerDetails.isEmpty()) {
                        builder.setOfferToken(offerDetails.get(0).getOfferToken());
                    }
                }

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Arrays.asList(
                                builder.build()
                        ))
                        .build();

                // The outcome arrives later in onPurchasesUpdated.
                mBillingClient.launchBillingFlow(mActivity, billingFlowParams);

            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    public ProductDetails getProductDetails(String target, String productType) {
        // Returns null when the given type does not match the map holding the ID, or when details
        // for the ID were never loaded.
        if (productType.equals(BillingClient.ProductType.INAPP) && mInAppSkuDetailsMap.containsKey(target)) {
            return mInAppSkuDetailsMap.get(target);
        }
        if (productType.equals(BillingClient.ProductType.SUBS) && mSubsSkuDetailsMap.containsKey(target)) {
            return mSubsSkuDetailsMap.get(target);
        }
        return null;
    }

    public Context getContext() {
        return mActivity;
    }

    // We're being destroyed. It's important to dispose of the helper here!
    public void destroy() {
        Log.d(LOG_TAG, "Destroying the manager.");
        // The client is ended and cleared only when ready; otherwise it is kept as is.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public void queryProductDetailsAsync(final String itemType, final List<String> skuList, final ProductDetailsResponseListener listener) {
        Runnable queryProductDetailsAsyncTask = new Runnable() {
            @Override
            public void run() {
                // One product entry per ID, all with the same type, so each answer carries a
                // single type.
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

                for (String sku : skuList) {
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(sku)
                                    .setProductType(itemType)
                                    .build()
                    );
                }

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();


                // The listener gets the answer; every caller in this class passes this, routing
                // answers to onProductDetailsResponse.
                mBillingClient.queryProductDetailsAsync(params, listener);
            }
        };
        executeServiceRequest(queryProductDetailsAsyncTask);
    }

    public int getBillingClientResponseCode() {
        // -1 means no connection attempt has finished yet.
        return mBillingClientResponseCode;
    }
    /**
     * Last purchase passed to handlePurchase or consumeAsync. The consume listener reports this
     * object rather than one looked up by the returned token, so with two consumes in flight both
     * answers describe the later purchase.
     */
    private Purchase mPurchase;

    // Handle a result from in-app billing
    private void handlePurchase(final Purchase purchase) {
        Log.d(LOG_TAG, "Got a verified purchase: " + purchase);
        // Takes the last product ID, so a multi-product purchase is classed by that one.
        String productId = "";
        for (String id : purchase.getProducts()) {
            productId = id;
        }

        mPurchase = purchase;
        // Only PURCHASED purchases are handled; pending ones are left alone here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (mOriginalConsumableSkuList.contains(productId)) {
                handleConsumablePurchase(purchase, productId);
            } else if (mOriginalEntitlementSkuList.contains(productId)) {
                handleEntitlementPurchase(purchase, productId);
            } else {
                // IDs in neither list, unknown ones included, are handled as subscriptions.
                handleSubscriptionPurchase(purchase, productId);
            }
        }
    }

    private void handleConsumablePurchase(Purchase purchase, String productId) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Item is a Consumable product
            if (this.validationType == ValidationType.SDKValidation) {
                // In SDK mode the consumable is only reported. Consumption waits for
                // finishTransaction, which runs queryPurchases(true) and consumes the matching
                // purchase.
                sendPurchaseResultWithSDKValidation(purchase, IabResult.Success, 0);
            } else if (this.validationType == ValidationType.None) {
                // None mode reports first, then consumes at once.
                onSuccessfulPurchaseWithoutValidation(productId, purchase.getPurchaseToken());
                consumeAsync(purchase);
            }
        }
    }

    // After is verified, we must grant entitlement to the user, so it can be used in the future
    private void handleEntitlementPurchase(Purchase purchase, String productId) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Item is an Entitlement product
            if (this.validationType == ValidationType.SDKValidation) {
                // SDK mode only reports; acknowledgement happens in a later
                // onQueryPurchasesFinished pass.
                sendPurchaseResultWithSDKValidation(purchase, IabResult.Success, 0);
            } else if (this.validationType == ValidationType.None) {
                onSuccessfulPurchaseWithoutValidation(productId, purchase.getPurchaseToken());
                if (!purchase.isAcknowledged()) {
                    acknowledgeAsync(purchase);
                }
            }
        }
    }

    private void handleSubscriptionPurchase(Purchase purchase, String productId) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Item is a Subscription
            calcSubscriptionExpiryTime(purchase, productId);
            // The expiry is stored before reporting, so a checkSubscriptionStatus call made after
            // the report reads the new value.
            if (this.validationType == ValidationType.SDKValidation) {
                sendPurchaseResultWithSDKValidation(purchase, IabResult.Success, 0);
            } else if (this.validationType == ValidationType.None) {
                onSuccessfulPurchaseWithoutValidation(productId, purchase.getPurchaseToken());
            }
            // Acknowledged in both modes, unlike entitlements, which SDK mode leaves to a purchase
            // query.
            if (!purchase.isAcknowledged()) {
                acknowledgeAsync(purchase);
            }
        }
    }

    public void calcSubscriptionExpiryTime(Purchase purchase, String productId) {
        // Needs the subscription's cached details; without them nothing is stored.
        ProductDetails productDetails = getProductDetails(productId, BillingClient.ProductType.SUBS);
        if (productDetails == null) {
            Log.w(LOG_TAG, "No details of subscription " + productId + " for its expiry time.");
            return;
        }
        // Uses the billing period of the first pricing phase of the first offer.
        String billingPeriod = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases()
                .getPricingPhaseList().get(0).getBillingPeriod();
        long purchaseTime = purchase.getPurchaseTime();
        writeSharedPreferences(SUBS_PURCHASE_TIME_KEY, String.valueOf(purchaseTime));
        // Expiry is the purchase time in milliseconds plus the period in seconds times 1000.
        // Example: a purchase at 1000000 ms with P1M (2678400 s) stores 2679400000. An unknown
        // period adds 0, so the expiry equals the purchase time.
        writeSharedPreferences(SUBS_EXPIRY_TIME_KEY, String.valueOf(purchaseTime + parseISO8601TimePeriod(billingPeriod) * 1000));
    }

    /**
     * Set by finishTransaction and cleared when onQueryPurchasesFinished reaches the matching
     * consumable; there it decides between consuming and reporting.
     */
    private boolean isGameTransaction = false;

    public void finishTransaction(String productId, boolean isTestEnv) {
        // Transaction Finish Call By Game Code, so the purchase result will not send immediately
        isGameTransaction = true;

        for (SkuDetailsBean skuDetail : mSkuList) {
            if (TextUtils.equals(productId, skuDetail.productID)) {

                break;
            }
        }
        // This ID picks which owned consumable the consuming query acts on. After the consume, the
        // game gets a ConsumePurchase message from the consume listener.
        mCurrentPurchaseSkuId = productId;
        Log.d(LOG_TAG, "Finish Transaction Call From Unity.");
        queryPurchases(true);
    }

    private static IabJniCallbackInterface mIabJniCallback;

    public void sendPurchaseResultWithSDKValidation(Purchase purchase, IabResult iapResult, int resultCode) {
        // A success needs a purchase to describe, so a null purchase sends nothing; nothing is
        // sent either when no callback is set.
        if (iapResult == IabResult.Success && purchase == null) {
            Log.w(LOG_TAG, "Iab Result is Successful but Purchase is null");
            return;
        }
        if (mIabJniCallback == null) {
            Log.w(LOG_TAG, "Unity Callback is not set.");
            return;
        }
        if (iapResult == IabResult.Success) {
            String productId = "";
            for (String id : purchase.getProducts()) {
                productId = id;
            }
            StringBuilder builder = new StringBuilder();
            // Success layout, joined by "##@##": 12110, 0, product ID, NoEntitlement, purchase
            // JSON, signature, token, order ID.
            builder.append(IabCallbackAction.PurchaseFinished.value)
                    .append(IabJniParamSeparator)
                    .append(IabResult.Success.value)
                    .append(IabJniParamSeparator)
                    .append(productId)
                    .append(IabJniParamSeparator)
                    .append(NO_ENTITLEMENT)
                    .append(IabJniParamSeparator)
                    .append(purchase.getOriginalJson())
                    .append(IabJniParamSeparator)
                    .append(purchase.getSignature())
                    .append(IabJniParamSeparator)
                    .append(purchase.getPurchaseToken())
                    .append(IabJniParamSeparator)
                    .append(purchase.getOrderId());
            mIabJniCallback.callIabCSharpFunc(builder.toString());
            LogUtils.D(builder.toString());
        } else {
            // Failure layout: 12110, result code, mCurrentPurchaseSkuId, response text. Example:
            // cancelling coin sends "12110##@##100##@##coin##@##user_canceled".
            int code = IabCallbackAction.PurchaseFinished.value;
            int ret = iapResult.value;
            String productID = mCurrentPurchaseSkuId;
            String msg = getIapResponseMessage(resultCode);
            String callBackInfo = code + IabJniParamSeparator + ret + IabJniParamSeparator + productID + IabJniParamSeparator + msg;
            mIabJniCallback.callIabCSharpFunc(callBackInfo);
        }
    }

    private String getIapResponseMessage(int responseCode) {
        // Maps the Billing library's BillingResponseCode numbers to short names; any other code, 0
        // included, gives "unknown".
        switch (responseCode) {
            case -3:
                return "service_timeout";
            case -2:
                return "feature_not_supported";
            case -1:
                return "service_disconnected";
            case 1:
                return "user_canceled";
            case 2:
                return "service_unavailable";
            case 3:
                return "billing_unavailable";
            case 4:
                return "item_unavailable";
            case 5:
                return "developer_error";
            case 6:
                return "error";
            case 7:
                return "item_already_owned";
            case 8:
                return "item_not_owned";
            default:
                return "unknown";
        }
    }

    public void onSuccessfulPurchaseWithoutValidation(String skuId, String purchaseToken) {
        // Sends "coin|||tok" when a token exists, and just "coin" when the token is empty or null.
        String message = skuId;
        if (purchaseToken != null && purchaseToken.length() > 0) {
            message = message + "|||" + purchaseToken;
        }
        WJUtils.sendMessageToCpp(11, message);
    }

    private long parseISO8601TimePeriod(String timePeriod) {
        // Returns seconds for a fixed set of periods, matched case-insensitively as whole strings.
        // Months and years are rounded up to 31, 92, 183 and 366 days. Other forms, such as "P2W",
        // give 0.
        if (timePeriod.equalsIgnoreCase("P3D")) {
            return 3 * 24 * 60 * 60;
        } else if (timePeriod.equalsIgnoreCase("P7D") || timePeriod.equalsIgnoreCase("P1W")) {
            return 7 * 24 * 60 * 60;
        } else if (timePeriod.equalsIgnoreCase("P1M")) {
            return 31 * 24 * 60 * 60;
        } else if (timePeriod.equalsIgnoreCase("P3M")) {
            return 92 * 24 * 60 * 60;
        } else if (timePeriod.equalsIgnoreCase("P6M")) {
            return 183 * 24 * 60 * 60;
        } else if (timePeriod.equalsIgnoreCase("P1Y")) {
            return 366 * 24 * 60 * 60;
        } else {
            Log.w(LOG_TAG, "The Time Period " + timePeriod + " Is Not In the Known List.");
            return 0L;
        }
    }

    /**
     * One listener shared by all consume requests.
     */
    private ConsumeResponseListener mConsumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            Log.i(LOG_TAG, "Purchase Successfully Consumed : " + purchaseToken);
            // Removing the token lets the same token be scheduled again.
            mTokensToBeConsumed.remove(purchaseToken);
            if (mPurchase != null) {
                // The message matches the PurchaseFinished success layout but starts with
                // ConsumePurchase (13000).
                mOwnedPurchases.remove(mPurchase);
                String productId = "";
                for (String id : mPurchase.getProducts()) {
                    productId = id;
                }
                StringBuilder builder = new StringBuilder();
                builder.append(IabCallbackAction.ConsumePurchase.value)
                        .append(IabJniParamSeparator)
                        .append(IabResult.Success.value)
                        .append(IabJniParamSeparator)
                        .append(productId)
                        .append(IabJniParamSeparator)
                        .append(NO_ENTITLEMENT)
                        .append(IabJniParamSeparator)

                        .append(mPurchase.getOriginalJson())
                        .append(IabJniParamSeparator)
                        .append(mPurchase.getSignature())
                        .append(IabJniParamSeparator)
                        .append(mPurchase.getPurchaseToken())
                        .append(IabJniParamSeparator)
                        .append(mPurchase.getOrderId());
                mIabJniCallback.callIabCSharpFunc(builder.toString());
                Log.e(LOG_TAG, builder.toString());
            }else {
                Log.i(LOG_TAG, "Purchase Successfully Consumed mPurchase empty");
            }
        }
    };

    public void consumeAsync(final Purchase purchase) {
        // This is an asynchronous call that will close the billing flow and initiate the
        // consumption.

        final String purchaseToken = purchase.getPurchaseToken();

        // The set is created on first use; later calls skip tokens already waiting for an answer.
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(LOG_TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }


        mTokensToBeConsumed.add(purchaseToken);
        // Recorded for the consume listener's report.
        mPurchase = purchase;

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                mBillingClient.consumeAsync(consumeParams, mConsumeResponseListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // The result is only logged; nothing is retried here.
            Log.d(LOG_TAG, "Acknowledge Purchase Result : " + billingResult.getResponseCode());
        }
    };

    public void acknowledgeAsync(final Purchase purchase) {
        // Nothing tracks requests in flight, so repeated queries can send another acknowledgement
        // until the purchase reads as acknowledged.
        final String purchaseToken = purchase.getPurchaseToken();
        Runnable acknowledgeRequest = new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgePurchaseResponseListener);
            }
        };

        executeServiceRequest(acknowledgeRequest);
    }

    private void onQueryResumePurchasesFinished(final BillingResult result, List<Purchase> purchases) {
        // A bad result or a destroyed client returns without sending any message to the game.
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            return;
        }
        Log.d(LOG_TAG, "Query inventory was successful. size = " + purchases.size());
        // Rebuilt from scratch so the set mirrors this query; only PURCHASED entries are kept.
        mOwnedPurchases.clear();
        if (purchases != null) {

            for (final Purchase purchase : purchases) {

                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.w(LOG_TAG, "Purchase with Unusual State : " + purchase.getPurchaseState());
                    continue;
                }
                mOwnedPurchases.add(purchase);
            }
        }

        StringBuffer entitlementInfo = new StringBuffer();
        // The prefix is SubscriptionStatusChecked's code plus the separator.
        entitlementInfo.append("12200##@##");
        if (!mOwnedPurchases.isEmpty()) {
            for (Purchase purchase : mOwnedPurchases) {
                String productId = "";
                for (String id : purchase.getProducts()) {
                    productId = id;
                }
                StringBuffer buffer = new StringBuffer();
                String subsInfo = buffer.append(productId)
                        .append(":").append(purchase.getPurchaseToken())
                        .append(":").append(purchase.getOrderId())
                        .append(":").append(purchase.getSignature())
                        .toString();

                // Each entry is id:token:orderId:signature, and entries are joined by "|", e.g.
                // "12200##@##coin:t1:o1:s1|vip:t2:o2:s2". The trailing "|" is cut next, and order
                // follows HashSet iteration.
                entitlementInfo.append(subsInfo).append("|");
            }
            entitlementInfo = new StringBuffer(entitlementInfo.substring(0, entitlementInfo.length() - 1));
        } else {
            // Nothing owned gives "12200##@##NoEntitlement".
            entitlementInfo.append(NO_ENTITLEMENT);
        }

        Log.d(LOG_TAG,"resumePurchase:"+entitlementInfo.toString());

        mIabJniCallback.callIabCSharpFunc(entitlementInfo.toString());
    }

    private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchases) {
        // On a bad result, the stored subscription times and mOwnedEntitlements stay as they were.
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            return;
        }
        Log.d(LOG_TAG, "Query inventory was successful." + purchases.size());

        boolean hasSubscription = false;
        if (purchases != null) {

            for (final Purchase purchase : purchases) {

                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.w(LOG_TAG, "Purchase with Unusual State : " + purchase.getPurchaseState());
                    continue;
                }
                String productId = "";
                for (String id : purchase.getProducts()) {
                    productId = id;
                }
                // Consumables are acted on only in a consuming query and only for
                // mCurrentPurchaseSkuId. Any other consumable matches neither list below and is
                // skipped.
                if (mOriginalConsumableSkuList.contains(productId) && mConsumeWhenQueryFinished) {
                    Log.d(LOG_TAG, "mCurrentPurchaseSkuId = " + mCurrentPurchaseSkuId);
                    if (mCurrentPurchaseSkuId != null && mCurrentPurchaseSkuId.equals(productId)) {
                        // After finishTransaction the purchase is consumed and the consume
                        // listener reports it; otherwise a PurchaseFinished success is sent, as
                        // for an already-owned consumable.
                        if (this.isGameTransaction) {
                            consumeAsync(purchase);
                        } else {
                            sendPurchaseResultWithSDKValidation(purchase, IabResult.Success, 0);
                        }
                        // Cleared only on a match, so an unmatched finishTransaction leaves it set
                        // for the next query.
                        this.isGameTransaction = false;
                    }
                } else {
                    if (mOriginalEntitlementSkuList.contains(productId)) {

                        // Testing mode consumes the entitlement so it can be bought again, and
                        // does not add it to mOwnedEntitlements.
                        if (this.mConsumeEntitlementInTesting) {
                            consumeAsync(purchase);
                        } else {
                            if (!purchase.isAcknowledged()) {
                                acknowledgeAsync(purchase);
                            }
                            mOwnedEntitlements.add(productId);
                        }
                    } else if (mOriginalSubsSkuList.contains(productId)) {

                        if (!purchase.isAcknowledged()) {
                            acknowledgeAsync(purchase);
                        }
                        // Each owned subscription overwrites the stored times, so with several,
                        // the last one processed wins.
                        calcSubscriptionExpiryTime(purchase, productId);
                        hasSubscription = true;
                    }
                }
            }
        } else if (this.isGameTransaction) {
            // Reached only when the purchase list is null after finishTransaction; reports a
            // ConsumePurchase success with placeholder fields.
            int code = IabCallbackAction.ConsumePurchase.value;
            int ret = IabResult.Success.value;
            String forCall = code + IabJniParamSeparator
                    + ret
                    + IabJniParamSeparator + NO_ENTITLEMENT
                    + IabJniParamSeparator + NO_ENTITLEMENT
                    + IabJniParamSeparator + "" + IabJniParamSeparator
                    + "" + IabJniParamSeparator + ""
                    + IabJniParamSeparator + "";

            mIabJniCallback.callIabCSharpFunc(forCall);
        }

        // No subscription in this query resets the purchase time to "0" and the expiry to "-1".
        if (!hasSubscription) {
            writeSharedPreferences(SUBS_PURCHASE_TIME_KEY, "0");
            writeSharedPreferences(SUBS_EXPIRY_TIME_KEY, "-1");
        }

        if (!mConsumeWhenQueryFinished && !mQueryOnStartUpFinished) {
            mQueryOnStartUpFinished = true;
        }
    }

    public void syncIabInfo() {
        // Entitlements become, e.g., "vip|||noads" in HashSet order, or NoEntitlement when there
        // are none; only a non-empty value is saved.
        String entitlements = NO_ENTITLEMENT;
        if (mOwnedEntitlements.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            for (String e : mOwnedEntitlements) {
                buffer.append(e).append("|||");
            }
            entitlements = buffer.substring(0, buffer.length() - 3);
            this.writeSharedPreferences(OWNED_ENTITILEMENT_KEY, entitlements);
        }

        // Rebuilt from mSkuDetailsList on every call.
        mSkuList.clear();

        for (ProductDetails skuDetail : mSkuDetailsList) {
            SkuDetailsBean bean = new SkuDetailsBean();
            bean.setProductName(skuDetail.getTitle());
            bean.setProductID(skuDetail.getProductId());
            bean.setType(skuDetail.getProductType());
            bean.setProductDescription(skuDetail.getDescription());
            float currencyToNumber = getPriceAmountMicros(skuDetail) / 1000000f;
            bean.setProductPriceNumber(currencyToNumber);
            bean.setProductPrice(getFormattedPrice(skuDetail));
            bean.setProductCurrencyCode(getPriceCurrencyCode(skuDetail));

            mSkuList.add(bean);
        }

        if (mIabJniCallback != null) {

            StringBuilder builder = new StringBuilder();
            // Layout: 12100, a JSON array of beans, then the entitlements. Without a callback the
            // beans are still rebuilt and entitlements still saved, but nothing is sent.
            builder.append(IabCallbackAction.SyncFinished.value)
                    .append(IabJniParamSeparator)
                    .append(JacksonUtils.beanAsString(mSkuList))
                    .append(IabJniParamSeparator)
                    .append(entitlements);
            mIabJniCallback.callIabCSharpFunc(builder.toString());
            Log.d(LOG_TAG, "Owned Entitlements : " + builder.toString());
        }
    }

    private long getPriceAmountMicros(ProductDetails skuDetail) {
        // INAPP products use the one-time offer; other types use the first pricing phase of the
        // first subscription offer. Returns 0 when neither exists.
        if (TextUtils.equals(skuDetail.getProductType(), BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails offer = skuDetail.getOneTimePurchaseOfferDetails();
            if (offer != null) {
                long currencyMicro = offer.getPriceAmountMicros();
                return currencyMicro;
            }
        } else {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = skuDetail.getSubscriptionOfferDetails();
            if (offerDetails != null && !offerDetails.isEmpty()) {
                List<ProductDetails.PricingPhase> phases = offerDetails.get(0).getPricingPhases().getPricingPhaseList();
                if (phases != null && !phases.isEmpty()) {
                    long currencyMicro = phases.get(0).getPriceAmountMicros();
                    return currencyMicro;
                }
            }
        }
        return 0;
    }

    private String getFormattedPrice(ProductDetails skuDetails) {
        // Same offer selection as getPriceAmountMicros; empty when nothing is found.
        if (TextUtils.equals(skuDetails.getProductType(), BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails offer = skuDetails.getOneTimePurchaseOfferDetails();
            if (offer != null) {
                String price = offer.getFormattedPrice();
                return price;
            }
        } else {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = skuDetails.getSubscriptionOfferDetails();
            if (offerDetails != null && !offerDetails.isEmpty()) {
                List<ProductDetails.PricingPhase> phases = offerDetails.get(0).getPricingPhases().getPricingPhaseList();
                if (phases != null && !phases.isEmpty()) {
                    String price = phases.get(0).getFormattedPrice();
                    return price;
                }
            }
        }
        return "";
    }

    private String getPriceCurrencyCode(ProductDetails skuDetails) {
        // Same offer selection as getPriceAmountMicros; empty when nothing is found.
        if (TextUtils.equals(skuDetails.getProductType(), BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails offer = skuDetails.getOneTimePurchaseOfferDetails();
            if (offer != null) {
                String code = offer.getPriceCurrencyCode();
                return code;
            }
        } else {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = skuDetails.getSubscriptionOfferDetails();
            if (offerDetails != null && !offerDetails.isEmpty()) {
                List<ProductDetails.PricingPhase> phases = offerDetails.get(0).getPricingPhases().getPricingPhaseList();
                if (phases != null && !phases.isEmpty()) {
                    String code = phases.get(0).getPriceCurrencyCode();
                    return code;
                }
            }
        }
        return "";

    }

    public boolean areSubscriptionsSupported() {
        // Synchronous check; a non-OK answer is logged and gives false.
        BillingResult responseResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (responseResult.getResponseCode()
                != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + responseResult.getResponseCode());
        }
        return responseResult.getResponseCode()
                == BillingClient.BillingResponseCode.OK;
    }

    public void queryResumePurchases() {
        // Same two-step INAPP-then-SUBS query as queryPurchases, but the merged list goes to
        // onQueryResumePurchasesFinished.
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                final long time = System.currentTimeMillis();
                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult qpr, List<Purchase> purList) {
                        Log.i(LOG_TAG, "Querying purchases elapsed time: "
                                + (System.currentTimeMillis() - time) + "ms");

                        // If subscriptions are supported, the SUBS query is sent even after a
                        // failed INAPP query; the handler then rejects the INAPP result.
                        if (areSubscriptionsSupported()) {
                            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult subsResult, List<Purchase> list) {
                                    Log.i(LOG_TAG, "Querying purchases and subscriptions elapsed time: "
                                            + (System.currentTimeMillis() - time) + "ms");
                                    Log.i(LOG_TAG, "Querying subscriptions result code: "
                                            + subsResult.getResponseCode());
                                    // If there are no valid subscriptions, continue with the result
                                    // we got from trying to query for in-apps.
                                    if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // SUBS purchases are appended to the INAPP list; a failed
                                        // SUBS query leaves only the in-app ones.
                                        purList.addAll(list);
                                    } else {
                                        Log.e(LOG_TAG, "Got an error response trying to query subscription purchases");
                                    }
                                    onQueryResumePurchasesFinished(qpr, purList);
                                }
                            });
                            return; // the subscriptions' answer runs the handler
                        } else if (qpr.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(LOG_TAG, "Skipped subscription purchases query since they are not supported");
                        } else {
                            Log.w(LOG_TAG, "queryPurchases() got an error response code: "
                                    + qpr.getResponseCode());
                        }
                        onQueryResumePurchasesFinished(qpr, purList);
                    }
                });
            }
        };

        executeServiceRequest(queryRequest);
    }

    public void queryPurchases(final boolean consume) {
            // Stored before the request runs, so a later call changes the flag seen by an earlier
            // query whose answer has not arrived yet.
            mConsumeWhenQueryFinished = consume;
            Runnable queryRequest = new Runnable() {
                @Override
                public void run() {
                    final long time = System.currentTimeMillis();
                    mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult qpr, List<Purchase> purList) {
                            Log.i(LOG_TAG, "Querying purchases elapsed time: "
                                    + (System.currentTimeMillis() - time) + "ms");

                            // The handler runs once: from the SUBS answer when subscriptions are
                            // supported, or directly below otherwise.
                            if (areSubscriptionsSupported()) {
                                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult subsResult, List<Purchase> list) {
                                        Log.i(LOG_TAG, "Querying purchases and subscriptions elapsed time: "
                                                + (System.currentTimeMillis() - time) + "ms");
                                        Log.i(LOG_TAG, "Querying subscriptions result code: "
                                                + subsResult.getResponseCode());
                                        // If there are no valid subscriptions, continue with the result
                                        // we got from trying to query for in-apps.
                                        if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            purList.addAll(list);
                                        } else {
                                            Log.e(LOG_TAG, "Got an error response trying to query subscription purchases");
                                        }
                                        onQueryPurchasesFinished(qpr, purList);
                                    }
                                });
                                return; // the subscriptions' answer runs the handler
                            } else if (qpr.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.i(LOG_TAG, "Skipped subscription purchases query since they are not supported");
                            } else {
                                Log.w(LOG_TAG, "queryPurchases() got an error response code: "
                                        + qpr.getResponseCode());
                            }
                            onQueryPurchasesFinished(qpr, purList);
                        }
                    });
                }
            };

            executeServiceRequest(queryRequest);
    }

    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(LOG_TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                // On failure the runnable is dropped and mIsServiceConnected keeps its value, so
                // the request it carried is lost.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next executeServiceRequest call reconnects before running its request.
                mIsServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        // A request made while disconnected runs only if this reconnect succeeds.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    public static void alert(final Activity activity, final String title, final String message) {
        // Android dialogs must be built on the UI thread; posting there lets billing callbacks
        // call alert from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String btnOk = activity.getApplicationContext().getString(com.fenvabex.utils.max.R.string.ok_button_text);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                // The neutral button has no listener; pressing it only closes the dialog.
                builder.setNeutralButton(btnOk, null);
                AlertDialog dlg = builder.create();
                dlg.show();
                // Applied after show(), to the shown dialog's window, to set immersive full-screen
                // flags.
                BillingManager.wrapperDialog(dlg);
            }
        });
    }

    private static void wrapperDialog(Dialog dlg){
        try{
            //set the dialog full screen
            dlg.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch(Exception e) {
            // A failure is only logged; the dialog stays shown.
            LogUtils.D("dialog window full failed.");
        }
    }

    private void writeSharedPreferences(String key, String value) {
        // apply() writes to disk in the background, while reads through the same preferences see
        // the value at once.
        SharedPreferences userProfile = mActivity.getSharedPreferences("userdatas", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userProfile.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private String readSharedPreferences(String key, String defValue) {
        SharedPreferences userProfile = mActivity.getSharedPreferences("userdatas", Context.MODE_PRIVATE);
        String value = userProfile.getString(key, defValue);
        return value;
    }

    /**
     * Receives each "##@##"-joined message; sync, region and resume messages use it in both
     * validation modes.
     */
    public interface IabJniCallbackInterface {
        void callIabCSharpFunc(String message);
    }

    /**
     * The same folder and file name as the path opened in readLocalIabInfo.
     */
    private static final String IAP_FOLDER_PATH = "store";
    private static final String IAP_FILE_NAME = "productInfo.plist";

}
