/*
 * Static helpers for copying text: valid screens out null, empty and whitespace-only text, and
 * write puts the text on the system clipboard.
 */
package com.belrenix.shortdrama;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Not instantiable, since it has only static members.
 */
final class TextClipboardWriter {
    private TextClipboardWriter() {}

    /** True for a text with at least one non-whitespace character. */
    static boolean valid(String text) {
        if (text == null) {
            return false;
        }
        for (int index = 0; index < text.length(); index += 1) {
            // "" and " \t" give false, while " a" returns true on reaching index 1.
            if (!Character.isWhitespace(text.charAt(index))) {
                return true;
            }
        }
        return false;
    }

    /** Puts the text on the system clipboard; throws when there is no clipboard service. */
    static void write(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            throw new IllegalStateException("clipboard unavailable");
        }
        // Replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
