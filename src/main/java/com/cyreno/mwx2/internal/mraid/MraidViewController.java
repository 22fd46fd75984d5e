/*
 * Base of the controllers that show an MRAID ad: holds the context, the listener and the
 * MraidView, and receives the view's events. A fail timer started before a load reports onFailed
 * and fires the fail URL unless the view reports loaded first. A view that failed is no longer
 * heard, so a page that finishes after it is not reported loaded. destroy stops all of it.
 */
package com.cyreno.mwx2.internal.mraid;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cyreno.mwx2.internal.util.HttpUtil;

public abstract class MraidViewController<L extends MraidViewController.Listener> implements MraidView.Listener
{
    public interface Listener
    {
        void onLoaded(MraidViewController<?> controller);

        void onFailed(MraidViewController<?> controller);
    }

    protected Context context;
    protected L listener;
    protected MraidView mraidView;
    protected boolean destroyed;
    protected String failUrl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable failTimer = new Runnable()
    {
        @Override
        public void run()
        {
            onFailed(mraidView);
        }
    };

    protected MraidViewController(Context context, L listener)
    {
        this.context = context;
        this.listener = listener;
    }

    protected void startFailTimer(long failTime)
    {
        handler.removeCallbacks(failTimer);
        handler.postDelayed(failTimer, failTime);
    }

    @Override
    public void onLoaded(MraidView view)
    {
        handler.removeCallbacks(failTimer);
        if (!destroyed && listener != null) listener.onLoaded(this);
    }

    @Override
    public void onFailed(MraidView view)
    {
        handler.removeCallbacks(failTimer);
        if (destroyed) return;
        if (view != null) view.setListener(null);
        HttpUtil.fire(failUrl);
        if (listener != null) listener.onFailed(this);
    }

    /**
     * Tells the ad server, at its excessive-URL address, how many URLs the ad sent.
     */
    protected void sendExcessiveURL(int count, String url)
    {
        if (url == null || url.isEmpty()) return;
        HttpUtil.fire(Uri.parse(url).buildUpon().appendQueryParameter("count", String.valueOf(count)).toString());
    }

    public void destroy()
    {
        destroyed = true;
        handler.removeCallbacks(failTimer);
        if (mraidView != null) mraidView.webView.destroy();
    }
}
