/*
 * Stand-in for the Airwallex SDK's client (see AirwallexStarter). Its API server cannot be reached
 * from here, so a retrieve fails.
 */
package com.airwallex.android.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.airwallex.android.core.exception.AirwallexException;
import com.airwallex.android.core.model.PaymentIntent;
import com.airwallex.android.core.model.RetrievePaymentIntentParams;

public class Airwallex {
    public interface PaymentListener<T> {
        void onSuccess(T response);

        void onFailed(AirwallexException exception);
    }

    public interface PaymentResultListener {
        void onCompleted(AirwallexPaymentStatus status);
    }

    public Airwallex(Activity activity) {
    }

    public void retrievePaymentIntent(RetrievePaymentIntentParams params, PaymentListener<PaymentIntent> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailed(
                new AirwallexException("Airwallex is not reachable: " + params.getPaymentIntentId())));
    }
}
