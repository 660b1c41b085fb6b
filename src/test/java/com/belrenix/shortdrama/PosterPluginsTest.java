/*
 * Runs one contract check against both poster plug-ins through the bridge. checkPosterJob asks for
 * availability, saves a valid PNG and reads its bytes back from the inserted MediaStore row. It
 * then sends requests that must be refused, and finally blocks the plug-in's worker so that a
 * cancel arrives before the save runs. A separate test registers BrokenMediaStore to reach the
 * SeriesPoster outcomes that can't be confirmed.
 */
package com.belrenix.shortdrama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/** InvitePoster and SeriesPoster: the same contract, each plug-in on its own code. */
public class PosterPluginsTest extends AppTest {
    /**
     * The standard base64 alphabet in index order, used to step an encoded character to the next
     * value.
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    @Test
    public void invitePosterSavesIntoTheGallery() throws Exception {
        checkPosterJob("InvitePoster", "invite-gallery.v1", "Pictures/黄果短剧邀请");
    }

    @Test
    public void seriesPosterSavesIntoTheGallery() throws Exception {
        checkPosterJob("SeriesPoster", "series-gallery.v1", "Pictures/黄果短剧分享");
    }

    private void checkPosterJob(String plugin, String version, String folder) throws Exception {
        byte[] image = png(1080, 1440);
        String encoded = Base64.getEncoder().encodeToString(image);
        start();
        JSONObject ready = call(plugin, "availability", new JSONObject()).getJSONObject("data");
        assertEquals("ready", ready.getString("reason"));
        assertTrue(ready.getBoolean("supported"));

        String id = UUID.randomUUID().toString();
        JSONObject saved = save(plugin, id, encoded);
        assertEquals(version, saved.getString("contract_version"));
        assertEquals(id, saved.getString("operation_id"));
        assertEquals("saved", saved.getString("status"));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The first insert is the poster just saved, and its folder is checked.
        ShadowContentResolver.InsertStatement row = resolver.getInsertStatements().get(0);
        assertEquals(folder, row.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        try (InputStream gallery = activity.getContentResolver().openInputStream(row.getUri())) {
            // The stored bytes must equal the encoded image exactly.
            assertArrayEquals(image, gallery.readAllBytes());
        }

        JSONObject extra = new JSONObject().put("operation_id", UUID.randomUUID().toString()).put("base64", encoded).put("name", "a.png");
        // An extra "name" key makes the whole call reject with invalid_request. A bad image is
        // instead answered as resolved data carrying the code invalid_png.
        assertEquals("invalid_request", errorCode(call(plugin, "savePng", extra)));
        // The same UUID in upper case is refused, so operation ids are expected in lower case.
        assertEquals("invalid_request", errorCode(call(plugin, "savePng", new JSONObject()
            .put("operation_id", UUID.randomUUID().toString().toUpperCase()).put("base64", encoded))));
        // The same image with stray bits before the padding, and a payload that is no PNG.
        int last = encoded.length() - 3;
        String nonCanonical = encoded.substring(0, last) + ALPHABET.charAt(ALPHABET.indexOf(encoded.charAt(last)) + 1) + "==";
        assertEquals("invalid_png", save(plugin, UUID.randomUUID().toString(), nonCanonical).getString("code"));
        // Changes one character near the start of the encoding, so the decoded bytes no longer
        // begin like the image.
        String notPng = Base64.getEncoder().encodeToString(png(1080, 1440)).replace("iVBORw0KGgo", "iVBORw0KGga");
        assertEquals("invalid_png", save(plugin, UUID.randomUUID().toString(), notPng).getString("code"));

        // Cancel lands while the save waits for the plug-in's worker.
        CountDownLatch gate = new CountDownLatch(1);
        // A task waiting on gate is queued first, so the save sent next can't run until countDown.
        worker(plugin).execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        String running = UUID.randomUUID().toString();
        // send rather than call, so the test doesn't wait here and can cancel first.
        String saving = send(plugin, "savePng", new JSONObject().put("operation_id", running).put("base64", encoded));
        assertTrue(call(plugin, "cancel", new JSONObject().put("operation_id", running)).getBoolean("success"));
        gate.countDown();
        // The save sent before the cancel is answered as cancelled once the worker is free.
        assertEquals("cancelled", answer(saving).getJSONObject("data").getString("status"));
        // Still only the first save's insert: neither the refused requests nor the cancelled save
        // added a row.
        assertEquals(1, resolver.getInsertStatements().size());
    }

    @Test
    public void seriesPosterAnswersUnknownAfterAnUnconfirmedCleanup() throws Exception {
        String encoded = Base64.getEncoder().encodeToString(png(1080, 1440));
        start();
        // Later media inserts go to BrokenMediaStore, which gives a row that can't be written or
        // deleted.
        Robolectric.setupContentProvider(BrokenMediaStore.class, MediaStore.AUTHORITY);
        JSONObject first = save("SeriesPoster", UUID.randomUUID().toString(), encoded);
        // Writing fails and the delete confirms nothing, so the outcome is unknown with
        // cleanup_unknown.
        assertEquals("unknown", first.getString("status"));
        assertEquals("cleanup_unknown", first.getString("code"));
        // The next save, under the same broken store, reports outcome_unknown instead.
        JSONObject next = save("SeriesPoster", UUID.randomUUID().toString(), encoded);
        assertEquals("unknown", next.getString("status"));
        assertEquals("outcome_unknown", next.getString("code"));
    }

    private JSONObject save(String plugin, String id, String encoded) throws Exception {
        return call(plugin, "savePng", new JSONObject().put("operation_id", id).put("base64", encoded)).getJSONObject("data");
    }

    private ExecutorService worker(String plugin) throws Exception {
        Object instance = activity.getBridge().getPlugin(plugin).getInstance();
        // Reads the plug-in's private "worker" field by reflection, so renaming that field breaks
        // this test.
        Field worker = instance.getClass().getDeclaredField("worker");
        worker.setAccessible(true);
        return (ExecutorService) worker.get(instance);
    }

    /** A media store whose rows take no bytes and can't be deleted. */
    public static class BrokenMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A URI with no storage behind it. With no openFile override, ContentProvider's
            // default throws FileNotFoundException when the row is opened for writing.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports no rows deleted, so the cleanup is never confirmed.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
