/* Stand-in for androidx.credentials' request option (see CredentialManager). */
package androidx.credentials;

public abstract class CredentialOption {
}
