/*
 * Validates a base64 PNG sent from the web layer and stores it in a fixed subfolder of the shared
 * Pictures collection, resolving the call with the stored item's URI. savePng first makes sure
 * storage permission is held on Android 9 and below, either directly or through the
 * saveAfterPermission callback, and both paths end in persistValidatedPng. That method checks the
 * filename and payload, then decodes and inspects the image. It hands the bytes to the MediaStore
 * writer on Android 10 and later or to the direct file writer before that, and wipes the decoded
 * bytes on every exit.
 */
package com.belrenix.shortdrama;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

@CapacitorPlugin(
    name = "RecoveryCredential",
    permissions = {
        @Permission(alias = "storage", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    }
)
public class RecoveryCredentialPlugin extends Plugin {

    // Accepts only the fixed prefix plus a version number without a leading zero, e.g.
    // belrenix-account-recovery-v12.png; v0 or v01 fail, and because the whole name is pinned no
    // path separator can appear.
    private static final Pattern SAFE_FILENAME = Pattern.compile(
        "^belrenix-account-recovery-v[1-9][0-9]*\\.png$"
    );
    // 1 MiB cap on the decoded image, enforced in isValidPng512 after decoding.
    private static final int MAX_PNG_BYTES = 1048576;
    private static final byte[] PNG_SIGNATURE = new byte[] {
        (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
    };

    @PluginMethod
    public void savePng(PluginCall call) {
        // Only Android 9 and below need the write permission; newer versions write through
        // MediaStore without it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && getPermissionState("storage") != PermissionState.GRANTED) {
            // The call is held and resumed in saveAfterPermission once the user answers the
            // prompt.
            requestPermissionForAlias("storage", call, "saveAfterPermission");
            return;
        }

        persistValidatedPng(call);
    }

    @PermissionCallback
    private void saveAfterPermission(PluginCall call) {
        // A denied or dismissed prompt ends the call here, before anything is decoded or written.
        if (getPermissionState("storage") != PermissionState.GRANTED) {
            call.reject("保存到相册权限未授予");
            return;
        }

        persistValidatedPng(call);
    }

    private void persistValidatedPng(PluginCall call) {
        String filename = call.getString("filename", "");
        String base64 = call.getString("base64", "");
        // Checks made before decoding: 1,400,000 characters decode to at most 1,050,000 bytes,
        // slightly above MAX_PNG_BYTES, so the exact size limit is left to isValidPng512.
        if (!SAFE_FILENAME.matcher(filename).matches() || base64.isEmpty() || base64.length() > 1_400_000) {
            call.reject("账号凭证图片不符合保存合同");
            return;
        }

        byte[] bytes = null;
        try {
            // Malformed base64 makes decode throw IllegalArgumentException, which lands in the
            // generic catch and is reported as a save failure rather than a contract rejection.
            bytes = Base64.decode(base64, Base64.NO_WRAP);
            if (!isValidPng512(bytes)) {
                call.reject("账号凭证图片不符合保存合同");
                return;
            }

            // RELATIVE_PATH and IS_PENDING only exist from Android 10, so older versions write the
            // file directly.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? saveWithMediaStore(bytes, filename)
                : saveLegacy(bytes, filename);

            JSObject result = new JSObject();
            result.put("uri", uri.toString());
            call.resolve(result);
        } catch (Exception failure) {
            call.reject("账号凭证图片保存失败");
        } finally {
            // Runs on every exit path, including the rejections above, so the decoded image does
            // not stay in memory; the base64 string itself is not cleared.
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
            }
        }
    }

    private boolean isValidPng512(byte[] bytes) {
        // The 32-byte minimum guarantees the signature loop below can read its 8 bytes without
        // going out of range.
        if (bytes.length < 32 || bytes.length > MAX_PNG_BYTES) {
            return false;
        }
        for (int index = 0; index < PNG_SIGNATURE.length; index += 1) {
            if (bytes[index] != PNG_SIGNATURE[index]) {
                return false;
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode reads the header without allocating pixels; if the data cannot be
        // parsed, outWidth stays at -1 and the check fails.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options.outWidth == 512
            && options.outHeight == 512
            && "image/png".equals(options.outMimeType);
    }

    private Uri saveWithMediaStore(byte[] bytes, String fileName) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues record = new ContentValues();
        record.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        record.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        record.put(
            MediaStore.Images.Media.RELATIVE_PATH,
            Environment.DIRECTORY_PICTURES + "/黄果短剧"
        );
        // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are fully written
        // and it is published below.
        record.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, record);
        if (uri == null) {
            throw new IllegalStateException("media insert failed");
        }

        try {
            try (OutputStream output = resolver.openOutputStream(uri, "w")) {
                if (output == null) {
                    throw new IllegalStateException("media output unavailable");
                }
                output.write(bytes);
                output.flush();
            }

            ContentValues publish = new ContentValues();
            publish.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Clearing IS_PENDING makes the image visible; exactly one updated row is required,
            // otherwise the entry counts as unpublished and is removed by the catch.
            if (resolver.update(uri, publish, null, null) != 1) {
                throw new IllegalStateException("media publish failed");
            }
            return uri;
        } catch (Exception failure) {
            // Any failure after insert removes the pending row so no empty or partial entry is
            // left behind, then rethrows so persistValidatedPng reports the failure.
            resolver.delete(uri, null, null);
            throw failure;
        }
    }

    private Uri saveLegacy(byte[] bytes, String fileName) throws Exception {
        File directory = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "黄果短剧"
        );
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("pictures directory unavailable");
        }

        File target = new File(directory, fileName);
        if (target.exists()) {
            // Avoids overwriting an earlier image: belrenix-account-recovery-v2.png becomes
            // belrenix-account-recovery-v2-<current millis>.png. The name pattern allows only one
            // .png, so replace touches just the suffix.
            target = new File(directory, fileName.replace(".png", "-" + System.currentTimeMillis() + ".png"));
        }

        try (OutputStream output = new FileOutputStream(target, false)) {
            output.write(bytes);
            output.flush();
        } catch (Exception failure) {
            // Removes a partly written file before rethrowing.
            if (target.exists()) {
                target.delete();
            }
            throw failure;
        }

        // Asks the media scanner to index the new file so gallery apps list it; the method does
        // not wait for the scan.
        MediaScannerConnection.scanFile(
            getContext(),
            new String[] { target.getAbsolutePath() },
            new String[] { "image/png" },
            null
        );
        // Returns a file: URI, unlike the content: URI from the MediaStore path.
        return Uri.fromFile(target);
    }
}
