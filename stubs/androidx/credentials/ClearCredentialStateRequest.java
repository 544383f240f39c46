/* Stand-in for androidx.credentials' sign-out request (see CredentialManager). */
package androidx.credentials;

public class ClearCredentialStateRequest {
}
