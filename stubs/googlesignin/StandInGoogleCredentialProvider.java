/*
 * Stand-in for Google's sign-in provider behind Credential Manager (not rebuilt here). The real
 * androidx.credentials CredentialManager finds it through the manifest's
 * androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data. A run puts a Google account on the device
 * with deviceAccount; a request that filters by authorized accounts is answered only for an account
 * that an earlier unfiltered request authorized, and clearing the credential state forgets it. The
 * answer is a Google ID token credential made from the request (its client id and nonce).
 */
package googlesignin;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public class StandInGoogleCredentialProvider implements CredentialProvider {
    /** The Google account on the device, or null for none. */
    public static volatile String deviceAccount;
    /** The account that has authorized this app, or null. */
    public static volatile String authorizedAccount;
    /** How many get requests reached the provider. */
    public static volatile int requests;

    public StandInGoogleCredentialProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        requests++;
        for (CredentialOption option : request.getCredentialOptions()) {
            String account = deviceAccount, clientId, nonce;
            if (option instanceof GetGoogleIdOption) {
                GetGoogleIdOption googleIdOption = (GetGoogleIdOption) option;
                if (googleIdOption.getFilterByAuthorizedAccounts()) {
                    account = authorizedAccount;
                }
                clientId = googleIdOption.getServerClientId();
                nonce = googleIdOption.getNonce();
            } else if (option instanceof GetSignInWithGoogleOption) {
                clientId = ((GetSignInWithGoogleOption) option).getServerClientId();
                nonce = ((GetSignInWithGoogleOption) option).getNonce();
            } else {
                continue;
            }
            if (account == null) {
                break;
            }
            authorizedAccount = account;
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId(account)
                    .setIdToken(idToken(account, clientId, nonce))
                    .build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No Google account to answer the request")));
    }

    /** An unsigned JWT naming the account, the requesting client and its nonce. */
    private static String idToken(String account, String clientId, String nonce) {
        try {
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                    .put("sub", account).put("email", account).put("nonce", nonce == null ? "" : nonce);
            return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not a Google sign-in request")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        authorizedAccount = null;
        executor.execute(() -> callback.onResult(null));
    }
}
