/*
 * Stand-in for the AppsFlyer purchase connector, which watches the store's transactions and has
 * AppsFlyer validate them. The store stand-in here makes no purchases, so it has none to watch: it
 * keeps its settings and logs that it observes.
 */
package com.appsflyer.api;

import android.content.Context;
import android.util.Log;

import com.appsflyer.internal.models.InAppPurchaseValidationResult;

import java.util.Map;

public class PurchaseClient {
    private final Builder builder;

    private PurchaseClient(Builder builder) {
        this.builder = builder;
    }

    public void startObservingTransactions() {
        Log.d("AppsFlyer", "purchase connector observes " + builder.store + " (subscriptions " + builder.logSubscriptions
                + ", in-apps " + builder.autoLogInApps + ", sandbox " + builder.sandbox + ")");
    }

    public interface InAppPurchaseValidationResultListener {
        void onResponse(Map<String, ? extends InAppPurchaseValidationResult> result);

        void onFailure(String error, Throwable throwable);
    }

    public static class Builder {
        private final Store store;
        private boolean logSubscriptions;
        private boolean autoLogInApps;
        private boolean sandbox;

        public Builder(Context context, Store store) {
            this.store = store;
        }

        public Builder logSubscriptions(boolean log) {
            logSubscriptions = log;
            return this;
        }

        public Builder autoLogInApps(boolean log) {
            autoLogInApps = log;
            return this;
        }

        public Builder setSandbox(boolean sandbox) {
            this.sandbox = sandbox;
            return this;
        }

        public Builder setInAppValidationResultListener(InAppPurchaseValidationResultListener listener) {
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(this);
        }
    }
}
