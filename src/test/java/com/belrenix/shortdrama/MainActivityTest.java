/*
 * Tests MainActivity's startup, its handling of a stored web asset path and the order of back
 * presses, all under Robolectric. launchWith fakes the installed version code and seeds
 * Capacitor's CapWebViewSettings preferences before each start, so the stored serverBasePath can
 * be read once the activity is up. The back test opens a custom view through
 * FullscreenWebChromeClient and steps through three presses.
 */
package com.belrenix.shortdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {
    @Test
    public void startBuildsTheBridgeWithTheSevenPlugins() {
        Bridge bridge = start().getBridge();
        for (String name : new String[] {"RecoveryCredential", "InvitePoster", "SeriesPoster", "VideoDownload",
            "AppUpdate", "InstallationIdentity", "TextClipboard"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        // Media may start playing without a user gesture.
        assertFalse(webView().getSettings().getMediaPlaybackRequiresUserGesture());
        assertTrue(shadowOf(webView()).getWebChromeClient() instanceof FullscreenWebChromeClient);
    }

    @Test
    public void webAssetPathIsRemovedOnFirstLaunchAndNewVersionOnly() throws Exception {
        // The three launches share one preferences file, and each writes lastBinaryVersionCode
        // equal to the version it starts. The path is cleared on the first launch, kept on a
        // relaunch at the same version, and cleared after moving to version 2.
        assertNull("first launch", launchWith("/data/hot/1", 1));
        assertEquals("relaunch", "/data/hot/2", launchWith("/data/hot/2", 1));
        assertNull("upgrade", launchWith("/data/hot/3", 2));
    }

    /** Starts the app at this version with a stored web asset path, which the bridge leaves alone. */
    private String launchWith(String serverBasePath, long version) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        // Installing the changed info again makes the package manager report this version code.
        info.setLongVersionCode(version);
        shadowOf(manager).installPackage(info);
        SharedPreferences web = context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
        web.edit().putString("serverBasePath", serverBasePath)
            .putString("lastBinaryVersionCode", String.valueOf(version))
            .putString("lastBinaryVersionName", String.valueOf(info.versionName)).commit();
        start();
        return web.getString("serverBasePath", null);
    }

    @Test
    public void backLeavesFullscreenFirstThenGoesBackInHistoryThenFinishes() {
        start();
        FullscreenWebChromeClient client = (FullscreenWebChromeClient) shadowOf(webView()).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};
        // The lambda serves as the CustomViewCallback and records that the hide was reported.
        client.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(client.isShowingCustomView());
        assertSame(activity.getWindow().getDecorView(), video.getParent());

        // Two history entries, so there is one page to go back to.
        shadowOf(webView()).pushEntryToHistory("https://localhost/");
        shadowOf(webView()).pushEntryToHistory("https://localhost/next");
        // The first press only leaves fullscreen: the callback has run, the view is detached and
        // goBack was not called.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(client.isShowingCustomView());
        assertNull(video.getParent());
        assertEquals(0, shadowOf(webView()).getGoBackInvocations());

        // The second press goes back one page and leaves the activity running.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no earlier page left, the third press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
