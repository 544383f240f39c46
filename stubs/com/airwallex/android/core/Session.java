/* Stand-in for an Airwallex payment session (see com.airwallex.android.AirwallexStarter). */
package com.airwallex.android.core;

import com.airwallex.android.core.model.PaymentIntent;

import java.util.List;

public class Session {
    private final PaymentIntent paymentIntent;

    private Session(PaymentIntent paymentIntent) {
        this.paymentIntent = paymentIntent;
    }

    public PaymentIntent getPaymentIntent() {
        return paymentIntent;
    }

    public static class Builder {
        private final PaymentIntent paymentIntent;

        /**
         * Keeps only the intent; the Airwallex session also keeps country, return URL and methods.
         */
        public Builder(PaymentIntent paymentIntent, String countryCode, GooglePayOptions googlePayOptions) {
            this.paymentIntent = paymentIntent;
        }

        public Builder setReturnUrl(String returnUrl) {
            return this;
        }

        public Builder setPaymentMethods(List<String> paymentMethods) {
            return this;
        }

        public Session build() {
            return new Session(paymentIntent);
        }
    }
}
