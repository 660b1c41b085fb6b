/*
 * Writes one 1080×1440 PNG into a Pictures subfolder through MediaStore on a background thread and
 * answers every well-formed request with a fixed status and code. savePng rejects malformed
 * requests and resolves early failures directly. It then claims the single active slot under lock
 * and hands the payload to persist, which validates, inserts a pending entry, writes, and
 * publishes. cancel and handleOnDestroy only set the active operation's flag, which persist checks
 * between steps. lock guards active, outcomeUnknown and destroyed; after a failed cleanup every
 * later save answers outcome_unknown.
 */
package com.belrenix.shortdrama;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/** Saves one validated PNG into MediaStore and returns only fixed status codes. */
@CapacitorPlugin(name = "SeriesPoster")
public class SeriesPosterPlugin extends Plugin {
    private static final String VERSION = "series-gallery.v1";
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Longest base64 text for MAX_BYTES: ceil(8,388,608 / 3) = 2,796,203 groups of 4 characters
     * gives 11,184,812.
     */
    private static final int MAX_BASE64 = 11_184_812;
    /**
     * Only lowercase version 4 UUID text, the form UUID.randomUUID().toString() produces;
     * uppercase hex is rejected.
     */
    private static final Pattern ID = Pattern.compile(
        "^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$"
    );
    private static final byte[] SIGNATURE = {
        (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a
    };
    /**
     * Guards active, outcomeUnknown and destroyed, and is also held around the final cancellation
     * check and publish in persist.
     */
    private final Object lock = new Object();
    /**
     * One thread, so queued work runs in order; the active slot already limits the plugin to one
     * save at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Operation active;
    /**
     * Set when a cleanup delete is not confirmed; never cleared, so it blocks all later saves for
     * this instance.
     */
    private boolean outcomeUnknown;
    private boolean destroyed;

    @PluginMethod
    public void availability(PluginCall call) {
        // Reports the same two conditions savePng turns into unsupported: below Android 10, or
        // while Capacitor logging is on.
        String code = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            ? "android_version"
            : Logger.shouldLog() ? "logging_enabled" : "ready";
        JSObject result = new JSObject();
        result.put("contract_version", VERSION);
        result.put("supported", code.equals("ready"));
        result.put("reason", code);
        call.resolve(result);
    }

    @PluginMethod
    public void savePng(PluginCall call) {
        String id = call.getString("operation_id", "");
        String encoded = call.getString("base64", "");
        // keys demands exactly these two keys, both strings; an extra key or a non-string value
        // gets a rejection, the only outcome here that is not a resolved status.
        if (
            !keys(call, "operation_id", "base64")
                || !ID.matcher(id).matches()
        ) {
            call.reject("Invalid series save request", "invalid_request");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Logger.shouldLog()) {
            finish(call, id, "failed", "unsupported");
            return;
        }
        // Length checks before any decoding: canonical NO_WRAP base64 always has a multiple of 4
        // characters, e.g. 57 bytes encode to 76.
        if (
            encoded.isEmpty()
                || encoded.length() > MAX_BASE64
                || encoded.length() % 4 != 0
        ) {
            finish(call, id, "failed", "invalid_png");
            return;
        }
        Operation operation = new Operation(id);
        synchronized (lock) {
            // Checked before busy so the sticky unknown outcome is reported even when nothing is
            // running.
            if (outcomeUnknown) {
                finish(call, id, "unknown", "outcome_unknown");
                return;
            }
            if (destroyed || active != null) {
                finish(call, id, "failed", "busy");
                return;
            }
            active = operation;
        }
        // Drops the payload from the call's data; the lambda keeps its own reference through
        // encoded.
        call.getData().remove("base64");
        try {
            worker.execute(() -> persist(call, operation, encoded));
        } catch (RuntimeException failure) {
            synchronized (lock) {
                if (active == operation) {
                    active = null;
                }
            }
            finish(call, id, "failed", "save_failed");
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String id = call.getString("operation_id", "");
        if (!keys(call, "operation_id") || !ID.matcher(id).matches()) {
            call.reject(
                "Invalid series cancellation",
                "invalid_request"
            );
            return;
        }
        synchronized (lock) {
            // Only the running operation with a matching id is flagged; an unknown or finished id
            // still resolves without error, and the save reports its own outcome.
            if (active != null && active.id.equals(id)) {
                active.cancelled = true;
            }
        }
        call.resolve();
    }

    private void persist(
        PluginCall call,
        Operation operation,
        String encoded
    ) {
        ContentResolver resolver = getContext()
            .getContentResolver();
        byte[] bytes = null;
        Uri uri = null;
        String code = "save_failed";
        String status = "failed";
        Error error = null;
        try {
            // Rejects any character outside the standard alphabet and '=' before decoding,
            // including whitespace and line breaks; such input maps to invalid_png.
            for (int index = 0; index < encoded.length(); index += 1) {
                char value = encoded.charAt(index);
                if (
                    (value < 'A' || value > 'Z')
                        && (value < 'a' || value > 'z')
                        && (value < '0' || value > '9')
                        && value != '+'
                        && value != '/'
                        && value != '='
                ) {
                    throw new IllegalArgumentException();
                }
            }
            // Invalid input makes decode throw IllegalArgumentException, which maps to invalid_png
            // like the checks below.
            bytes = Base64.decode(encoded, Base64.NO_WRAP);
            // Re-encoding must reproduce the input exactly, which rejects input that decodes but
            // is not the canonical encoding of its bytes, such as non-zero unused bits in the last
            // group.
            if (
                !Base64.encodeToString(bytes, Base64.NO_WRAP)
                    .equals(encoded)
                    || !validPng(bytes)
            ) {
                throw new IllegalArgumentException();
            }
            checkCancelled(operation);
            ContentValues record = new ContentValues();
            // A random name keeps saves from colliding with existing entries; no caller-supplied
            // name is used.
            record.put(
                MediaStore.MediaColumns.DISPLAY_NAME,
                "belrenix-series-" + UUID.randomUUID() + ".png"
            );
            record.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            record.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/黄果短剧分享"
            );
            record.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(
                MediaStore.Images.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                ),
                record
            );
            if (uri == null) {
                throw new IOException();
            }
            checkCancelled(operation);
            try (OutputStream stream = resolver.openOutputStream(uri, "w")) {
                if (stream == null) {
                    throw new IOException();
                }
                // Writes in 64 KiB pieces so a cancel is noticed between pieces; an 8 MiB image is
                // 128 pieces.
                for (int offset = 0; offset < bytes.length; offset += 65536) {
                    checkCancelled(operation);
                    stream.write(
                        bytes,
                        offset,
                        Math.min(65536, bytes.length - offset)
                    );
                }
                stream.flush();
            }
            // Holding lock makes the last cancellation check and the publish one step relative to
            // cancel and handleOnDestroy, which set the flag under the same lock: a cancel lands
            // either before, giving cancelled, or after the image is already saved.
            synchronized (lock) {
                checkCancelled(operation);
                ContentValues publish = new ContentValues();
                publish.put(MediaStore.MediaColumns.IS_PENDING, 0);
                if (resolver.update(uri, publish, null, null) != 1) {
                    throw new IOException();
                }
                status = "saved";
                code = "saved";
            }
        } catch (Cancelled ignored) {
            status = "cancelled";
            code = "cancelled";
        } catch (SecurityException ignored) {
            code = "permission_denied";
        } catch (IllegalArgumentException ignored) {
            code = "invalid_png";
        } catch (Exception ignored) {
            code = "save_failed";
        } catch (Error failure) {
            error = failure;
        } finally {
            // Anything not saved, cancelled included, has its pending entry deleted; if the delete
            // is not confirmed for exactly one row the entry may remain, so the result becomes
            // unknown.
            if (!status.equals("saved") && uri != null) {
                try {
                    if (
                        resolver.delete(uri, null, null) != 1
                    ) {
                        code = "cleanup_unknown";
                        status = "unknown";
                    }
                } catch (Exception ignored) {
                    code = "cleanup_unknown";
                    status = "unknown";
                }
            }
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
            }
            synchronized (lock) {
                if (status.equals("unknown")) {
                    // From now on savePng answers outcome_unknown.
                    outcomeUnknown = true;
                }
                if (active == operation) {
                    active = null;
                }
            }
        }
        finish(call, operation.id, status, code);
        // The outcome is reported before an unexpected error propagates.
        if (error != null) {
            throw error;
        }
    }

    private void checkCancelled(Operation operation)
        throws Cancelled {
        if (operation.cancelled) {
            throw new Cancelled();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // New saves are refused as busy from here on and the running save sees its flag at its
        // next check; shutdown lets the worker finish that save but takes no new tasks.
        synchronized (lock) {
            destroyed = true;
            if (active != null) {
                active.cancelled = true;
            }
        }
        worker.shutdown();
    }

    private static boolean keys(PluginCall call, String... names) {
        // Exact key set: the data length must equal the number of names and each name must hold a
        // String, so operation_id, base64 and any extra key fail.
        if (call.getData().length() != names.length) {
            return false;
        }
        for (String name : names) {
            if (
                !call.getData().has(name)
                    || !(call.getData().opt(name) instanceof String)
            ) {
                return false;
            }
        }
        return true;
    }

    private static void finish(
        PluginCall call,
        String id,
        String status,
        String code
    ) {
        JSObject result = new JSObject();
        result.put("contract_version", VERSION);
        result.put("operation_id", id);
        result.put("status", status);
        result.put("code", code);
        call.resolve(result);
    }

    private static long unsigned(byte[] bytes, int offset) {
        // Reads four bytes big-endian as an unsigned value in a long, e.g. 00 00 04 38 gives 1080.
        return (((long) bytes[offset] & 255) << 24)
            | (((long) bytes[offset + 1] & 255) << 16)
            | (((long) bytes[offset + 2] & 255) << 8)
            | ((long) bytes[offset + 3] & 255);
    }

    private static boolean validPng(byte[] bytes) {
        // 57 bytes is the least the walk below accepts: 8 signature bytes, a 25-byte first chunk
        // (12 framing plus 13 data), and two empty 12-byte chunks.
        if (bytes.length < 57 || bytes.length > MAX_BYTES) {
            return false;
        }
        for (int i = 0; i < 8; i++) {
            if (bytes[i] != SIGNATURE[i]) {
                return false;
            }
        }
        int offset = 8;
        int chunks = 0;
        boolean data = false;
        boolean end = false;
        // Each chunk is read as a 4-byte length, a 4-byte type, the data, then a 4-byte CRC
        // computed over type and data.
        while (offset < bytes.length) {
            chunks++;
            // At most 4096 chunks, and at least 12 bytes must remain for a chunk's framing.
            if (chunks > 4096 || bytes.length - offset < 12) {
                return false;
            }
            long length = unsigned(bytes, offset);
            // Compared as long so a length up to 2^32 - 1 cannot overflow; after this the chunk's
            // size + 12 bytes are known to fit, so the int cast and CRC reads stay in range.
            if (length > bytes.length - offset - 12) {
                return false;
            }
            int size = (int) length;
            int type = (int) unsigned(bytes, offset + 4);
            CRC32 crc = new CRC32();
            crc.update(bytes, offset + 4, size + 4);
            if (crc.getValue() != unsigned(bytes, offset + 8 + size)) {
                return false;
            }
            if (offset == 8) {
                // The first chunk must be type 0x49484452 with 13 data bytes declaring 1080 by
                // 1440, byte 24 equal to 8, byte 25 equal to 2 or 6, and bytes 26 to 28 zero.
                if (
                    type != 0x49484452
                        || size != 13
                        || unsigned(bytes, 16) != 1080
                        || unsigned(bytes, 20) != 1440
                        || bytes[24] != 8
                        || (bytes[25] != 2 && bytes[25] != 6)
                        || bytes[26] != 0
                        || bytes[27] != 0
                        || bytes[28] != 0
                ) {
                    return false;
                }
            } else if (type == 0x49444154) {
                data = true;
            } else if (type == 0x49454e44) {
                // The 0x49454e44 chunk must be empty, follow at least one 0x49444154 chunk, and
                // end at the last byte, so no trailing data is allowed.
                if (size != 0 || !data || offset + 12 != bytes.length) {
                    return false;
                }
                end = true;
            } else if ((bytes[offset + 4] & 32) == 0) {
                return false;
            } else if (
                type == 0x6163544c
                    || type == 0x6663544c
                    || type == 0x66644154
            ) {
                return false;
            }
            offset += size + 12;
        }
        // Running out of bytes without the end chunk fails.
        if (!end) {
            return false;
        }
        // After the structural walk Android's decoder must agree on size and type, then a full
        // decode proves the pixel data is readable; the bitmap is recycled right away.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (
            options.outWidth != 1080
                || options.outHeight != 1440
                || !"image/png".equals(options.outMimeType)
        ) {
            return false;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.length,
            options
        );
        if (bitmap == null) {
            return false;
        }
        try {
            return bitmap.getWidth() == 1080
                && bitmap.getHeight() == 1440;
        } finally {
            bitmap.recycle();
        }
    }

    private static final class Operation {
        final String id;
        /**
         * volatile because cancel and handleOnDestroy set it on another thread while the worker
         * reads it without the lock.
         */
        volatile boolean cancelled;

        Operation(String id) {
            this.id = id;
        }
    }

    /**
     * Checked exception used only to unwind persist to its cancelled branch.
     */
    private static class Cancelled extends Exception {
    }
}
