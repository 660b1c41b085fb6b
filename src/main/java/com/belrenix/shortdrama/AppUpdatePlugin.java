/*
 * Downloads an update APK on a background thread, checks it with ApkUpdateVerifier and opens the
 * system installer on it. install screens the request on the calling thread and queues update on
 * one worker thread. update downloads into the shared cache file, verifies it through the inner
 * PackageReader, then builds a content URI and starts the installer. PackageReader turns the
 * PackageInfo of the installed app and of the file into Metadata whose signers are SHA-256 hex
 * digests of each certificate. Any download or verification failure deletes the file and rejects
 * the call with a code.
 */
package com.belrenix.shortdrama;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads a new APK, checks it against the installed app and hands it to the system installer. */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * A single thread, so install requests from this plug-in run one after another and never write
     * app-update.apk at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url", "");
        Object version = call.getData().opt("versionCode");
        // Only whole JSON numbers count. 2 gives 2L, while 2.5, the string "2" or a missing key
        // give 0 and are rejected below.
        long versionCode = version instanceof Integer || version instanceof Long ? ((Number) version).longValue() : 0L;
        // Uses the video plug-in's rule of http or https with a host. A file: address or a
        // versionCode of 0 or less ends here with invalid_request before anything is queued.
        if (!VideoDownloadPlugin.webAddress(url) || versionCode <= 0L) {
            call.reject("Invalid update request", "invalid_request");
            return;
        }
        // The call is answered later, from the worker thread.
        worker.execute(() -> update(call, url, versionCode));
    }

    private void update(PluginCall call, String url, long versionCode) {
        // One fixed file, replaced by each download.
        File apk = new File(getContext().getCacheDir(), "app-update.apk");
        try {
            // An IOException, a non-200 status included, can leave a partial or stale file, so the
            // file is deleted before rejecting.
            download(url, apk);
        } catch (IOException failure) {
            apk.delete();
            call.reject("安装包下载失败，请稍后重试", "download_failed");
            return;
        }
        try {
            // The file is checked against this app's package name and the requested version code.
            // A Failure carries the code and message sent back to the page, for example
            // apk_signature_mismatch.
            ApkUpdateVerifier.verify(new PackageReader(apk), getContext().getPackageName(), versionCode);
        } catch (ApkUpdateVerifier.Failure failure) {
            apk.delete();
            call.reject(failure.getMessage(), failure.code);
            return;
        }
        // getUriForFile throws if no provider with this authority is configured for the cache
        // directory.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
        // The read grant lets the installer open the content URI. NEW_TASK lets the start work
        // from a context that is not an activity.
        Intent installer = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(installer);
        // Resolves as soon as the installer is launched. Whether the user finishes the install is
        // not reported, and the file is kept for the installer to read.
        call.resolve();
    }

    /**
     * Overwrites target from its start. Any final status other than 200 becomes an IOException
     * before anything is written.
     */
    private static void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(target, false)) {
                byte[] buffer = new byte[65_536];
                for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                    output.write(buffer, 0, read);
                }
            }
        } finally {
            // Runs on success and on failure, after the streams above are closed.
            connection.disconnect();
        }
    }

    /** Reads the installed app and the downloaded APK through the package manager. */
    private final class PackageReader implements ApkUpdateVerifier.Reader {
        /**
         * The downloaded file to parse. The installed app is looked up by this context's package
         * name instead.
         */
        private final File apk;

        PackageReader(File apk) {
            this.apk = apk;
        }

        /**
         * Reads the app's own PackageInfo. With refreshSigners, the older signatures list is asked
         * for as well.
         */
        @Override
        public ApkUpdateVerifier.Metadata installed(boolean refreshSigners) throws Exception {
            PackageManager manager = getContext().getPackageManager();
            return metadata(manager.getPackageInfo(getContext().getPackageName(), flags(refreshSigners)));
        }

        /**
         * Parses the file without installing it. getPackageArchiveInfo gives null for a file it
         * can't parse, and metadata passes that null on.
         */
        @Override
        public ApkUpdateVerifier.Metadata archive(boolean refreshSigners) throws Exception {
            PackageManager manager = getContext().getPackageManager();
            return metadata(manager.getPackageArchiveInfo(apk.getPath(), flags(refreshSigners)));
        }
    }

    /**
     * From Android P the signing-certificates flag is used, and GET_SIGNATURES before that. With
     * refreshSigners, GET_SIGNATURES is added, so on P and later both lists are requested.
     */
    @SuppressWarnings("deprecation")
    private static int flags(boolean refreshSigners) {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        return refreshSigners ? flags | PackageManager.GET_SIGNATURES : flags;
    }

    /**
     * Null info gives null. The version is the long version code on P and later. Signers come from
     * signingInfo's content signers when signingInfo is present, otherwise from signatures, and no
     * signatures at all gives an empty set.
     */
    @SuppressWarnings("deprecation")
    private static ApkUpdateVerifier.Metadata metadata(PackageInfo info) throws Exception {
        if (info == null) {
            return null;
        }
        long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
            ? info.signingInfo.getApkContentsSigners()
            : info.signatures;
        Set<String> signers = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                StringBuilder hex = new StringBuilder();
                for (byte value : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                    // %02x keeps leading zeros and formats a byte as unsigned, so 10 becomes "0a"
                    // and -1 becomes "ff". Each digest becomes 64 hex characters.
                    hex.append(String.format("%02x", value));
                }
                // A set, so two identical certificates count once.
                signers.add(hex.toString());
            }
        }
        return new ApkUpdateVerifier.Metadata(info.packageName, version, signers);
    }
}
