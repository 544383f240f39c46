/* Stand-in for an Airwallex retrieve request (see com.airwallex.android.core.Airwallex). */
package com.airwallex.android.core.model;

public class RetrievePaymentIntentParams {
    private final String paymentIntentId;
    /**
     * Kept without a getter, unlike in Airwallex's class.
     */
    private final String clientSecret;

    public RetrievePaymentIntentParams(String paymentIntentId, String clientSecret) {
        this.paymentIntentId = paymentIntentId;
        this.clientSecret = clientSecret;
    }

    public String getPaymentIntentId() {
        return paymentIntentId;
    }
}
