/* Stand-in for an androidx.credentials error (see androidx.credentials.CredentialManager). */
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
