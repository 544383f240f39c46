/* Stand-in for an Airwallex payment intent (see com.airwallex.android.AirwallexStarter). */
package com.airwallex.android.core.model;

public class PaymentIntent {
    private final String id;
    private final PaymentIntentStatus status;

    /**
     * clientSecret is dropped; Airwallex's PaymentIntent keeps it.
     */
    public PaymentIntent(String id, String clientSecret, PaymentIntentStatus status) {
        this.id = id;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public PaymentIntentStatus getStatus() {
        return status;
    }
}
