/* Stand-in for an androidx.credentials error (see androidx.credentials.CredentialManager). */
package androidx.credentials.exceptions;

public abstract class ClearCredentialException extends Exception {
    public ClearCredentialException(String message) {
        super(message);
    }
}
