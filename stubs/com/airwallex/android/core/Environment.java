/* Stand-in for the Airwallex SDK's environments (see com.airwallex.android.AirwallexStarter). */
package com.airwallex.android.core;

public enum Environment {
    DEMO, PRODUCTION
}
