/*
 * Holds the web view of one MRAID ad. The HTML is loaded with a small mraid object in front of it;
 * the ad's mraid calls come back as mraid://command?parameters links, which the web view client
 * turns into listener events (expand, resize, close, open, setOrientationProperties), and any
 * other link the ad follows is an open. Resize and close change the frame and state here; expand
 * is left to the listener, which sets the state. When OM is enabled, the OM display session is
 * created for the web view before the HTML loads.
 */
package com.cyreno.mwx2.internal.mraid;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.MWX2OMManager;

import java.util.Locale;

/**
 * Places itself from a Rect through FrameLayout layout params and fills that area with the web
 * view. The state starts as LOADING, and only the first finished page moves it to DEFAULT.
 */
public class MraidView extends FrameLayout
{
    public interface Listener
    {
        void onLoaded(MraidView view);

        void onFailed(MraidView view);

        /**
         * Sent after a setOrientationProperties call, once allowOrientationChange and
         * forceOrientation already hold the new values.
         */
        void onReorient(MraidView view);

        /**
         * exitTrackerUrl is null when the ad calls expand without a URL. This class does not
         * change the frame or the state for an expand, so the listener must do both.
         */
        void onExpand(MraidView view, Uri exitTrackerUrl);

        void onAdExpired(MraidView view);

        /**
         * Sent after the frame and the RESIZED state are already in place.
         */
        void onResize(MraidView view);

        /**
         * Sent only when closing from EXPANDED or RESIZED, after the frame is back to the default
         * and the state is DEFAULT.
         */
        void onClose(MraidView view);

        /**
         * Used for the mraid open command and for every other link the page tries to load.
         */
        void onOpen(MraidView view, Uri uri);
    }

    private static final String MRAID_JS = "<script>window.mraid={state:'loading',viewable:false,resizeProperties:{},"
            + "orientation:{set:function(d){mraid.degrees=d;}},"
            + "getState:function(){return mraid.state;},isViewable:function(){return mraid.viewable;},"
            + "setState:function(s){mraid.state=s;},setViewable:function(v){mraid.viewable=v;},"
            + "call:function(c,q){location.href='mraid://'+c+(q?'?'+q:'');},"
            + "expand:function(u){mraid.call('expand',u?'url='+encodeURIComponent(u):'');},"
            + "setResizeProperties:function(p){mraid.resizeProperties=p;},"
            + "resize:function(){var p=mraid.resizeProperties;mraid.call('resize','width='+p.width+'&height='+p.height"
            + "+'&offsetX='+(p.offsetX||0)+'&offsetY='+(p.offsetY||0));},"
            + "close:function(){mraid.call('close');},"
            + "open:function(u){mraid.call('open','url='+encodeURIComponent(u));},"
            + "setOrientationProperties:function(p){mraid.call('setOrientationProperties','allowOrientationChange='"
            + "+p.allowOrientationChange+'&forceOrientation='+p.forceOrientation);}};</script>";

    public final MraidWebView webView;
    /**
     * Links the ad has sent out, mraid opens included.
     */
    public int sentURLCount;
    public boolean allowOrientationChange = true;
    public MraidOrientation forceOrientation = MraidOrientation.NONE;
    /**
     * The frame that a close returns to, kept from construction.
     */
    private final Rect defaultFrame;
    private final MraidPlacementType placementType;
    private final MWX2OMManager omManager;
    private Listener listener;
    /**
     * The Java-side copy of the state, which the close command checks. setState keeps it equal to
     * the script's mraid.state.
     */
    private MraidState state = MraidState.LOADING;
    /**
     * Set by the first onPageFinished. Later page loads do not report loaded again, and errors
     * after that point are not reported as failures.
     */
    private boolean loaded;

