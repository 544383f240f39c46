/*
 * Stand-in for the Airwallex payment SDK (a billing service, not rebuilt here). It keeps its
 * settings; its payment sheet ends unpaid: the user closes it, so every flow ends as a cancel.
 */
package com.airwallex.android;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.ComponentActivity;

import com.airwallex.android.core.Airwallex;
import com.airwallex.android.core.AirwallexConfiguration;
import com.airwallex.android.core.AirwallexPaymentStatus;
import com.airwallex.android.core.Session;
import com.airwallex.android.view.composables.PaymentElementConfiguration;

public class AirwallexStarter {
    static final String TAG = "Airwallex";

    public static void initialize(Application application, AirwallexConfiguration configuration) {
        Log.i(TAG, "initialised for " + configuration.getEnvironment());
    }

    public static void presentEntirePaymentFlow(ComponentActivity activity, Session session,
                                                PaymentElementConfiguration.PaymentSheet sheet,
                                                Airwallex.PaymentResultListener listener) {
        Log.i(TAG, "payment sheet for " + session.getPaymentIntent().getId() + "; the user closes it");
        new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(new AirwallexPaymentStatus.Cancel()));
    }
}
