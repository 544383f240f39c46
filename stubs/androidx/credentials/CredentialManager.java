/*
 * Stand-in for androidx.credentials with Google sign-in (a sign-in service, not rebuilt here).
 * A request answers on the given executor: a Google id option asks for an account the app is
 * already authorized for (filterByAuthorizedAccounts) or any Google account on the device, and
 * fails with NoCredentialException when there is none; the "Sign in with Google" option lets the
 * user sign in, to a device account or to the stand-in's own account (made once and kept). A
 * sign-in authorizes the app until the credential state is cleared. No network.
 */
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.UUID;
import java.util.concurrent.Executor;

public class CredentialManager {
    private static final String AUTHORIZED = "authorized";

    private final Context context;

    private CredentialManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager(context);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE);
    }

    private String deviceAccount() {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    private String ownAccount() {
        String account = prefs().getString("own_account", null);
        if (account == null) {
            account = "player." + UUID.randomUUID().toString().substring(0, 8) + "@gmail.com";
            prefs().edit().putString("own_account", account).apply();
        }
        return account;
    }

    public void getCredentialAsync(Context activity, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String account = null;
        String serverClientId = "";
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetGoogleIdOption) {
                GetGoogleIdOption idOption = (GetGoogleIdOption) option;
                serverClientId = idOption.getServerClientId();
                account = idOption.getFilterByAuthorizedAccounts() ? prefs().getString(AUTHORIZED, null) : deviceAccount();
            } else if (option instanceof GetSignInWithGoogleOption) {
                serverClientId = ((GetSignInWithGoogleOption) option).getServerClientId();
                account = deviceAccount() != null ? deviceAccount() : ownAccount();
            }
        }
        if (account == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("No credentials available")));
            return;
        }
        prefs().edit().putString(AUTHORIZED, account).apply();
        GoogleIdTokenCredential credential = GoogleIdTokenCredential.Companion.signIn(account, serverClientId);
        executor.execute(() -> callback.onResult(new GetCredentialResponse(
                new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, credential.toBundle()))));
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                          Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        prefs().edit().remove(AUTHORIZED).apply();
        executor.execute(() -> callback.onResult(null));
    }
}
