/*
 * Checks the InstallationIdentity plug-in's resolve through the bridge. A fresh install gets a
 * generated install- id stored in shared preferences, and later calls return the stored id even
 * when given a candidate. A candidate is taken only when it is valid and nothing is stored yet.
 */
package com.belrenix.shortdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

public class InstallationIdentityPluginTest extends AppTest {
    @Test
    public void newInstallStoresAnIdThatLaterCallsReturn() throws Exception {
        start();
        String id = resolve(new JSONObject());
        // "install-" followed by 36 characters of hex digits and hyphens, the length of a UUID
        // string.
        assertTrue(id, id.matches("install-[0-9a-f-]{36}"));
        assertEquals(id, activity.getSharedPreferences("BelrenixIdentity", Context.MODE_PRIVATE).getString("installationId", null));
        assertEquals(id, resolve(new JSONObject().put("candidate", "device-12345678")));
    }

    @Test
    public void candidateIsTakenOnlyWhenValidAndNothingIsStored() throws Exception {
        start();
        // Too short, containing a space, and 56 characters long are refused. Clearing the
        // preferences after each one makes the next case start with nothing stored.
        for (String invalid : new String[] {"short", "has space-123", "x".repeat(56)}) {
            assertTrue(invalid, resolve(new JSONObject().put("candidate", invalid)).startsWith("install-"));
            activity.getSharedPreferences("BelrenixIdentity", Context.MODE_PRIVATE).edit().clear().commit();
        }
        // Letters, digits, ':', '.', '_' and '-' are accepted, and the stored value is returned
        // again on the next call without a candidate.
        assertEquals("web:device-1.2_A", resolve(new JSONObject().put("candidate", "web:device-1.2_A")));
        assertEquals("web:device-1.2_A", resolve(new JSONObject()));
    }

    private String resolve(JSONObject options) throws Exception {
        return call("InstallationIdentity", "resolve", options).getJSONObject("data").getString("installationId");
    }
}
