/*
 * Saves a video from an http or https address into the shared Movies collection through
 * MediaStore. download checks the address and the Android version on the calling thread, then
 * queues save on one worker thread. save opens the connection, inserts a pending row, streams the
 * body into it and publishes it by clearing IS_PENDING, and it deletes the row on any failure.
 * webAddress is also used by AppUpdatePlugin to screen update addresses.
 */
package com.belrenix.shortdrama;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "VideoDownload")
public class VideoDownloadPlugin extends Plugin {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url", "");
        if (!webAddress(url)) {
            call.reject("Invalid video download request", "invalid_request");
            return;
        }
        // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY need Android 10 (Q), so older
        // systems are refused before anything is queued.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Video download needs Android 10", "unsupported");
            return;
        }
        worker.execute(() -> save(call, url));
    }

    private void save(PluginCall call, String url) {
        // Every path through the first block either sets both variables or returns, so the second
        // block always sees them set.
        HttpURLConnection connection;
        InputStream body;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                call.reject("视频下载失败", "download_failed");
                return;
            }
            // The connection stays open while the body is copied, and the finally below
            // disconnects it.
            body = connection.getInputStream();
        } catch (IOException failure) {
            call.reject("视频下载失败", "download_failed");
            return;
        }

        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = null;
        try (InputStream input = body) {
            ContentValues values = new ContentValues();
            // A random name, so repeated saves of the same address don't collide. The type is
            // always mp4, whatever the server sends.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "belrenix-video-" + UUID.randomUUID() + ".mp4");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/黄果短剧");
            // Pending until the last byte is written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) {
                throw new IOException("media insert failed");
            }
            try (OutputStream output = resolver.openOutputStream(uri, "w")) {
                if (output == null) {
                    throw new IOException("media output unavailable");
                }
                byte[] buffer = new byte[65_536];
                for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                    output.write(buffer, 0, read);
                }
            }
            ContentValues publish = new ContentValues();
            publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Exactly one row must change. Any other count is treated as failure and leads to
            // deleting the row.
            if (resolver.update(uri, publish, null, null) != 1) {
                throw new IOException("media publish failed");
            }
            JSObject result = new JSObject();
            result.put("uri", uri.toString());
            // The page gets the content URI of the saved video.
            call.resolve(result);
        } catch (Exception failure) {
            // No partial video is left in the gallery.
            if (uri != null) {
                // uri is null only when the insert itself failed, and then there is no row to
                // delete.
                resolver.delete(uri, null, null);
            }
            call.reject("视频保存失败", "save_failed");
        } finally {
            connection.disconnect();
        }
    }

    /** True for an http or https address with a host. */
    static boolean webAddress(String url) {
        try {
            URL address = new URL(url);
            return ("http".equals(address.getProtocol()) || "https".equals(address.getProtocol()))
                && !address.getHost().isEmpty();
        } catch (IOException invalid) {
            return false;
        }
    }
}
