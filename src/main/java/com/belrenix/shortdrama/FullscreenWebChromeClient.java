/*
 * Puts a web video's fullscreen view on top of the activity's decor view and hides the system
 * bars, then undoes both when fullscreen ends. customView and customViewCallback are always set
 * together on show and cleared together on hide. While customView is non-null, isShowingCustomView
 * reports true, and the back-press test relies on that state.
 */
package com.belrenix.shortdrama;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/** Shows a web video's fullscreen view over the whole activity, which Capacitor's client refuses. */
public class FullscreenWebChromeClient extends BridgeWebChromeClient {
    private final Activity activity;
    private final WebView webView;
    private View customView;
    private CustomViewCallback customViewCallback;

    public FullscreenWebChromeClient(Bridge bridge, Activity activity, WebView webView) {
        super(bridge);
        this.activity = activity;
        this.webView = webView;
    }

    public boolean isShowingCustomView() {
        return customView != null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one fullscreen view at a time; a second request is refused.
        if (customView != null) {
            // The refused view's callback is told at once that it is hidden, so the page drops its
            // fullscreen request.
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Swiping shows the bars for a moment, and they then hide again.
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), webView);
        bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        bars.hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
        WindowCompat.getInsetsController(activity.getWindow(), webView).show(WindowInsetsCompat.Type.systemBars());
        // The fields are cleared before the callback runs. A nested onHideCustomView from inside
        // the callback then returns early and does not remove the view twice.
        CustomViewCallback callback = customViewCallback;
        customView = null;
        customViewCallback = null;
        callback.onCustomViewHidden();
    }
}
