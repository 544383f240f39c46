/* Stand-in for an Airwallex SDK error (see com.airwallex.android.AirwallexStarter). */
package com.airwallex.android.core.exception;

public class AirwallexException extends Exception {
    public AirwallexException(String message) {
        super(message);
    }
}
