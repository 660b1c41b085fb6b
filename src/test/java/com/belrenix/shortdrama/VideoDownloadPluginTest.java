/*
 * Tests the VideoDownload plugin's download. In the success case, a body served at a local address
 * is fetched and must end up in the MediaStore video collection: bytes intact, stored under
 * Movies, and with its pending flag cleared on the returned uri. The rejection case checks that a
 * non-http scheme gives invalid_request, a 404 gives download_failed, and neither one inserts a
 * row.
 */
package com.belrenix.shortdrama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.InputStream;
import java.util.List;

public class VideoDownloadPluginTest extends AppTest {
    @Test
    public void downloadSavesTheVideoIntoTheGallery() throws Exception {
        byte[] video = new byte[200_000];
        // Each byte is index times 31 truncated to a byte, so any dropped or reordered byte breaks
        // the match. For example, index 9 gives 279, which is stored as 23.
        for (int index = 0; index < video.length; index += 1) {
            video[index] = (byte) (index * 31);
        }
        String url = serve(200, video);
        start();
        JSONObject answer = call("VideoDownload", "download", new JSONObject().put("url", url));

        Uri uri = Uri.parse(answer.getJSONObject("data").getString("uri"));
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream saved = resolver.openInputStream(uri)) {
            assertArrayEquals(video, saved.readAllBytes());
        }
        ShadowContentResolver shadow = shadowOf(resolver);
        // The row must go to the video collection on the primary external volume, not the images
        // collection.
        assertEquals(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), shadow.getInsertStatements().get(0).getUri());
        assertEquals("Movies/黄果短剧", shadow.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        List<ShadowContentResolver.UpdateStatement> updates = shadow.getUpdateStatements();
        // The first update must target the same uri the answer returned, so the item the caller
        // receives is the one made visible.
        assertEquals(uri, updates.get(0).getUri());
        assertEquals(0, (int) updates.get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void badAddressOrMissingVideoIsRejected() throws Exception {
        String missing = serve(404, new byte[0]);
        start();
        // An ftp address is refused as an invalid request.
        assertEquals("invalid_request", errorCode(call("VideoDownload", "download", new JSONObject().put("url", "ftp://127.0.0.1/a.mp4"))));
        // The server's 404 becomes download_failed.
        assertEquals("download_failed", errorCode(call("VideoDownload", "download", new JSONObject().put("url", missing))));
        // Neither failure may leave a MediaStore row.
        assertEquals(0, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}
