/*
 * Tests the TextClipboard plugin's write. Text it accepts must land on the system clipboard, and
 * text that is missing or only whitespace must fail with one shared error code.
 */
package com.belrenix.shortdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

public class TextClipboardPluginTest extends AppTest {
    @Test
    public void writePutsTheTextOnTheClipboard() throws Exception {
        start();
        JSONObject answer = call("TextClipboard", "write", new JSONObject().put("text", "邀请码 BX42"));
        // The success answer reports the copy through a "written" flag inside data.
        assertTrue(answer.getJSONObject("data").getBoolean("written"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip. The Chinese text checks that non-ASCII
        // characters come back unchanged.
        assertEquals("邀请码 BX42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void emptyOrBlankTextIsRejected() throws Exception {
        start();
        // Spaces, a newline and a tab together count as blank, so they give the same code as a
        // request with no text key.
        assertEquals("invalid_copy_text", errorCode(call("TextClipboard", "write", new JSONObject().put("text", " \n\t"))));
        assertEquals("invalid_copy_text", errorCode(call("TextClipboard", "write", new JSONObject())));
    }
}
