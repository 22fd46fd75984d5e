/*
 * Static helpers called from a Unity game to query and act on the Android device it runs on.
 * Nearly all reach the platform through GetContext, which returns Unity's current activity; some
 * check it for null first and return false, null or nothing, while the rest use it directly.
 * Covered areas include country detection, permissions and settings screens, shared preferences
 * with Base64 text exchange for Unity, navigation-bar and device-type checks, advertising
 * identifiers fetched on a background thread and announced back to Unity by message, and window
 * insets cached on first read.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.WebSettings;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

@SuppressWarnings("unused")
public class SFLUtils {
    private final static String TAG = "SFLUtils";

    /**
     * This and GetCurrActivity return the same static Unity field, typed once as a Context and
     * once as an Activity; it is null until Unity has set its current activity.
     */
    public static Context GetContext() {
        return UnityPlayer.currentActivity;
    }

    public static Activity GetCurrActivity() {
        return UnityPlayer.currentActivity;
    }

    public static String GetUserCountryCode() {
        return GetUserCountryCode(false);
    }

    /**
     * Tries the SIM country, then the network country unless the phone is CDMA, accepting only
     * two-letter codes and upper-casing them; any error in those steps falls through to the
     * default locale's country, which may be empty. Passing true skips the telephony checks.
     * Example: a SIM reporting "de" gives "DE".
     */
    public static String GetUserCountryCode(boolean jumpToDefaultIfError) {

        if (!jumpToDefaultIfError) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager)GetContext().getSystemService(Context.TELEPHONY_SERVICE);

                // First, we will try to get the locale from SIM's network information
                String simCountry = telephonyManager.getSimCountryIso();
                if (simCountry != null && simCountry.length() == 2) {
                    return simCountry.toUpperCase(Locale.US);
                }

                // If SIM information not available, try to get locale from the current network
                // (not used on CDMA phones).
                boolean hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA;
                if (hasPhone) {
                    String networkCountry = telephonyManager.getNetworkCountryIso();
                    if (networkCountry != null && networkCountry.length() == 2) {
                        return networkCountry.toUpperCase(Locale.US);
                    }
                }
            } catch (Throwable t) { /* ignore */ }
        }

        // If all else fails, we will use the default system locale
        String country = Locale.getDefault().getCountry();
        if (country != null) {
            country = country.toUpperCase(Locale.US);
        }

        return country;
    }

    /**
     * Logs and returns null when the default WebView user agent cannot be read.
     */
    public static String GetUserAgentString() {
        try {
            final Context context = SFLUtils.GetContext();
            return WebSettings.getDefaultUserAgent(context);
        }
        catch(Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    public static void OpenAppSettingsPage() {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", GetContext().getPackageName(), null);
        intent.setData(uri);
        GetContext().startActivity(intent);
    }

    public static void OpenAppNotificationsPage() {
        Activity activity = GetCurrActivity();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }

    public static boolean HasPermission(String perm) {
        if (GetContext() == null) {
            return false;
        }

        return ActivityCompat.checkSelfPermission(GetContext(), perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The rationale check is true only after the user has denied the permission before without
     * choosing not to be asked again.
     */
    public static boolean ShouldAskForPermission(String perm) {
        if (GetContext() == null) {
            return false;
        }

        return GetCurrActivity().shouldShowRequestPermissionRationale(perm);
    }

    /**
     * Starts from the device's API level and replaces it with the app's target SDK; if the package
     * lookup fails, the device level is returned.
     */
    public static int GetTargetSDKVersion() {
        int api = Build.VERSION.SDK_INT;
        try {
            PackageManager packageManager = GetContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getPackageInfo(GetContext().getPackageName(), 0).applicationInfo;
            api = applicationInfo.targetSdkVersion;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        return api;
    }

    /**
     * Rounds up through the base-2 logarithm: x = 5 gives log2 about 2.32, ceiling 3, result 1 <<
     * 3 = 8.
     */
    public static int RoundUpToNextPowerOf2( int x )
    {
        return 1 << (int)Math.ceil(Math.log(x)/Math.log(2));
    }

    /**
     * Halves the source size until it no longer exceeds the desired size, doubling the factor each
     * time. Example: 1000 and 300 go 1000, 500, 250, returning 4; a source already at or below the
     * target returns 1.
     */
    public static int GetResampleFactor(int sourceSize, int desiredSize)
    {
        int resampleFactor = 1;
        while (sourceSize > desiredSize) {
            // With a desired size below zero the halving reaches zero and would never stop, so
            // this check ends the loop.
            if (sourceSize == 0) {
                break;
            }
            sourceSize /= 2;
            resampleFactor *= 2;
        }

        return resampleFactor;
    }

    /**
     * Unity sends text as Base64 of UTF-8 bytes; any decode failure, including a null input, is
     * logged and yields an empty string.
     */
    public static String DecodeStringFromUnity(String str)
    {
        try {
            byte[] data = Base64.decode(str, Base64.DEFAULT);
            return new String(data, "UTF8");
        }
        catch (Exception e) {
            Log.e(TAG, "Exception while decoding string from Unity: " + str, e);
            return "";
        }
    }

    /**
     * The reverse of DecodeStringFromUnity; Base64.DEFAULT wraps long output with line breaks, and
     * any failure, such as a null input, yields an empty string.
     */
    public static String EncodeStringForUnity(String str)
    {
        try {
            byte[] data = str.getBytes("UTF8");
            return Base64.encodeToString(data, Base64.DEFAULT);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception while encoding string for Unity: " + str, e);
            return "";
        }
    }

    public static boolean IsDontKeepActivitiesOn() {
        ContentResolver resolver = GetContext().getApplicationContext().getContentResolver();
        // A missing setting counts as 0, meaning the "Don't keep activities" option is off.
        return Settings.System.getInt(resolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
    }

    public static boolean isDeviceGo() {
        // The low-RAM feature is only queried from API 27 (O_MR1); older devices always report
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            PackageManager pm = GetContext().getApplicationContext().getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_RAM_LOW);
        }
        return false;
    }

    public static void OpenDeveloperOptionsScreen() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        GetContext().startActivity(intent);
    }

    public static SharedPreferences GetSharedPreferences(String name) {
        if (GetContext() == null) {
            return null;
        }

        return GetContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void ClearSharedPreferences(String name) {
        if (GetContext() == null) {
            return;
        }

        SharedPreferences prefs = GetContext().getSharedPreferences(name, Context.MODE_PRIVATE);

        // commit writes synchronously, so the file is cleared on disk when this returns, unlike
        // the background apply in SetDefaultSharedPreferencesString.
        prefs.edit().clear().commit();
    }

    public static void ClearDefaultSharedPreferences() {
        if (GetContext() == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GetContext());
        prefs.edit().clear().commit();
    }

    /**
     * Returns the stored string Base64-encoded for Unity, or null when there is no context or the
     * key is absent.
     */
    public static String GetSharedPreferencesStringSanitized(String name, String key) {
        SharedPreferences p = GetSharedPreferences(name);
        String str = null;

        if (p != null) {
            str = p.getString(key, null);
        }

        if (str != null) {
            str = EncodeStringForUnity(str);
        }

        return str;
    }

    public static void SetDefaultSharedPreferencesString(String key, String value) {
        if (GetContext() == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GetContext());
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Checks in order: on API 30+ any bottom, left or right navigation-bar inset means true; on
     * API 29+ a navigation_mode setting of gesture navigation (2) returns false, while another or
     * a missing one falls through; otherwise the app's display size is compared with the real
     * screen size.
     */
    public static boolean IsSoftNavigationBar() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowManager wm = ((WindowManager)GetContext().getSystemService(Context.WINDOW_SERVICE));
                WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
                WindowInsets windowInsets = windowMetrics.getWindowInsets();
                Insets navBarInsets = windowInsets.getInsets(WindowInsets.Type.navigationBars());

                if ((navBarInsets.bottom > 0) || (navBarInsets.left > 0) || (navBarInsets.right > 0)) {
                    return true;
                }

            }
            catch (Throwable t) {
                Log.e(TAG, "Exception checking navigation bar insets", t);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                int mode = Settings.Secure.getInt(GetContext().getContentResolver(), "navigation_mode");
                if (mode == 2) {
                    return false;
                }
            }
            catch (Settings.SettingNotFoundException ignored) {}
            catch (Throwable t) {
                Log.e(TAG, "Exception reading navigation_mode", t);
            }
        }

        Point realSize = new Point();
        Point size = new Point();

        try {
            Display display = ((WindowManager) GetContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            display.getSize(size);
            display.getRealSize(realSize);
        }
        catch (Throwable t) {
            Log.e(TAG, "Exception checking for navigation bar", t);
        }

        // A smaller app area than the physical screen is taken as room used by a soft bar; if the
        // display lookup failed, both points stay at 0,0 and the result is false.
        return size.x < realSize.x || size.y < realSize.y;
    }

    /**
     * Any one of three signs counts: the ARC device-management feature, a device name ending in
     * "_cheets" or starting with "cheets_", or the PC feature; errors are logged and give false.
     */
    public static boolean IsRunningOnChromeOS() {
        try {
            if (GetContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
                return true;
            }
            if (Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+")) {
                return true;
            }
            if (GetContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PC)) {
                return true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error checking from Chrome OS", ex);
        }
        return false;
    }

    public static String GetAmazonAdvertisingID() {
        try {
            return Settings.Secure.getString(GetContext().getApplicationContext().getContentResolver(), "advertising_id");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A missing setting counts as tracking not limited; other exceptions are not caught here.
     */
    public static boolean GetAmazonLimitAdTrackingPreference() {
        try {
            return Settings.Secure.getInt(GetContext().getApplicationContext().getContentResolver(), "limit_ad_tracking") != 0;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    /**
     * Written by the background thread in RequestDeviceAdvertisingId and read by the getters;
     * until that thread finishes they hold these defaults.
     */
    private static String deviceAdvertisingID = "";
    private static boolean limitAdTrackingEnabled = false;
    /**
     * Runs on a new thread because AdvertisingIdClient blocks and must not be called on the main
     * thread; Unity is messaged afterwards even if the lookup failed, with the id left as it was.
     */
    public static void RequestDeviceAdvertisingId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GetContext());

                    deviceAdvertisingID = adInfo.getId();
                    limitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                }
                catch (Throwable t) { /* ignore */ }
                SendDeviceAdvertisingIdReadyMessage();
            }
        }).start();
    }

    public static String GetDeviceAdvertisingId() {
        if (GetContext() == null) {
            return null;
        }

        return deviceAdvertisingID;
    }

    public static boolean IsLimitAdTrackingEnabled() {
        if (GetContext() == null) {
            return false;
        }

        return limitAdTrackingEnabled;
    }

    /**
     * Calls OnDeviceAdvertisingId on Unity's AnalyticsManager object, passing the current id.
     */
    public static void SendDeviceAdvertisingIdReadyMessage() {
        UnityPlayer.UnitySendMessage("AnalyticsManager", "OnDeviceAdvertisingId", deviceAdvertisingID);
    }

    public static void DebugCrashApp() {
        Log.e(TAG, "DebugCrashApp() called on Android.");
        // Posts the crash to the UI thread so the exception is thrown there rather than on the
        // caller's thread.
        GetCurrActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugCrashAndroidApp();
            }
        });
    }

    public static void DebugCrashAndroidApp() {
        Log.e(TAG, "DebugCrashAndroidApp() called. Forcing an index out of bounds crash.");
        int[] intList = new int[1];

        int index = 100;

        // Index 100 in a one-element array throws ArrayIndexOutOfBoundsException while the log
        // text is built, so this log line is never written.
        Log.e(TAG, "Index out of bounds crash: " + intList[index]);
    }

    /// Get the Android window insets, if available.
    /// Returns an empty string if the insets can't be obtained.
    public static WindowInsets currentWindowInsets;
    /**
     * Below API 28 (P) returns null; otherwise reads the decor view's root insets once and caches
     * them, so later calls return the same text even if the insets change. A null read is left
     * uncached and retried on the next call.
     */
    public static String GetWindowInsets() {
        // If the API doesn't support getting the windowInsets object, return null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }

        // If the windowInsets object hasn't been set, set it
        if (currentWindowInsets == null) {
            currentWindowInsets = SFLUtils.GetCurrActivity().getWindow().getDecorView().getRootWindowInsets();
        }

        // Return the windowInsets object as a string. It's formatted by windowInsets.toString()
        return currentWindowInsets == null ? "" : currentWindowInsets.toString();
    }
}
