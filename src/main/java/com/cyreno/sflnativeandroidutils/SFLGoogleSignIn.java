/*
 * Signs a user in with a Google account through Android's Credential Manager and hands the outcome
 * to a SFLGoogleSignInCallbackInterface; it can also clear the stored credential state.
 * StartGoogleSignInFlow chains up to three calls of AttemptToGetCredentials, each started from
 * inside the previous one's callback: first only accounts already authorized for the app, then any
 * account on the device, then the Sign in with Google option. Each attempt reports through a
 * three-value callback, and the flow ends in either OnSuccess or OnAllAttemptsFailed. Attempts
 * finish on a background executor thread, not on the thread that started the flow.
 */
package com.cyreno.sflnativeandroidutils;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SFLGoogleSignIn {
    /**
     * The id of a Google ID token credential is the account's email; an empty error string marks
     * success.
     */
    private static void OnSuccess(GoogleIdTokenCredential googleIdToken, SFLGoogleSignInCallbackInterface callback) {
        String email = googleIdToken.getId();
        String idToken = googleIdToken.getIdToken();
        callback.OnCallback(true, email, idToken, "");
    }

    /**
     * On failure the email and token are passed as empty strings rather than null, with only the
     * error text filled in.
     */
    private static void OnAllAttemptsFailed(SFLGoogleSignInCallbackInterface callback, String errorStr) {
        callback.OnCallback(false, "", "", errorStr);
    }

    /**
     * The callers in this class bind the type parameters to Boolean, GoogleIdTokenCredential and
     * String.
     */
    private interface GetCredentialsCallbackInterface<S, C, E> {
        void accept(S success, C googleIdToken, E errorStr);
    }

    /**
     * Makes one asynchronous credential request and reports through onResultCallback: false with a
     * null credential and an error text on failure, true with the parsed credential and an empty
     * text on success.
     */
    private static void AttemptToGetCredentials(boolean filterByAuthorizedAccounts,
                                                boolean trySignInWithGoogleOption,
                                                String serverClientId,
                                                boolean autoSelectEnabled,
                                                GetCredentialsCallbackInterface<Boolean, GoogleIdTokenCredential, String> onResultCallback) {



        try {

            // Instantiate a Google sign-in request
            CredentialOption credentialOption;
            // The plain Google ID option honours the filter and auto-select flags, while the Sign
            // in with Google option takes only the server client id (its two other arguments are
            // passed empty) and ignores both flags.
            if (!trySignInWithGoogleOption) {
                credentialOption = new GetGoogleIdOption.Builder()
                        .setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)
                        .setServerClientId(serverClientId)
                        .setAutoSelectEnabled(autoSelectEnabled)
                        .build();
            }
            else {
                credentialOption = new GetSignInWithGoogleOption(
                        serverClientId,
                        "",
                        ""
                );
            }

            // Create the Credential Manager request
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(credentialOption)
                .build();

            final Context context = SFLUtils.GetContext();
            final CancellationSignal cancellationSignal = new CancellationSignal();
            CredentialManager credentialManager = CredentialManager.create(context);
            // A new single-thread executor is created per attempt; the response callbacks below
            // run on it, so any follow-up attempt and the caller's final callback run on that
            // background thread. Each callback shuts it down, so its thread ends once it returns.
            ExecutorService executor = Executors.newSingleThreadExecutor();


            credentialManager.getCredentialAsync(context, request, cancellationSignal, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse getCredentialResponse) {
                    executor.shutdown();
                    // Extract credential from the result returned by Credential Manager
                    Credential credential = getCredentialResponse.getCredential();
                    // Anything other than a custom credential of the Google ID token type is
                    // reported as a failure, with the type or credential text in the message.
                    if (credential instanceof CustomCredential) {
                        CustomCredential customCredential = (CustomCredential) credential;

                        if (customCredential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(customCredential.getData());

                            // If this callback does not throw errors and has a googleIdTokenCredential object, the sign in was successful.
                            onResultCallback.accept(true, googleIdTokenCredential, "");
                        }
                        else {
                            // Unexpected type.
                            onResultCallback.accept(false, null, "Invalid custom credential type: " + customCredential.getType());
                        }
                    }
                    else {
                        // Unexpected credential.
                        onResultCallback.accept(false, null, "Invalid credential: " + credential);
                    }
                }

                @Override
                public void onError(GetCredentialException e) {
                    executor.shutdown();
                    // The fixed marker text is produced only when neither filtering nor the Sign
                    // in with Google option was used, which in StartGoogleSignInFlow is only the
                    // second attempt; the flow compares this exact string to decide on a third
                    // attempt, so the two must stay identical.
                    if ((!filterByAuthorizedAccounts) && (!trySignInWithGoogleOption) && (e instanceof NoCredentialException)) {
                        onResultCallback.accept(false, null, "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL");
                    }
                    else {
                        onResultCallback.accept(false, null, "Error when attempting to get credential: " + e);
                    }
                }
            });


        } catch (Exception e) {
            // Failures while building the request or getting the context are reported through the
            // same callback, but synchronously on the calling thread.
            onResultCallback.accept(false, null, "Exception when attempting to get credentials: " + e);
        }
    }

    /**
     * With onlyShowAlreadyLinkedAccounts true there is one filtered attempt with auto-select on,
     * and its failure ends the flow with "Silent Login Failed". With false, a failed first attempt
     * leads to the unfiltered second attempt, and only the no-credential marker from that one
     * leads to the third; any other second-attempt error goes straight to the caller.
     */
    public static void StartGoogleSignInFlow(String serverClientId, boolean onlyShowAlreadyLinkedAccounts, SFLGoogleSignInCallbackInterface callback) {
        boolean filterByAuthorizedAccounts = true;
        boolean trySignInWithGoogleOption = false;

        // Auto-select lets the system pick a single matching account without a chooser, so it is
        // enabled only in the linked-accounts-only case.
        boolean autoSelectEnabled = onlyShowAlreadyLinkedAccounts;

        AttemptToGetCredentials(filterByAuthorizedAccounts, trySignInWithGoogleOption, serverClientId, autoSelectEnabled, (success, googleIdToken, errorStr) -> {
            // Attempt one succeeded
            if (success) {
                OnSuccess(googleIdToken, callback);
                return;
            }

            // Attempt one failed
            else {
                // If just showing authorized accounts, don't try to sign in to a new account if there are no accounts
                if (onlyShowAlreadyLinkedAccounts) {
                    OnAllAttemptsFailed(callback, "Silent Login Failed");
                    return;
                }
            }


            // Try again now that the accounts might be linked (or a dialog is shown to allow the user to create a new account to link)

            // Attempt two: not filtered by authorized accounts, no auto select
            AttemptToGetCredentials(false, false, serverClientId, false, (success2, googleIdToken2, errorStr2) -> {

                if (success2) {
                    OnSuccess(googleIdToken2, callback);
                    return;
                }

                // Example: with no usable Google account, attempt two fails with
                // NoCredentialException, yields the marker text, and the Sign in with Google
                // option is tried; a user cancel raises a different exception type and ends the
                // flow here.
                if (errorStr2.equals("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL")) {
                    // Attempt three: the Sign in with Google option, no auto select
                    AttemptToGetCredentials(false, true, serverClientId, false, (success3, googleIdToken3, errorStr3) -> {

                        if (success3) {
                            OnSuccess(googleIdToken3, callback);
                            return;
                        }

                        // Only the third attempt's error text reaches the caller; earlier errors
                        // are dropped.
                        OnAllAttemptsFailed(callback, errorStr3);
                    });
                }
                else {
                    OnAllAttemptsFailed(callback, errorStr2);
                    return;
                }

            });

        });

    }

    /**
     * Asks Credential Manager to clear its stored credential state with no cancellation signal;
     * Runnable::run runs the callback on whichever thread delivers it, and both outcomes are
     * ignored, so callers get no confirmation.
     */
    public static void StartGoogleSignOutFlow() {
        final Context context = SFLUtils.GetContext();
        CredentialManager credentialManager = CredentialManager.create(context);
        ClearCredentialStateRequest clearCredentialStateRequest = new ClearCredentialStateRequest();
        credentialManager.clearCredentialStateAsync(clearCredentialStateRequest, null, Runnable::run, new CredentialManagerCallback<Void, ClearCredentialException>() {
            @Override
            public void onResult(Void unused) {
                // No errors. we're done.
            }

            @Override
            public void onError(ClearCredentialException e) {
                // Ignore errors.
            }
        });

    }

}
