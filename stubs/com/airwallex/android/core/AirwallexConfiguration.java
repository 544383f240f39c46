/* Stand-in for the Airwallex SDK's settings (see AirwallexStarter). */
package com.airwallex.android.core;

import java.util.List;

public class AirwallexConfiguration {
    private final Environment environment;

    private AirwallexConfiguration(Environment environment) {
        this.environment = environment;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public static class Builder {
        private Environment environment = Environment.DEMO;

        /**
         * Ignored here, like the providers below; the Airwallex SDK keeps both in its
         * configuration.
         */
        public Builder enableLogging(boolean enable) {
            return this;
        }

        public Builder setEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public Builder setSupportComponentProviders(List<ActionComponentProvider> providers) {
            return this;
        }

        public AirwallexConfiguration build() {
            return new AirwallexConfiguration(environment);
        }
    }
}
