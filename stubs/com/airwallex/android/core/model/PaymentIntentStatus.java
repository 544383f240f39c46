/* Stand-in for an Airwallex payment intent's states (see PaymentIntent). */
package com.airwallex.android.core.model;

public enum PaymentIntentStatus {
    REQUIRES_PAYMENT_METHOD, REQUIRES_CUSTOMER_ACTION, REQUIRES_CAPTURE, SUCCEEDED, CANCELLED
}
