/*
 * Saves a caller-supplied base64 PNG into the shared Pictures collection, one request at a time.
 * savePng checks the request shape and size on the calling thread, claims the single active slot
 * under lock, and hands the work to a single-thread worker. persist decodes the data, validates
 * the image strictly, writes it as a pending MediaStore item, publishes it and reports the outcome
 * through finish. cancel and handleOnDestroy only set the active operation's cancelled flag, which
 * persist polls between steps.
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

@CapacitorPlugin(name = "InvitePoster")
public class InvitePosterPlugin extends Plugin {
    private static final String VERSION = "invite-gallery.v1";
    /**
     * 8 MiB cap on decoded bytes; MAX_BASE64 is the base64 length of that cap, ceil(8388608 / 3) *
     * 4 = 11184812, so oversized input is refused before decoding.
     */
    private static final int MAX_BYTES = 8_388_608;
    private static final int MAX_BASE64 = 11_184_812;
    /**
     * Standard 8-byte PNG file signature.
     */
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    /**
     * Accepts only lowercase version-4 UUID text, with version digit 4 and variant digit 8, 9, a
     * or b.
     */
    private static final Pattern ID = Pattern.compile(
        "^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$"
    );
    /**
     * The single thread means at most one persist runs at a time; lock guards active and
     * destroyed, and active is the one operation in flight.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();
    private Operation active;
    private boolean destroyed;

    @PluginMethod
    public void availability(PluginCall call) {
        final String reason;
        // Android below Q is reported before enabled Capacitor logging; savePng refuses on the
        // same two conditions, so supported mirrors whether a save can proceed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            reason = "android_version";
        } else if (Logger.shouldLog()) {
            reason = "logging_enabled";
        } else {
            reason = "ready";
        }
        JSObject response = new JSObject();
        response.put("contract_version", VERSION);
        response.put("supported", "ready".equals(reason));
        response.put("reason", reason);
        call.resolve(response);
    }

    @PluginMethod
    public void savePng(PluginCall call) {
        String operationId = call.getString("operation_id", "");
        String base64 = call.getString("base64", "");
        // keys demands exactly these keys, all strings, so extra or non-string fields are rejected
        // before any other check.
        if (!keys(call, "operation_id", "base64") || !ID.matcher(operationId).matches()) {
            call.reject("Invalid invitation save request", "invalid_request");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Logger.shouldLog()) {
            finish(call, operationId, "failed", "unsupported");
            return;
        }
        // Cheap shape checks come first; NO_WRAP base64 always has a length that is a multiple of
        // 4, e.g. 57 bytes encode to 76 characters.
        if (base64.isEmpty() || base64.length() > MAX_BASE64 || base64.length() % 4 != 0) {
            finish(call, operationId, "failed", "invalid_png");
            return;
        }
        Operation operation = new Operation(operationId);
        // Only one operation may be active; a second save, or any save after destroy, gets "busy"
        // instead of queueing.
        synchronized (lock) {
            if (destroyed || active != null) {
                finish(call, operationId, "failed", "busy");
                return;
            }
            active = operation;
        }
        // Drops the large string from the call's data; the worker uses the local reference
        // captured by the lambda.
        call.getData().remove("base64");
        try {
            worker.execute(() -> persist(call, operation, base64));
        } catch (RuntimeException ignored) {
            synchronized (lock) {
                if (active == operation) {
                    active = null;
                }
            }
            finish(call, operationId, "failed", "save_failed");
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String operationId = call.getString("operation_id", "");
        if (!keys(call, "operation_id") || !ID.matcher(operationId).matches()) {
            call.reject("Invalid invitation cancellation", "invalid_request");
            return;
        }
        synchronized (lock) {
            // Cancelling an unknown or finished id does nothing and still resolves; persist sees
            // the flag at its next check.
            if (active != null && active.id.equals(operationId)) {
                active.cancelled = true;
            }
        }
        call.resolve();
    }

    private void persist(PluginCall call, Operation operation, String base64) {
        ContentResolver resolver = getContext().getContentResolver();
        String status = "failed";
        String code = "save_failed";
        Uri uri = null;
        byte[] image = null;
        try {
            // Rejects any character outside the standard base64 alphabet, including whitespace and
            // URL-safe '-' and '_'.
            for (int index = 0; index < base64.length(); index += 1) {
                char value = base64.charAt(index);
                if (!((value >= 'A' && value <= 'Z') || (value >= 'a' && value <= 'z')
                    || (value >= '0' && value <= '9') || value == '+' || value == '/' || value == '=')) {
                    throw new IllegalArgumentException();
                }
            }
            image = Base64.decode(base64, Base64.NO_WRAP);
            // The round trip must reproduce the input exactly, which rejects misplaced padding and
            // nonzero unused bits, so only canonical encodings reach validPng.
            if (!Base64.encodeToString(image, Base64.NO_WRAP).equals(base64) || !validPng(image)) {
                throw new IllegalArgumentException();
            }
            // Cancellation is polled before insert, before opening the stream, before each 64 KiB
            // write and once more before publishing.
            checkCancelled(operation);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "belrenix-invitation-" + UUID.randomUUID() + ".png");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/黄果短剧邀请"
            );
            // The item is inserted as pending and only becomes visible when IS_PENDING is cleared
            // at the end.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) {
                throw new IOException();
            }
            checkCancelled(operation);
            try (OutputStream output = resolver.openOutputStream(uri, "w")) {
                if (output == null) {
                    throw new IOException();
                }
                for (int offset = 0; offset < image.length; offset += 65_536) {
                    checkCancelled(operation);
                    output.write(image, offset, Math.min(65_536, image.length - offset));
                }
                output.flush();
            }
            // Holding lock while checking the flag and clearing IS_PENDING means a cancel either
            // lands before the check and stops publication, or arrives after the item is already
            // saved.
            synchronized (lock) {
                checkCancelled(operation);
                ContentValues ready = new ContentValues();
                ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Any row count other than 1 counts as failure, so finally deletes the item.
                if (resolver.update(uri, ready, null, null) != 1) {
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
        } finally {
            // An inserted item that was not published is deleted; if deletion fails or throws, the
            // outcome becomes "unknown" because a pending file may remain.
            if (!"saved".equals(status) && uri != null) {
                try {
                    if (resolver.delete(uri, null, null) != 1) {
                        status = "unknown";
                        code = "cleanup_unknown";
                    }
                } catch (Exception ignored) {
                    status = "unknown";
                    code = "cleanup_unknown";
                }
            }
            if (image != null) {
                // The decoded bytes are zeroed whatever the outcome.
                Arrays.fill(image, (byte) 0);
            }
            // The slot is released before resolving, so a follow-up save from the web layer is not
            // refused as busy.
            synchronized (lock) {
                if (active == operation) {
                    active = null;
                }
            }
            // Reported even when an Error escapes, before it propagates
            finish(call, operation.id, status, code);
        }
    }

    private void checkCancelled(Operation operation) throws Cancelled {
        if (operation.cancelled) {
            throw new Cancelled();
        }
    }

    @Override
    protected void handleOnDestroy() {
        synchronized (lock) {
            destroyed = true;
            if (active != null) {
                active.cancelled = true;
            }
        }
        worker.shutdown();
    }

    /**
     * cancelled is volatile because it is written under lock but read by checkCancelled on the
     * worker without the lock.
     */
    private static final class Operation {
        final String id;
        volatile boolean cancelled;
        Operation(String id) { this.id = id; }
    }
    /**
     * Checked exception used only to unwind persist into the "cancelled" branch.
     */
    private static class Cancelled extends Exception { }

    /**
     * True only when the data has exactly as many keys as expected and each maps to a String; e.g.
     * operation_id, base64 and one extra key fails on the count.
     */
    private static boolean keys(PluginCall call, String... expected) {
        if (call.getData().length() != expected.length) {
            return false;
        }
        for (String key : expected) {
            if (!call.getData().has(key) || !(call.getData().opt(key) instanceof String)) {
                return false;
            }
        }
        return true;
    }

    private static void finish(PluginCall call, String operationId, String status, String code) {
        JSObject response = new JSObject();
        response.put("contract_version", VERSION);
        response.put("operation_id", operationId);
        response.put("status", status);
        response.put("code", code);
        call.resolve(response);
    }

    /**
     * Reads four bytes big-endian as an unsigned value in a long, 0 to 4294967295, so large
     * declared lengths never go negative.
     */
    private static long unsigned(byte[] bytes, int offset) {
        return ((long) (bytes[offset] & 255) << 24)
            | ((long) (bytes[offset + 1] & 255) << 16)
            | ((long) (bytes[offset + 2] & 255) << 8)
            | (bytes[offset + 3] & 255);
    }

    private static boolean validPng(byte[] bytes) {
        // 57 is the smallest layout accepted: 8 signature bytes, a 13-byte first chunk plus 12
        // bytes of framing, then an empty data chunk and an empty end chunk of 12 bytes each.
        if (bytes.length < 57 || bytes.length > MAX_BYTES) {
            return false;
        }
        for (int index = 0; index < SIGNATURE.length; index += 1) {
            if (bytes[index] != SIGNATURE[index]) {
                return false;
            }
        }
        boolean sawData = false;
        boolean sawEnd = false;
        int offset = 8;
        int chunks = 0;
        while (offset < bytes.length) {
            // Each chunk needs at least 12 bytes for length, type and checksum, and more than 4096
            // chunks are rejected.
            if (++chunks > 4_096 || bytes.length - offset < 12) {
                return false;
            }
            long length = unsigned(bytes, offset);
            // Compared as a long so a declared length near 2^32 cannot wrap; e.g. with 100 bytes
            // left at offset, at most 88 data bytes fit.
            if (length > bytes.length - offset - 12) {
                return false;
            }
            int size = (int) length;
            int type = (int) unsigned(bytes, offset + 4);
            CRC32 checksum = new CRC32();
            // The CRC covers the 4 type bytes and the data, and is compared with the 4 bytes right
            // after the data.
            checksum.update(bytes, offset + 4, size + 4);
            if (checksum.getValue() != unsigned(bytes, offset + size + 8)) {
                return false;
            }
            if (offset == 8) {
                // The first chunk must have this type code and 13 data bytes declaring 1080 by
                // 1440, with byte 24 equal to 8, byte 25 equal to 2 or 6, and bytes 26 to 28 zero.
                if (type != 0x49484452 || size != 13 || unsigned(bytes, 16) != 1_080
                    || unsigned(bytes, 20) != 1_440 || bytes[24] != 8
                    || (bytes[25] != 2 && bytes[25] != 6) || bytes[26] != 0
                    || bytes[27] != 0 || bytes[28] != 0) {
                    return false;
                }
            } else if (type == 0x49444154) {
                sawData = true;
            } else if (type == 0x49454e44) {
                // This chunk must be empty, come after at least one data chunk and end the buffer
                // exactly, so trailing bytes fail.
                if (size != 0 || !sawData || offset + 12 != bytes.length) {
                    return false;
                }
                sawEnd = true;
            } else if ((bytes[offset + 4] & 32) == 0 || type == 0x6163544c
                || type == 0x6663544c || type == 0x66644154) {
                return false;
            }
            offset += size + 12;
        }
        // Also catches a buffer whose chunks run out without the end chunk.
        if (!sawEnd) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode confirms the platform reads a 1080 by 1440 PNG before a full pixel
        // decode is attempted.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth != 1_080 || options.outHeight != 1_440
            || !"image/png".equals(options.outMimeType)) {
            return false;
        }
        options.inJustDecodeBounds = false;
        // The full decode must succeed, and the bitmap is recycled after its size is checked.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            return false;
        }
        try {
            return bitmap.getWidth() == 1_080 && bitmap.getHeight() == 1_440;
        } finally {
            bitmap.recycle();
        }
    }
}
