/*
 * Returns one per-install identifier to the web layer. A valid value already in private
 * preferences wins, then a valid caller-supplied candidate, then a fresh random one, and a new
 * value is stored before it is returned.
 */
package com.belrenix.shortdrama;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;

@CapacitorPlugin(name = "InstallationIdentity")
public class InstallationIdentityPlugin extends Plugin {
    private static final String PREFS = "BelrenixIdentity";
    private static final String KEY = "installationId";

    @PluginMethod
    public void resolve(PluginCall call) {
        SharedPreferences preferences = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = preferences.getString(KEY, "");
        // The fallback is "install-" plus a random UUID, 44 characters, which passes valid; a
        // missing stored value reads as "" and fails the length check.
        String identity = valid(stored)
            ? stored
            : valid(call.getString("candidate", ""))
                ? call.getString("candidate", "")
                : "install-" + UUID.randomUUID();

        // commit writes synchronously, so a failed write rejects the call instead of returning an
        // id that was never stored.
        if (!valid(stored) && !preferences.edit().putString(KEY, identity).commit()) {
            call.reject("无法保存设备身份", "installation_identity_unavailable");
            return;
        }

        JSObject response = new JSObject();
        response.put("installationId", identity);
        call.resolve(response);
    }

    private boolean valid(String value) {
        return value != null
            && value.length() >= 8
            && value.length() <= 55
            && value.matches("[A-Za-z0-9._:-]+");
    }
}
