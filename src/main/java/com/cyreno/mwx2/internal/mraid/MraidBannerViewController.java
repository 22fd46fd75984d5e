/*
 * Shows an MRAID ad in a banner container. loadHtml builds an MraidView sized from the banner's
 * layout params, and onLoaded puts it into the banner. onExpand moves the view into a full-screen
 * overlay on the hosting activity, first recording bar, flag and system-UI states in screenStates;
 * onClose removes the overlay, replays those states and puts the view back in the banner. A
 * touch-down on the web view sets allowClicks, and each onOpen or onExpand consumes it, so one
 * touch authorizes at most one of them. Orientation, expansion and link opening all cast the
 * context to Activity.
 */
package com.cyreno.mwx2.internal.mraid;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cyreno.mwx2.MWXBrowser;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.Banner;
import com.cyreno.mwx2.internal.MWX2DeepLink;
import com.cyreno.mwx2.internal.MWX2OMManager;
import com.cyreno.mwx2.internal.util.ActivityUtil;
import com.cyreno.mwx2.internal.util.IntentUtil;

import java.util.Locale;

public class MraidBannerViewController extends MraidViewController<MraidBannerListener>
{
    /**
     * Container that shows the collapsed ad; its layout params supply the initial frame in
     * loadHtml, and the view returns here after onClose.
     */
    private Banner banner;
    /**
     * Overlay holding mraidView while expanded; set in onExpand and reset to null in onClose once
     * it is detached from the activity content.
     */
    private FrameLayout expandedView;
    /**
     * Overlay on the activity's content that holds mraidView while resized, placed where the
     * banner stands so that the ad's offsets count from the banner and the ad is not clipped to
     * it; null otherwise.
     */
    private FrameLayout resizedView;
    /**
     * Parent given to the ViewGroup constructor; null when the Context constructor is used
     * directly.
     */
    private ViewGroup viewGroup;
    /**
     * True from a completed onExpand until onClose, which does nothing while this is false.
     */
    private boolean expanded;
    private MraidBannerListener listener;
    /**
     * Keyed by ScreenState values; a key's presence means forceFullScreen saw that state before
     * hiding it, and restoreOriginalScreenState acts only on present keys and then clears the map.
     */
    private SparseArray<Object> screenStates;
    /**
     * Set true by each ACTION_DOWN on the web view and reset to false by onOpen and onExpand, so
     * script-driven opens or expands without a fresh touch are dropped.
     */
    public boolean allowClicks;
    /**
     * When "1", http(s) links go to an external ACTION_VIEW intent instead of MWXBrowser;
     * setMwxNativeBrowserClick turns null into "0".
     */
    private String mwxNativeBrowserClick;
    private MWX2OMManager omManager = null;
    /**
     * Holds the handler of the last "deeplink+" link opened by onOpen.
     */
    MWX2DeepLink deeplink;

    /**
     * The listener is stored both in the base class and here; setListener replaces only this copy,
     * which onExpanded, onCollapsed and onClicked use.
     */
    public MraidBannerViewController(Banner banner, Context context, MraidBannerListener listener)
    {
        super(context, listener);
        this.banner = banner;
        this.listener = listener;
        this.screenStates = new SparseArray<Object>();
    }
    
    public void setListener(MraidBannerListener listener)
    {
        this.listener = listener;
    }

    /**
     * Uses the parent view's own context, the hosting activity, for every later call.
     */
    public MraidBannerViewController(Banner banner, ViewGroup parent, MraidBannerListener listener)
    {
        this(banner, parent.getContext(), listener);

        viewGroup = parent;
    }

    /**
     * Reports only when the sent-URL count is strictly above the threshold, e.g. with
     * MWXSettings.excessiveURLCount at 10, 11 sent URLs report and 10 do not; a null view or
     * response skips it.
     */
    public void cleanup(AdResponse response) {
        if (mraidView != null && mraidView.sentURLCount > MWXSettings.excessiveURLCount && response != null )
        {
            sendExcessiveURL(mraidView.sentURLCount, response.getExcessiveUrl());
        }
    }
    public void setOmManager(MWX2OMManager manager) {
        this.omManager = manager;
    }

