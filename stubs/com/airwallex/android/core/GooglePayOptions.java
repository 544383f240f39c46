/* Stand-in for the Airwallex SDK's Google Pay settings (see com.airwallex.android.AirwallexStarter). */
package com.airwallex.android.core;

public class GooglePayOptions {
}
