/*
 * Robolectric tests of SFLUtils' static helpers, which take their Context from
 * UnityPlayer.currentActivity. setUp points that at a fresh started Activity and empties
 * UnityPlayer.messages, where messages to Unity are recorded. Each test sets device state through
 * Robolectric shadows or Settings and then checks what the helpers report, including the fallbacks
 * when there is no activity.
 */
package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SFLUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The message list is static and is read by the advertising ID test, so it is emptied per
        // test.
        UnityPlayer.messages.clear();
    }

    @Test
    public void countryCodePrefersSimThenNetworkUnlessCdma() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        // The SIM country is preferred and upper-cased, so "de" gives "DE". The boolean overload
        // returns "US" here even with a SIM country set.
        telephony.setSimCountryIso("de");
        assertEquals("DE", SFLUtils.GetUserCountryCode());
        assertEquals("US", SFLUtils.GetUserCountryCode(true));
        // An empty SIM country falls through to the network country.
        telephony.setSimCountryIso("");
        telephony.setNetworkCountryIso("fr");
        assertEquals("FR", SFLUtils.GetUserCountryCode());
        // On a CDMA phone the network country is not used, and the result is "US".
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("US", SFLUtils.GetUserCountryCode());
    }

    @Test
    public void settingsPagesStartTheirIntents() {
        SFLUtils.OpenAppSettingsPage();
        // The app settings page is opened with a package: URI for this app. The notifications page
        // passes the package as an extra instead.
        assertEquals("package:" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        SFLUtils.OpenAppNotificationsPage();
        assertEquals(activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
        SFLUtils.OpenDeveloperOptionsScreen();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionsAndTargetSdkWithAndWithoutContext() {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        assertTrue(SFLUtils.HasPermission("android.permission.CAMERA"));
        assertFalse(SFLUtils.HasPermission("android.permission.RECORD_AUDIO"));
        assertEquals(34, SFLUtils.GetTargetSDKVersion());
        // With no activity, these checks return false or null instead of throwing.
        UnityPlayer.currentActivity = null;
        assertFalse(SFLUtils.HasPermission("android.permission.CAMERA"));
        assertFalse(SFLUtils.ShouldAskForPermission("android.permission.CAMERA"));
        assertNull(SFLUtils.GetDeviceAdvertisingId());
    }

    @Test
    public void imageSizing() {
        // An exact power of two is kept, and 5 rounds up to 8.
        assertEquals(8, SFLUtils.RoundUpToNextPowerOf2(5));
        assertEquals(8, SFLUtils.RoundUpToNextPowerOf2(8));
        // Every factor here is a power of two: 1000 for a 300 target gives 4, equal sizes give 1,
        // and a -1 target gives 1024.
        assertEquals(4, SFLUtils.GetResampleFactor(1000, 300));
        assertEquals(1, SFLUtils.GetResampleFactor(300, 300));
        assertEquals(1024, SFLUtils.GetResampleFactor(1000, -1));
    }

    @Test
    public void base64ExchangeWithUnity() {
        // The encoded text ends with a newline, and decoding accepts it without one. Null gives an
        // empty string in both directions.
        assertEquals("R3LDvMOfZQ==\n", SFLUtils.EncodeStringForUnity("Grüße"));
        assertEquals("Grüße", SFLUtils.DecodeStringFromUnity("R3LDvMOfZQ=="));
        assertEquals("", SFLUtils.DecodeStringFromUnity(null));
        assertEquals("", SFLUtils.EncodeStringForUnity(null));
    }

    @Test
    public void sharedPreferences() {
        // commit writes synchronously, so the read that follows sees the value.
        SFLUtils.GetSharedPreferences("game").edit().putString("name", "Ann").commit();
        // A stored value comes back Base64-encoded with a trailing newline, so "Ann" gives
        // "QW5u\n". A missing key gives null, not an encoded empty string.
        assertEquals("QW5u\n", SFLUtils.GetSharedPreferencesStringSanitized("game", "name"));
        assertNull(SFLUtils.GetSharedPreferencesStringSanitized("game", "missing"));
        SFLUtils.ClearSharedPreferences("game");
        assertNull(SFLUtils.GetSharedPreferencesStringSanitized("game", "name"));

        // This writes to the app's default preferences, which the test reads directly.
        SFLUtils.SetDefaultSharedPreferencesString("level", "7");
        assertEquals("7", android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("level", null));
        SFLUtils.ClearDefaultSharedPreferences();
        assertNull(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("level", null));
    }

    @Test
    public void deviceFacts() {
        assertFalse(SFLUtils.IsDontKeepActivitiesOn());
        // Storing 1 makes the check report that activities are not kept.
        Settings.System.putInt(activity.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        assertTrue(SFLUtils.IsDontKeepActivitiesOn());

        assertFalse(SFLUtils.isDeviceGo());
        assertFalse(SFLUtils.IsRunningOnChromeOS());
        // The low-RAM feature makes the device count as Go, and the PC feature makes it count as
        // ChromeOS.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_RAM_LOW, true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PC, true);
        assertTrue(SFLUtils.isDeviceGo());
        assertTrue(SFLUtils.IsRunningOnChromeOS());

        assertFalse(SFLUtils.IsSoftNavigationBar());
        // three-button mode on a device that shows no bar, as with hardware keys
        Settings.Secure.putInt(activity.getContentResolver(), "navigation_mode", 0);
        assertFalse(SFLUtils.IsSoftNavigationBar());

        // The insets come back as text, and two calls in a row give the same string.
        String insets = SFLUtils.GetWindowInsets();
        assertTrue(insets.startsWith("WindowInsets{"));
        assertEquals(insets, SFLUtils.GetWindowInsets());
    }

    @Test
    public void advertisingIds() throws Exception {
        // With no Amazon setting stored, the ID is null.
        assertNull(SFLUtils.GetAmazonAdvertisingID());
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "amazon-id");
        Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 1);
        assertEquals("amazon-id", SFLUtils.GetAmazonAdvertisingID());
        assertTrue(SFLUtils.GetAmazonLimitAdTrackingPreference());

        // No Google Play services on this device: the lookup fails, the defaults stay and Unity is still told.
        SFLUtils.RequestDeviceAdvertisingId();
        // The lookup reports on another thread, so the test waits on the list's monitor. The loop
        // rechecks after each wake-up or 10-second timeout.
        synchronized (UnityPlayer.messages) {
            while (UnityPlayer.messages.isEmpty()) {
                UnityPlayer.messages.wait(10000);
            }
        }
        // The ID part of the message is empty, matching the empty ID and the limit-tracking flag
        // left off.
        assertEquals("AnalyticsManager.OnDeviceAdvertisingId: ", UnityPlayer.messages.get(0));
        assertEquals("", SFLUtils.GetDeviceAdvertisingId());
        assertFalse(SFLUtils.IsLimitAdTrackingEnabled());
    }

    @Test
    public void debugCrash() {
        // The helper always ends in an ArrayIndexOutOfBoundsException.
        assertThrows(ArrayIndexOutOfBoundsException.class, SFLUtils::DebugCrashApp);
    }
}