    /**
     * Each call creates a new MraidView and replaces the previous reference; nothing is attached
     * to the banner until onLoaded.
     */
    public void loadHtml(String html, String baseUrl, String failUrl, long failTime, boolean isOMEnabled)
    {
        try
        {
            if (destroyed) return;

            ViewGroup.LayoutParams params = banner.getLayoutParams();

            // The frame is built from the banner's layout-param width and height as given.
            mraidView = new MraidView(context, new Rect(0, 0, params.width, params.height), MraidPlacementType.INLINE, this.omManager);
            mraidView.setListener(this);

            // need to override to capture user interaction
            mraidView.webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        allowClicks = true;
                    }
                    // Returning false lets the WebView still handle the touch, so links and
                    // scrolling keep working while the flag is recorded.
                    return false;
                }
            });

            this.failUrl = failUrl;

            // The fail timer starts before the HTML load is issued, with failUrl already in place.
            startFailTimer(failTime);

            if (isOMEnabled) {
                mraidView.webView.OMEnabled = true;
            }
            else {
                mraidView.webView.OMEnabled = false;
            }
           
            mraidView.webView.loadDataWithBaseUrl(baseUrl, html, "text/html", "utf-8", null);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * When interstitial orientation is locked, or the ad forbids rotation without forcing one, the
     * current orientation family is kept but flips are allowed: reverse landscape becomes sensor
     * landscape, and reverse portrait or any other value becomes sensor portrait. Otherwise a
     * forced orientation wins, and with none forced every sensor orientation is allowed.
     */
    public void updateOrientation()
    {
        try
        {
            if (destroyed) return;

            // A context that is not an Activity makes this cast throw; the catch below absorbs it
            // and the requested orientation is left unchanged.
            final Activity activity = (Activity) context;
            if (activity == null || mraidView == null) return;

            boolean orientationLocked = MraidInterstitialActivity.getOrientationLocked(context);
            boolean allowOrientationChange = mraidView.allowOrientationChange;
            MraidOrientation forceOrientation = mraidView.forceOrientation;

            if (orientationLocked || (!allowOrientationChange && forceOrientation == MraidOrientation.NONE))
            {
                int originalOrientation = ActivityUtil.getScreenOrientation(context);

                switch (originalOrientation)
                {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;
                    default:
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        break;
                }
            }
            else
            {
                if (forceOrientation == MraidOrientation.PORTRAIT)
                {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
                else if (forceOrientation == MraidOrientation.LANDSCAPE)
                {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                else
                { // allow orientation
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                }
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Replaces whatever the banner showed with the ad view, marks it visible and then lets the
     * base class report success; with no view it reports failure instead. Exceptions here are
     * swallowed without logging.
     */
    @Override
    public void onLoaded(MraidView view)
    {
        try
        {
            if (mraidView != null)
            {
                mraidView.setIsVisible(true);
                banner.removeAllViews();
                banner.addView(mraidView);                
                super.onLoaded( view );
            }
            else
            {
                Log.e("MWX2", "mraidView is null");
                super.onFailed( view );
            }
        }
        catch(Throwable t)
        {
        }
    }

    @Override
    public void onReorient(MraidView view)
    {
        if (destroyed) return;

        updateOrientation();
    }

    /**
     * Requires a touch since the last open or expand. The view is detached from the banner before
     * being added to ExpandView, because a view can have only one parent, and screen state is
     * saved by forceFullScreen before the full-screen frame is measured.
     */
    @Override
    public void onExpand(MraidView view, Uri exitTrackerUrl)
    {
        try
        {
            if (destroyed) return;

            if (!allowClicks) {
                Log.e("MWX2", "expand too soon");
                return;
            }
            // Consumed before expanding, so a second expand request needs another touch.
            allowClicks = false;

            if (mraidView != null)
            {
                mraidView.setState(MraidState.EXPANDED);
                banner.removeAllViews();
                mraidView.setIsVisible(true);

                updateOrientation();

                int orientation = ActivityUtil.getScreenOrientation(context);

                // Tells the ad the rotation in degrees: landscape 90, reverse landscape -90,
                // portrait 0, reverse portrait 180, and any other value 0.
                switch (orientation)
                {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 90));
                        break;

                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", -90));
                        break;

                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                        break;

                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 180));
                        break;

                    default:
                        mraidView.inject(String.format(Locale.US, "mraid.orientation.set(%s)", 0));
                        break;
                }

                forceFullScreen();

                WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
                Display display = wm.getDefaultDisplay();

                DisplayMetrics metrics = new DisplayMetrics();
                // getRealMetrics reports the whole display, including areas used by system bars,
                // which forceFullScreen has just hidden.
                display.getRealMetrics( metrics );

                mraidView.setFrame( new Rect(0, 0, metrics.widthPixels, metrics.heightPixels));

                expandedView = new ExpandView( context );
                expandedView.addView( mraidView );
                ((Activity )context).addContentView( expandedView , new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );

                expanded = true;

                if (listener != null)
                {
                    listener.onExpanded( this );
                }
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public void onAdExpired(MraidView view) {
        // do nothing
    }

    @Override
    public void onResize(MraidView view) 
    {
        if (destroyed || expanded || mraidView == null || resizedView != null) return;
        FrameLayout content = (FrameLayout) ((Activity) context).findViewById(android.R.id.content);
        int[] bannerAt = new int[2];
        int[] contentAt = new int[2];
        banner.getLocationInWindow(bannerAt);
        content.getLocationInWindow(contentAt);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = bannerAt[0] - contentAt[0];
        params.topMargin = bannerAt[1] - contentAt[1];
        banner.removeAllViews();
        resizedView = new FrameLayout(context);
        resizedView.addView(mraidView);
        content.addView(resizedView, params);
    }

    /**
     * Undoes onResize by putting the view back in the banner, and onExpand in reverse: drops the
     * overlay, replays saved screen state, then reattaches the view. Emptying the overlay first
     * gives mraidView no parent, and the getParent check keeps it from being added to the banner
     * twice.
     */
    @Override public void onClose(MraidView view)
    {
        try
        {
            if (destroyed) return;
            if (resizedView != null)
            {
                resizedView.removeAllViews();
                ((ViewGroup) resizedView.getParent()).removeView(resizedView);
                resizedView = null;
                banner.addView(mraidView);
            }
            if (!expanded) return;

            if (expandedView != null)
            {
                expandedView.removeAllViews();
                FrameLayout layout = (FrameLayout) ((Activity) context).findViewById(android.R.id.content);
                layout.removeView( expandedView );
                expandedView = null;
            }
            restoreOriginalScreenState();

            if (mraidView != null && mraidView.getParent() == null )
            {
                banner.addView( mraidView );
            }
            expanded = false;
            if (listener != null)
            {
                listener.onCollapsed( this );
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    @Override
    public void onOpen(MraidView view, Uri uri)
    {
        if (destroyed) return;
        Activity activity = (Activity) context;

        // prevent too many clicks too soon
        if (!allowClicks) {
            Log.e("MWX2", "banner click too soon");
            return;
        }
        allowClicks = false;

        // onClicked fires before any navigation is attempted, so it is reported even when the
        // activity is null or the launch then fails.
        if (listener != null) listener.onClicked( this );

        if (activity == null) return;

        try
        {
            if(IntentUtil.isGooglePlayUrl(uri.toString()))
            {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            else if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("deeplink+")) {

                try
                {
                    // Kept in a field so the handler outlives this call.
                    deeplink = new MWX2DeepLink(activity, uri);
                    deeplink.open();
                }
                catch( Throwable t )
                {
                    t.printStackTrace();
                }
            }
            else if (uri.getScheme() != null && uri.getScheme().equals("mopubnativebrowser"))
            {
                String inner = uri.getQueryParameter("url");
                inner = Uri.decode(inner);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(inner)));
            }
            else
            {
                if ((mwxNativeBrowserClick != null && mwxNativeBrowserClick.equals("1")) || !uri.getScheme().toLowerCase(Locale.US).startsWith("http")) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                else {
                    MWXBrowser.open(activity, Uri.decode(uri.toString()));
                    // Zero animations make the in-app browser appear without a transition.
                    activity.overridePendingTransition(0, 0);
                }
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Overlay used while expanded; on rotation or other configuration changes it resizes the ad
     * frame to the new full display size.
     */
    private class ExpandView extends FrameLayout
    {
        public ExpandView(Context context)
        {
            super( context );
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (destroyed) return;
            if( mraidView == null ) return;

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics( metrics );

            mraidView.setFrame( new Rect( 0, 0, metrics.widthPixels, metrics.heightPixels ) );
        }
    }

    /**
     * Records which states are on before changing anything, so restoreOriginalScreenState can
     * replay them: window flags, either action bar's visibility, the title bar's visibility value
     * and the decor view's system UI flags. Then it hides the bars and switches to immersive full
     * screen.
     */
    private void forceFullScreen() {
        try {
            if (destroyed) return;

            Activity a = (Activity) context;
            int flags = a.getWindow().getAttributes().flags;
            if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                screenStates.put(ScreenState.FULL_SCREEN_FLAG.getValue(), ScreenState.FULL_SCREEN_FLAG);
            }
            if ((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0) {
                screenStates.put(ScreenState.FORCE_NOT_FULLSCREEN_FLAG.getValue(), ScreenState.FORCE_NOT_FULLSCREEN_FLAG);
            }

            ActionBar actionBar = a.getActionBar();
            if (actionBar != null) {
                if (actionBar.isShowing()) {
                    screenStates.put(ScreenState.ACTION_BAR_ENABLED.getValue(), ScreenState.ACTION_BAR_ENABLED);
                }
                // Hidden even if it was already hidden; only a showing bar gets a key, so restore
                // shows only bars that were visible.
                actionBar.hide();
            }

            boolean appCompatHidActionBar = false;
            if (a instanceof AppCompatActivity) {
                androidx.appcompat.app.ActionBar supportActionBar = ((AppCompatActivity)a).getSupportActionBar();
                if (supportActionBar != null) {
                    if (supportActionBar.isShowing()) {
                        screenStates.put(ScreenState.SUPPORT_ACTION_BAR_ENABLED.getValue(),
                                ScreenState.SUPPORT_ACTION_BAR_ENABLED);
                    }
                    supportActionBar.hide();
                    appCompatHidActionBar = true;
                }
            }

            // The title bar is touched only when neither kind of action bar was found.
            if (actionBar == null && !appCompatHidActionBar) {
                // If the action bar was non null, it probably hid the title bar already.
                View titleContainer = null;
                try {
                    // A missing title view makes findViewById return null, and the resulting
                    // NullPointerException is caught below, leaving titleContainer null.
                    titleContainer = (View) a.findViewById(android.R.id.title).getParent();
                } catch (NullPointerException npe) {
                    // No title bar found.
                }

                if (titleContainer != null) {
                    screenStates.put(ScreenState.TITLE_BAR_ENABLED.getValue(), titleContainer.getVisibility());
                    titleContainer.setVisibility(View.GONE);
                }
            }

            // Remember the current system UI visibility so it can be restored on close
            final int systemUiVisibility = a.getWindow().
                    getDecorView().getSystemUiVisibility();
            // Stored as a boxed Integer; restoreOriginalScreenState unboxes it with an Integer
            // cast.
            screenStates.put(ScreenState.SYSTEM_UI_VISIBILITY.getValue(), systemUiVisibility);

            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            a.getWindow().getDecorView().setSystemUiVisibility( 0
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    );

        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Puts back what forceFullScreen changed: the full-screen flag stays only if it was set
     * before, and otherwise it acts only on keys recorded by forceFullScreen, so a bar that was
     * hidden before expanding stays hidden.
     */
    private void restoreOriginalScreenState() {
        if (destroyed) return;

        Activity a = (Activity)context;

        if (screenStates.indexOfKey(ScreenState.FULL_SCREEN_FLAG.getValue()) < 0) {
            a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (screenStates.indexOfKey(ScreenState.FORCE_NOT_FULLSCREEN_FLAG.getValue()) >= 0) {
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        if (screenStates.indexOfKey(ScreenState.ACTION_BAR_ENABLED.getValue()) >= 0) {
            ActionBar actionBar = a.getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }

        if (screenStates.indexOfKey(ScreenState.SUPPORT_ACTION_BAR_ENABLED.getValue()) >= 0) {
            // This key is stored only when the activity is an AppCompatActivity, so the cast
            // matches it.
            androidx.appcompat.app.ActionBar supportActionBar = ((AppCompatActivity)a).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.show();
            }
        }

        if (screenStates.indexOfKey(ScreenState.TITLE_BAR_ENABLED.getValue()) >= 0) {
            View title = a.findViewById(android.R.id.title);
            if (title != null) {
                ((View) title.getParent()).setVisibility((Integer) screenStates.get(ScreenState.TITLE_BAR_ENABLED.getValue()));
            }
        }

        if (screenStates.indexOfKey(ScreenState.SYSTEM_UI_VISIBILITY.getValue()) >= 0) {
            a.getWindow().getDecorView().
                    setSystemUiVisibility((Integer) screenStates.get(ScreenState.SYSTEM_UI_VISIBILITY.getValue()));
        }

        // Clearing makes the next expand record a fresh set of states rather than reuse this one.
        screenStates.clear();
    }

    /**
     * Null becomes "0", so only an explicit "1" sends http links outside the app.
     */
    public void setMwxNativeBrowserClick(String mwxNativeBrowserClick) {
        this.mwxNativeBrowserClick = mwxNativeBrowserClick;
        if (this.mwxNativeBrowserClick == null) {
            this.mwxNativeBrowserClick = "0";
        }
    }
}
