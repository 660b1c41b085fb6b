/*
 * Base for the Robolectric tests that boot MainActivity and call its Capacitor plug-ins the way
 * the web layer does. send posts a JSON message with a fresh callback id to the androidBridge
 * JavaScript interface. answer then runs the main looper until the bridge has evaluated a
 * window.Capacitor.fromNative(...) script carrying that id. Every answer seen along the way is
 * kept in a map, so answers arriving in another order are not lost. serve starts a local HTTP
 * server for download tests, and stopServer shuts it after each test.
 */
package com.belrenix.shortdrama;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Starts the app as MainActivity under Robolectric and calls its plug-ins as the web page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Prefix of the script the bridge evaluates to answer a call. The JSON between it and the
     * final ")" is the answer.
     */
    private static final String ANSWER = "window.Capacitor.fromNative(";
    protected MainActivity activity;
    /**
     * Answers by callback id, kept across calls to answer, since one may show up while waiting for
     * another.
     */
    private final Map<String, JSONObject> answers = new HashMap<>();
    private String lastScript;
    /**
     * Per-test counter, so ids run "1", "2" and so on.
     */
    private int callbacks;
    private HttpServer server;

    @Before
    public void provideWebView() {
        // Sets the package Robolectric reports as the current WebView provider before any activity
        // is built.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    protected MainActivity start() {
        // setup runs create, start and resume, so the bridge and its plug-ins exist when this
        // returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts the message that native-bridge.js sends and returns its callback id. */
    protected String send(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbacks);
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        // The same four fields a page message carries: callback id, plug-in, method and options.
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString());
        return id;
    }

    /** Runs the main looper one task at a time until the bridge sends the answer to this call. */
    protected JSONObject answer(String id) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Gives up after 30 seconds rather than hanging the test run.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!answers.containsKey(id)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no answer to call " + id);
            }
            // An idle looper may still receive work posted later by a plug-in's worker thread, so
            // it sleeps briefly instead of failing.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            // Only the last evaluated script is visible, so it is checked after every task, and a
            // script already recorded in lastScript is skipped.
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            if (script != lastScript && script != null && script.startsWith(ANSWER)) {
                lastScript = script;
                // window.Capacitor.fromNative({"callbackId":"1",...}) becomes
                // {"callbackId":"1",...} by cutting the prefix and the last character.
                JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
                answers.put(answer.getString("callbackId"), answer);
            }
        }
        return answers.get(id);
    }

    protected JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return answer(send(plugin, method, options));
    }

    /** The error code of a rejected call, or null for a resolved one. */
    protected static String errorCode(JSONObject answer) throws Exception {
        // The default of null means a rejection without a code also gives null.
        return answer.getBoolean("success") ? null : answer.getJSONObject("error").optString("code", null);
    }

    /** Serves the body with the status at an address on this machine's loopback. */
    protected String serve(int status, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port. The field holds one server, so a test that
        // serves twice stops the first itself.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // -1 tells the server there is no body, because 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        // The context is "/", so any path is served, and /file only names the address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
    }

    protected static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // One coloured pixel in the middle, so the image is not uniformly black.
        image.setRGB(width / 2, height / 2, 0xF5A623);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
