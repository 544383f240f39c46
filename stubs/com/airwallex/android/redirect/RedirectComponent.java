/* Stand-in for an Airwallex payment method (see com.airwallex.android.AirwallexStarter). */
package com.airwallex.android.redirect;

import com.airwallex.android.core.ActionComponentProvider;

public class RedirectComponent {
    public static final ActionComponentProvider PROVIDER = new ActionComponentProvider("redirect");
}
