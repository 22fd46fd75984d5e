/*
 * Reads the screen orientation an activity is in, as an ActivityInfo.SCREEN_ORIENTATION_* value.
 */
package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class ActivityUtil {

	/**
	 * The configuration gives portrait or landscape, and the display rotation tells whether it is
	 * reversed: on a device whose natural orientation is portrait, rotations 180 and 270 reverse
	 * portrait and landscape, and on a natural landscape device 90 and 180 do.
	 */
	public static int getScreenOrientation(Context context) {
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		boolean naturalPortrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) != landscape;
		boolean reversed = naturalPortrait
				? (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
				: (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180);
		if (landscape) {
			return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}
}
