/*
 * What the game hands SFLGoogleSignIn to learn how a sign-in flow ended: on success the account's
 * email and its Google ID token with an empty error; on failure empty email and token with the error.
 */
package com.cyreno.sflnativeandroidutils;

public interface SFLGoogleSignInCallbackInterface {
    void OnCallback(boolean success, String email, String idToken, String error);
}
