/* Stand-in for the Airwallex payment sheet's layouts (see com.airwallex.android.AirwallexStarter). */
package com.airwallex.android.core;

public enum PaymentMethodsLayoutType {
    ACCORDION
}
