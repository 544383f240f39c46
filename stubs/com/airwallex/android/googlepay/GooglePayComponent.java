/* Stand-in for an Airwallex payment method (see com.airwallex.android.AirwallexStarter). */
package com.airwallex.android.googlepay;

import com.airwallex.android.core.ActionComponentProvider;

public class GooglePayComponent {
    public static final ActionComponentProvider PROVIDER = new ActionComponentProvider("googlepay");
}
