/* Stand-in for an Airwallex payment method provider (see AirwallexStarter). */
package com.airwallex.android.core;

public class ActionComponentProvider {
    private final String name;

    public ActionComponentProvider(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
