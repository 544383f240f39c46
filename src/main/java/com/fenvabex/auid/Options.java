/*
 * Carries three switches, fixed once built, that the Builder collects; every switch starts false,
 * so a default Options enables no device id.
 */
package com.fenvabex.auid;

/**
 * Which device ids AuidManager may build the unique id from.
 */
public class Options {
    /**
     * Package-private so AuidManager can read the flags directly; of the three, only androidID is
     * read there.
     */
    final boolean googleID;
    final boolean googleSetID;
    final boolean androidID;

    private Options(Builder builder) {
        googleID = builder.googleID;
        googleSetID = builder.googleSetID;
        androidID = builder.androidID;
    }

    public static class Builder {
        private boolean googleID;
        private boolean googleSetID;
        private boolean androidID;

        public Builder enableGoogleID(boolean enable) {
            googleID = enable;
            return this;
        }

        public Builder enableGoogleSetID(boolean enable) {
            googleSetID = enable;
            return this;
        }

        public Builder enableAndroidID(boolean enable) {
            androidID = enable;
            return this;
        }

        /**
         * Copies the switches at this moment, so later Builder calls do not change an Options
         * already built.
         */
        public Options build() {
            return new Options(this);
        }
    }
}
