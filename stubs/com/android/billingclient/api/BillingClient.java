/*
 * Stand-in for Google Play Billing 8 (an app-store billing service, not rebuilt here). It connects
 * at once and sells what its catalogue (catalogue.json beside it) lists. The user pays for nothing:
 * a purchase flow ends as cancelled, unless a test hands it a PurchaseFlow that pays. It keeps the
 * purchases made, until they are consumed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class BillingClient {
    static final String TAG = "PlayBilling";

    /** What the user does in the purchase screen: the purchase they pay for, or null. */
    public interface PurchaseFlow {
        Purchase pay(ProductDetails productDetails);
    }

    /** By default the user pays for nothing. */
    public static PurchaseFlow purchaseFlow = productDetails -> null;

    /** The purchases made and not consumed, shared by every client as Play keeps them. */
    static final List<Purchase> OWNED = new ArrayList<>();

    /**
     * Play Billing defines more codes, such as SERVICE_DISCONNECTED, which this stub never
     * returns; the five values here match it.
     */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Builder builder) {
        listener = builder.listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener or pending-purchase setting; Play Billing's build throws
         * IllegalArgumentException if either is missing.
         */
        public BillingClient build() {
            return new BillingClient(this);
        }
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready at once with no service bind, and onBillingServiceDisconnected is never called;
        // Play connects asynchronously and may report a disconnect.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature reports OK here; Play answers FEATURE_NOT_SUPPORTED for those the device
        // or Play Store lacks.
        return result(BillingResponseCode.OK);
    }

    static List<ProductDetails> catalogue() {
        List<ProductDetails> products = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            JSONArray items = new JSONArray(scanner.useDelimiter("\\A").next());
            for (int i = 0; i < items.length(); i++) {
                products.add(new ProductDetails(items.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.e(TAG, "no catalogue: " + e);
        }
        return products;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : catalogue()) {
            for (QueryProductDetailsParams.Product product : params.products) {
                if (product.productId.equals(details.getProductId()) && product.productType.equals(details.getProductType())) {
                    found.add(details);
                }
            }
        }
        main.post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No isReady check, so this works after endConnection; Play returns SERVICE_DISCONNECTED
        // for a client that is not connected.
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        for (Purchase owned : OWNED) {
            if (owned.getProducts().contains(details.getProductId())) {
                main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null));
                return result(BillingResponseCode.OK);
            }
        }
        Log.i(TAG, "purchase screen for " + details.getProductId());
        Purchase paid = purchaseFlow.pay(details);
        main.post(() -> {
            if (paid == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else {
                OWNED.add(paid);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(paid);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase owned : OWNED) {
            if (params.productType.equals(owned.productType())) {
                purchases.add(owned);
            }
        }
        main.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean owned = OWNED.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        int code = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(result(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        for (Purchase owned : OWNED) {
            if (owned.getPurchaseToken().equals(params.purchaseToken)) {
                owned.acknowledged = true;
            }
        }
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    /** The country of the user's Play account: here the device's. */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener configListener) {
        main.post(() -> configListener.onBillingConfigResponse(result(BillingResponseCode.OK),
                new BillingConfig(Locale.getDefault().getCountry())));
    }
}
