/* Stand-in for the Airwallex SDK's payment results (see com.airwallex.android.AirwallexStarter). */
package com.airwallex.android.core;

import com.airwallex.android.core.exception.AirwallexException;

public abstract class AirwallexPaymentStatus {
    public static class Success extends AirwallexPaymentStatus {
        private final String paymentIntentId;

        public Success(String paymentIntentId) {
            this.paymentIntentId = paymentIntentId;
        }

        public String getPaymentIntentId() {
            return paymentIntentId;
        }
    }

    public static class Failure extends AirwallexPaymentStatus {
        private final AirwallexException exception;

        public Failure(AirwallexException exception) {
            this.exception = exception;
        }

        public AirwallexException getException() {
            return exception;
        }
    }

    public static class Cancel extends AirwallexPaymentStatus {
        @Override
        public String toString() {
            return "Cancel";
        }
    }

    public static class InProgress extends AirwallexPaymentStatus {
    }
}
