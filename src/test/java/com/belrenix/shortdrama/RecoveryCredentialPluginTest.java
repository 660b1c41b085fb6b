/*
 * Robolectric tests for the RecoveryCredential plugin's savePng, run through the harness inherited
 * from AppTest: start() comes before call(), which sends a JSON request and returns the JSON
 * answer. The success case sends base64 image bytes, reads the stored bytes back through the
 * returned uri and then checks the MediaStore rows the plugin wrote. The rejection case checks
 * that a bad filename or a bad image size fails and leaves no row behind.
 */
package com.belrenix.shortdrama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.InputStream;
import java.util.Base64;

public class RecoveryCredentialPluginTest extends AppTest {
    @Test
    public void savePngPutsTheImageInTheGallery() throws Exception {
        byte[] image = png(512, 512);
        start();
        JSONObject answer = call("RecoveryCredential", "savePng", new JSONObject()
            .put("filename", "belrenix-account-recovery-v1.png").put("base64", Base64.getEncoder().encodeToString(image)));

        Uri uri = Uri.parse(answer.getJSONObject("data").getString("uri"));
        // The uri in the answer's data must open to exactly the bytes that were sent, so the
        // base64 decoding loses nothing.
        try (InputStream saved = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(image, saved.readAllBytes());
        }
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The first insert is the plugin's new gallery row, so its values carry the display name
        // and relative path.
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("belrenix-account-recovery-v1.png", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/黄果短剧", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The first update must set IS_PENDING to 0; MediaStore hides pending items from other
        // apps until this flag is cleared.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void badNameOrSizeIsRejected() throws Exception {
        start();
        String image = Base64.getEncoder().encodeToString(png(512, 512));
        // A "../" prefix would climb out of the target folder, so this name must fail even though
        // the image is valid.
        assertFalse(call("RecoveryCredential", "savePng", new JSONObject()
            .put("filename", "../belrenix-account-recovery-v1.png").put("base64", image)).getBoolean("success"));
        // The height is 511 instead of 512 and the name ends in v2 rather than v1.
        assertFalse(call("RecoveryCredential", "savePng", new JSONObject().put("filename", "belrenix-account-recovery-v2.png")
            .put("base64", Base64.getEncoder().encodeToString(png(512, 511)))).getBoolean("success"));
        // Neither rejected request may insert a MediaStore row.
        assertEquals(0, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}
