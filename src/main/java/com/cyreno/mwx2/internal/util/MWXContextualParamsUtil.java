/*
 * Device and session readings that ad requests carry. Device values are read from the Android
 * APIs at the time of the call; session values (duration, impressions, clicks, last clicked
 * domain) are kept per ad type for the life of the process.
 */
package com.cyreno.mwx2.internal.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Every member is static. The counters are EnumMaps keyed by ad type, and a missing key reads as
 * 0.
 */
public class MWXContextualParamsUtil {

	public enum AdType {
		NONE,
		MWX_BANNER,
		MWX_INTERSTITIAL
	}

	/**
	 * Fixed when the class initializes. elapsedRealtime keeps counting through deep sleep and is
	 * not affected by changes to the wall clock.
	 */
	private static final long sessionStart = SystemClock.elapsedRealtime();
	/**
	 * Changed only by recordImpression and read through getImpDepth.
	 */
	private static final Map<AdType, Integer> impressions = new EnumMap<>(AdType.class);
	private static final Map<AdType, Integer> clicks = new EnumMap<>(AdType.class);
	/**
	 * Wall-clock milliseconds from System.currentTimeMillis, stored by recordClick.
	 */
	private static final Map<AdType, Long> lastClicked = new EnumMap<>(AdType.class);
	/**
	 * May hold a null host after setLastDomain with a null URL or a URL that has no host.
	 */
	private static final Map<AdType, String> lastDomains = new EnumMap<>(AdType.class);
	/**
	 * Video skip and click type; -1 until a video ad reports one.
	 */
	private static int lastSkip = -1;
	private static int lastVastClickType = -1;

	/**
	 * The size of the data partition in bytes, found as block count times block size. For example,
	 * 1,000,000 blocks of 4096 bytes gives 4,096,000,000.
	 */
	public static long getTotalInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	/**
	 * Counts only the blocks free for the app's use, so it can be smaller than the total free
	 * space.
	 */
	public static long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	/**
	 * True on the first output that is a wired headset, wired headphones, Bluetooth A2DP or a USB
	 * headset. The built-in speaker and other outputs do not count.
	 */
	public static boolean isHeadsetPluggedIn(Context ctx) {
		for (AudioDeviceInfo device : audio(ctx).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			int type = device.getType();
			if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
					|| type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
				return true;
			}
		}
		return false;
	}

	public static int getBatteryPercentage(Context ctx) {
		return battery(ctx).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
	}

	public static boolean isDeviceCharging(Context ctx) {
		return battery(ctx).isCharging();
	}

	public static boolean isDeviceInPowerSaveMode(Context ctx) {
		return ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
	}

	public static boolean isDeviceNightModeEnabled(Context ctx) {
		// Masking uiMode keeps only its night bits, so both UI_MODE_NIGHT_NO and
		// UI_MODE_NIGHT_UNDEFINED read as false.
		return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * Seconds since the SDK was first used in this process.
	 */
	public static long getSessionDuration() {
		// Integer division truncates, so 59,999 ms gives 59.
		return (SystemClock.elapsedRealtime() - sessionStart) / 1000;
	}

	public static boolean isUnity() {
		try {
			// Detects Unity by whether its player class can be loaded.
			Class.forName("com.unity3d.player.UnityPlayer");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static void recordImpression(AdType adType) {
		// Read-then-put increment: the first impression of a type goes from 0 to 1.
		impressions.put(adType, getImpDepth(adType) + 1);
	}

	public static void recordClick(AdType adType) {
		clicks.put(adType, getClickCount(adType) + 1);
		// Each click also replaces the stored time of the last click.
		lastClicked.put(adType, System.currentTimeMillis());
	}

	public static int getClickCount(AdType adType) {
		Integer count = clicks.get(adType);
		return count == null ? 0 : count;
	}

	/**
	 * Time of the last click on this ad type in milliseconds since the epoch, or 0.
	 */
	public static long getLastClicked(AdType adType) {
		Long time = lastClicked.get(adType);
		return time == null ? 0 : time;
	}

	public static int getImpDepth(AdType adType) {
		Integer count = impressions.get(adType);
		return count == null ? 0 : count;
	}

	public static boolean isInAirplaneMode(Context ctx) {
		// A missing setting counts as 0, which means off.
		return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static boolean isInDoNotDisturbNode(Context ctx) {
		int filter = ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter();
		// Only INTERRUPTION_FILTER_ALL lets everything through. PRIORITY, ALARMS and NONE all read
		// as do-not-disturb, and UNKNOWN does not.
		return filter != NotificationManager.INTERRUPTION_FILTER_ALL && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
	}

	/**
	 * The ringer mode: AudioManager's RINGER_MODE_SILENT, RINGER_MODE_VIBRATE or RINGER_MODE_NORMAL.
	 */
	public static int getRingMuteStatus(Context ctx) {
		return audio(ctx).getRingerMode();
	}

	/**
	 * The cellular radio generation, or null when it is unknown or may not be read.
	 */
	public static String radio(Context ctx) {
		try {
			switch (((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDataNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
					return "2g";
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					return "3g";
				case TelephonyManager.NETWORK_TYPE_LTE:
					return "4g";
				case TelephonyManager.NETWORK_TYPE_NR:
					return "5g";
				// Network types not listed above, HSDPA for example, fall here and give null.
				default:
					return null;
			}
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * "wifi", "cellular" or "ethernet" for the active network, or null without one.
	 */
	public static String networkType(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The transports are checked in order, so a network that has both Wi-Fi and cellular
		// reports "wifi". A network with only another transport, such as Bluetooth, gives null.
		NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
		if (caps == null) {
			return null;
		} else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
			return "wifi";
		} else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
			return "cellular";
		} else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
			return "ethernet";
		}
		return null;
	}

	public static String lastDomain(AdType adType) {
		return lastDomains.get(adType);
	}

	/**
	 * Keeps the host of the clickthrough URL; a missing URL clears it.
	 */
	public static void setLastDomain(AdType adType, String clickthroughUrl) {
		lastDomains.put(adType, clickthroughUrl == null ? null : Uri.parse(clickthroughUrl).getHost());
	}

	public static int lastSkip() {
		return lastSkip;
	}

	public static int lastVastClickType() {
		return lastVastClickType;
	}

	public static JSONArray getAudioOutputs(Context ctx) {
		JSONArray names = new JSONArray();
		for (AudioDeviceInfo device : audio(ctx).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			// String.valueOf turns a null product name into "null", so each output still gets an
			// entry.
			names.put(String.valueOf(device.getProductName()));
		}
		return names;
	}

	public static JSONArray getAudioOutputTypes(Context ctx) {
		return deviceTypes(ctx, AudioManager.GET_DEVICES_OUTPUTS);
	}

	public static JSONArray getAudioInputTypes(Context ctx) {
		return deviceTypes(ctx, AudioManager.GET_DEVICES_INPUTS);
	}

	/**
	 * The AudioDeviceInfo TYPE_ values of the devices that match flags, in the order AudioManager
	 * returns them.
	 */
	private static JSONArray deviceTypes(Context ctx, int flags) {
		JSONArray types = new JSONArray();
		for (AudioDeviceInfo device : audio(ctx).getDevices(flags)) {
			types.put(device.getType());
		}
		return types;
	}

	/**
	 * Looks up the system service on every call, with no caching.
	 */
	private static AudioManager audio(Context ctx) {
		return (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
	}

	private static BatteryManager battery(Context ctx) {
		return (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
	}
}
