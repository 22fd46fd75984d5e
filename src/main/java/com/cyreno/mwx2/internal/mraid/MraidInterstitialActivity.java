/*
 * The full-screen host of MRAID interstitials. Banners ask it only whether the hosting activity's
 * orientation is locked by its manifest entry.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

public class MraidInterstitialActivity extends Activity
{
    /**
     * True when the context is an activity whose manifest entry fixes its orientation; a free
     * (unspecified, sensor or user) orientation, or any other context, is not locked.
     */
    public static boolean getOrientationLocked(Context context)
    {
        try
        {
            Activity activity = (Activity) context;
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            switch (info.screenOrientation)
            {
                case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
                case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
                case ActivityInfo.SCREEN_ORIENTATION_USER:
                case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
                    return false;
                default:
                    return true;
            }
        }
        catch (Throwable t)
        {
            return false;
        }
    }
}
