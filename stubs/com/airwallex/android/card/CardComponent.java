/* Stand-in for an Airwallex payment method (see com.airwallex.android.AirwallexStarter). */
package com.airwallex.android.card;

import com.airwallex.android.core.ActionComponentProvider;

public class CardComponent {
    public static final ActionComponentProvider PROVIDER = new ActionComponentProvider("card");
}
