/*
 * Hosts the Capacitor bridge. Before the bridge is created, it drops a stored web asset base path
 * whenever the installed APK version code changes, and it registers the app's native plugins.
 * Afterwards it installs a fullscreen-capable WebChromeClient, and the back button first leaves
 * fullscreen, then goes back in web history.
 */
package com.belrenix.shortdrama;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String STARTUP_PREFS = "BelrenixStartup";
    private static final String LAST_APK_VERSION = "lastApkVersionCode";

    private FullscreenWebChromeClient fullscreenClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 升级新 APK 后清掉旧的热更新服务路径。
        resetWebAssetPathAfterApkUpgrade();

        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(RecoveryCredentialPlugin.class);
        registerPlugin(InvitePosterPlugin.class);
        registerPlugin(SeriesPosterPlugin.class);
        registerPlugin(VideoDownloadPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(InstallationIdentityPlugin.class);
        registerPlugin(TextClipboardPlugin.class);

        super.onCreate(savedInstanceState);

        // 自定义 WebChromeClient 支持视频原生全屏。
        if (getBridge() != null && getBridge().getWebView() != null) {
            // 允许视频自动播放
            getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);

            // Kept in a field so onBackPressed can query and close its fullscreen view; it stays
            // null if the bridge or WebView is missing.
            fullscreenClient = new FullscreenWebChromeClient(
                    getBridge(), this, getBridge().getWebView());
            getBridge().getWebView().setWebChromeClient(fullscreenClient);
        }
    }

    private void resetWebAssetPathAfterApkUpgrade() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists only from Android P; older versions fall back to the int
            // versionCode.
            long currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;

            SharedPreferences startup = getSharedPreferences(STARTUP_PREFS, MODE_PRIVATE);
            // The default of -1 never equals a real version code, so the first launch also clears
            // the path. The path is removed before the new version is recorded, so an interrupted
            // launch retries.
            long lastVersion = startup.getLong(LAST_APK_VERSION, -1L);
            if (lastVersion != currentVersion) {
                getSharedPreferences("CapWebViewSettings", MODE_PRIVATE)
                        .edit()
                        .remove("serverBasePath")
                        .commit();
                startup.edit().putLong(LAST_APK_VERSION, currentVersion).commit();
            }
        } catch (Exception ignored) {
            // 识别失败不影响正常启动。
        }
    }

    @Override
    public void onBackPressed() {
        // 全屏时按返回键先退出全屏
        if (fullscreenClient != null && fullscreenClient.isShowingCustomView()) {
            fullscreenClient.onHideCustomView();
            return;
        }
        // WebView 可以后退时先后退
        if (getBridge() != null && getBridge().getWebView() != null
                && getBridge().getWebView().canGoBack()) {
            getBridge().getWebView().goBack();
            return;
        }
        // Reached only when there is no fullscreen view to close and no web history to go back
        // through.
        super.onBackPressed();
    }
}
