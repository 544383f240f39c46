/* Stand-in for Google sign-in's account option (see androidx.credentials.CredentialManager). */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public class GetGoogleIdOption extends CredentialOption {
    private final boolean filterByAuthorizedAccounts;
    private final String serverClientId;

    private GetGoogleIdOption(boolean filterByAuthorizedAccounts, String serverClientId) {
        this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
        this.serverClientId = serverClientId;
    }

    public boolean getFilterByAuthorizedAccounts() {
        return filterByAuthorizedAccounts;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public static class Builder {
        private boolean filterByAuthorizedAccounts = true;
        private String serverClientId = "";

        public Builder setFilterByAuthorizedAccounts(boolean filter) {
            filterByAuthorizedAccounts = filter;
            return this;
        }

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        /**
         * Ignored in this stub; the real option keeps it, so a single returning account can sign
         * in without a prompt.
         */
        public Builder setAutoSelectEnabled(boolean autoSelect) {
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(filterByAuthorizedAccounts, serverClientId);
        }
    }
}
