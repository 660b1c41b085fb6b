/*
 * Copies text from the web layer to the system clipboard: TextClipboardWriter.valid checks the
 * text, the call is refused unless an activity is present and not finishing, and the write runs on
 * the UI thread.
 */
package com.belrenix.shortdrama;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TextClipboard")
public class TextClipboardPlugin extends Plugin {

    @PluginMethod
    public void write(PluginCall call) {
        String text = call.getString("text");
        if (!TextClipboardWriter.valid(text)) {
            call.reject("没有可复制的文字", "invalid_copy_text");
            return;
        }
        if (getActivity() == null || getActivity().isFinishing()) {
            call.reject("请在应用前台复制", "copy_unavailable");
            return;
        }

        // The call stays pending until this posted task runs; a RuntimeException from the write
        // becomes a copy_unavailable rejection.
        getActivity().runOnUiThread(() -> {
            try {
                TextClipboardWriter.write(getContext(), text);
                JSObject result = new JSObject();
                result.put("written", true);
                call.resolve(result);
            } catch (RuntimeException failure) {
                call.reject("系统复制未完成，请使用手动复制", "copy_unavailable");
            }
        });
    }
}
