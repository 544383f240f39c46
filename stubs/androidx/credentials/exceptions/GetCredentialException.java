/* Stand-in for an androidx.credentials error (see androidx.credentials.CredentialManager). */
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    public GetCredentialException(String message) {
        super(message);
    }
}