    public MraidView(Context context, Rect frame, MraidPlacementType placementType, MWX2OMManager omManager)
    {
        super(context);
        this.defaultFrame = frame;
        this.placementType = placementType;
        this.omManager = omManager;
        webView = new MraidWebView(context);
        // JavaScript must be on, or the mraid object in front of the HTML never runs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MraidWebViewClient());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setFrame(frame);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Lowercasing gives the names that mraid.getState returns. For example, RESIZED injects
     * mraid.setState('resized').
     */
    public void setState(MraidState state)
    {
        this.state = state;
        inject("mraid.setState('" + state.name().toLowerCase(Locale.US) + "')");
    }

    /**
     * INVISIBLE still takes up its layout space. The ad's viewable flag changes with it.
     */
    public void setIsVisible(boolean visible)
    {
        setVisibility(visible ? VISIBLE : INVISIBLE);
        inject("mraid.setViewable(" + visible + ")");
    }

    public void inject(String js)
    {
        webView.evaluateJavascript(js, null);
    }

    /**
     * Example: Rect(10, 20, 330, 70) gives a 320 by 50 view with left margin 10 and top margin 20.
     */
    public void setFrame(Rect frame)
    {
        LayoutParams params = new LayoutParams(frame.width(), frame.height());
        params.leftMargin = frame.left;
        params.topMargin = frame.top;
        setLayoutParams(params);
    }

    public class MraidWebView extends WebView
    {
        /**
         * Set by the owner before loading. Together with a non-null OM manager, it decides whether
         * an OM display session is made.
         */
        public boolean OMEnabled;

        MraidWebView(Context context)
        {
            super(context);
        }

        /**
         * The name differs in case from WebView.loadDataWithBaseURL, so this is a new method and
         * not an override. Only this path adds the mraid script and the OM session.
         */
        public void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
        {
            if (OMEnabled && omManager != null)
            {
                String version = null;
                try
                {
                    // The app's versionName for the OM session. It stays null if the package
                    // lookup throws, and the session is still created.
                    version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                }
                catch (Exception e)
                {
                    // No version for the OM partner.
                }
                // The session is created before the HTML loads, so it exists when the ad page
                // starts.
                omManager.createDisplaySession(this, version);
            }
            // The script comes before the ad's own markup, so window.mraid exists before any ad
            // script uses it.
            loadDataWithBaseURL(baseUrl, MRAID_JS + data, mimeType, encoding, historyUrl);
        }
    }

    private class MraidWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Only the first finished page counts.
            if (loaded) return;
            loaded = true;
            // setState(DEFAULT) runs before onLoaded, so the ad already sees 'default' when the
            // listener hears of the load.
            setState(MraidState.DEFAULT);
            if (listener != null) listener.onLoaded(MraidView.this);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // Only a main-frame error that comes before the load reports a failure. Failing images
            // or scripts inside the ad are ignored.
            if (!loaded && request.isForMainFrame() && listener != null) listener.onFailed(MraidView.this);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);
            // Any non-mraid link is counted and handed to onOpen. Returning true keeps the web
            // view from navigating away from the ad.
            if (!"mraid".equals(uri.getScheme()))
            {
                sentURLCount++;
                if (listener != null) listener.onOpen(MraidView.this, uri);
                return true;
            }
            // Without a listener, mraid commands are dropped and neither the frame nor the state
            // changes.
            if (listener == null) return true;
            String command = uri.getHost();
            if ("expand".equals(command))
            {
                String exitUrl = uri.getQueryParameter("url");
                listener.onExpand(MraidView.this, exitUrl == null ? null : Uri.parse(exitUrl));
            }
            else if ("resize".equals(command) && placementType == MraidPlacementType.INLINE)
            {
                // The ad gives dp, and multiplying by density turns it into pixels. For example,
                // width 320 at density 2.0 gives 640 px. A missing offset counts as 0.
                float density = getResources().getDisplayMetrics().density;
                int width, height, x, y;
                String offsetX = uri.getQueryParameter("offsetX"), offsetY = uri.getQueryParameter("offsetY");
                try
                {
                    width = (int) (Integer.parseInt(uri.getQueryParameter("width")) * density);
                    height = (int) (Integer.parseInt(uri.getQueryParameter("height")) * density);
                    x = offsetX == null ? 0 : (int) (Integer.parseInt(offsetX) * density);
                    y = offsetY == null ? 0 : (int) (Integer.parseInt(offsetY) * density);
                }
                catch (NumberFormatException e)
                {
                    // Resize properties were not set.
                    return true;
                }
                setFrame(new Rect(x, y, x + width, y + height));
                setState(MraidState.RESIZED);
                listener.onResize(MraidView.this);
            }
            else if ("close".equals(command) && (state == MraidState.EXPANDED || state == MraidState.RESIZED))
            {
                // Close only acts from EXPANDED or RESIZED. In LOADING or DEFAULT it does nothing
                // here.
                setFrame(defaultFrame);
                setState(MraidState.DEFAULT);
                listener.onClose(MraidView.this);
            }
            else if ("open".equals(command))
            {
                // An mraid open counts toward sentURLCount just like a followed link.
                sentURLCount++;
                listener.onOpen(MraidView.this, Uri.parse(uri.getQueryParameter("url")));
            }
            else if ("setOrientationProperties".equals(command))
            {
                // Any value other than "false" allows orientation change, including a missing
                // parameter.
                allowOrientationChange = !"false".equals(uri.getQueryParameter("allowOrientationChange"));
                String force = uri.getQueryParameter("forceOrientation");
                try
                {
                    // For example, "landscape" becomes LANDSCAPE.
                    forceOrientation = MraidOrientation.valueOf(force.toUpperCase(Locale.US));
                }
                catch (RuntimeException e)
                {
                    // No value, or one that names no orientation, such as "undefined": none is forced.
                    forceOrientation = MraidOrientation.NONE;
                }
                // Sent on every setOrientationProperties call, even when nothing changed.
                listener.onReorient(MraidView.this);
            }
            return true;
        }
    }
}
