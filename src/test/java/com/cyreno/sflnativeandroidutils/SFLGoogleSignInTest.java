/*
 * Robolectric tests of SFLGoogleSignIn's sign-in and sign-out flows against
 * StandInGoogleCredentialProvider. The provider's static device account, authorized account and
 * request count are reset before each test, the platform credential service is marked unavailable,
 * and UnityPlayer.currentActivity gets a started Activity. signIn starts the flow for client
 * "client-7" and waits for its callback, which is flattened to "success|email|idToken|error".
 */
package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import googlesignin.StandInGoogleCredentialProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SFLGoogleSignInTest {
    /**
     * Each signIn takes one result off the queue, so results never build up past its capacity of
     * four.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInGoogleCredentialProvider.deviceAccount = null;
        StandInGoogleCredentialProvider.authorizedAccount = null;
        StandInGoogleCredentialProvider.requests = 0;
    }

    private String signIn(boolean onlyLinked) throws InterruptedException {
        SFLGoogleSignIn.StartGoogleSignInFlow("client-7", onlyLinked,
                (success, email, idToken, error) -> results.add(success + "|" + email + "|" + idToken + "|" + error));
        // After 20 seconds with no callback this returns null, and the test then fails on that
        // null.
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void signInGivesEmailAndTokenForTheClient() throws Exception {
        StandInGoogleCredentialProvider.deviceAccount = "player@example.com";
        // The -1 limit keeps trailing empty fields, so "true|a|t|" splits into four parts and
        // result[3] exists as "".
        String[] result = signIn(false).split("\\|", -1);
        assertEquals("true", result[0]);
        assertEquals("player@example.com", result[1]);
        assertEquals("", result[3]);
        // The ID token is a JWT. Its second dot-separated part is URL-safe Base64 JSON whose aud
        // claim must be the client ID passed in.
        String claims = new String(Base64.decode(result[2].split("\\.")[1], Base64.URL_SAFE));
        assertTrue(claims, claims.contains("\"aud\":\"client-7\""));
        // the first, filtered attempt found no authorized account; the second signed in
        assertEquals(2, StandInGoogleCredentialProvider.requests);
    }

    @Test
    public void noAccountFailsAfterThreeAttempts() throws Exception {
        String result = signIn(false);
        // The error text carries the exception class, and three requests show the flow retried
        // twice before giving up.
        assertTrue(result, result.startsWith("false|||Error when attempting to get credential: androidx.credentials.exceptions.NoCredentialException"));
        assertEquals(3, StandInGoogleCredentialProvider.requests);
    }

    @Test
    public void silentSignInNeedsALinkedAccountAndSignOutClearsIt() throws Exception {
        StandInGoogleCredentialProvider.deviceAccount = "player@example.com";
        // A device account alone is not enough for the linked-only flow, which fails after one
        // request.
        assertEquals("false|||Silent Login Failed", signIn(true));
        assertEquals(1, StandInGoogleCredentialProvider.requests);

        // The interactive sign-in links the account, so the silent one that follows succeeds until
        // sign-out clears the link.
        assertTrue(signIn(false).startsWith("true|player@example.com|"));
        assertTrue(signIn(true).startsWith("true|player@example.com|"));

        SFLGoogleSignIn.StartGoogleSignOutFlow();
        assertEquals("false|||Silent Login Failed", signIn(true));
    }
}
