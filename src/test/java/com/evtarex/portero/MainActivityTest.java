/*
 * Drives MainActivity through Robolectric and provides the shared helpers that PluginTest and
 * Start reuse. launch builds and sets up the activity. loaded drains its io executor and the main
 * looper before reading the WebView's last URL. send, fromNative and page play the web page's side
 * of the bridge protocol. The tests cover the launch permission prompt and the media-request
 * origin check, which intent paths get loaded, the answer intent from a call notification, and
 * session restore against SessionServer. Within one test, successive launches share the stored
 * credential and cookies.
 */
package com.evtarex.portero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.evtarex.portero.stubs.AndroidKeyStoreProvider;
import com.evtarex.portero.stubs.SessionServer;
import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Origin the activity is expected to treat as its panel; expected URLs are built by appending
     * paths to it.
     */
    static final String PANEL = "https://portero.acme.example";
    private final Application app = RuntimeEnvironment.getApplication();

    static MainActivity launch(Intent intent) {
        // setClass replaces any component already on the intent, so the same helper serves
        // launcher, extra-only and notification intents; setup runs create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class))
                .setup().get();
    }

    /** Waits for the session checks that the activity has queued, then gives the URL that the WebView loaded last. */
    static String loaded(MainActivity activity) throws Exception {
        // An empty task is submitted to the private io executor and awaited, so the session checks
        // queued before it have had their turn. Idling the main looper then runs what they posted
        // back, and only then is the last loaded URL read; null means nothing was loaded.
        Field io = MainActivity.class.getDeclaredField("io");
        io.setAccessible(true);
        ((ExecutorService) io.get(activity)).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    /** The page's side: calls a PorteroNative method and reads what comes back through evaluateJavascript. */
    static JSONObject page(MainActivity activity, String method, String options) throws Exception {
        send(activity, method, options);
        return fromNative(activity, method);
    }

    static void send(MainActivity activity, String method, String options) {
        // Takes the object registered as the androidBridge JavaScript interface and calls
        // postMessage on it as page script would. The method name doubles as callbackId so
        // fromNative can match the reply, and options must be JSON text because it is spliced in
        // unquoted.
        Bridge bridge = (Bridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + method + "\",\"pluginId\":\"PorteroNative\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
    }

    static JSONObject fromNative(MainActivity activity, String callbackId) throws Exception {
        // Runs anything posted to the main thread, such as replies sent from background work,
        // before the WebView is read.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The script has the form window.Capacitor.fromNative(json); cutting the prefix and the
        // final parenthesis leaves the message. Only the last script is kept, so each reply must
        // be read before another call answers.
        JSONObject message = new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
        assertEquals(callbackId, message.getString("callbackId"));
        return message;
    }

    private static boolean mediaRequestGranted(WebChromeClient chrome, String origin) {
        // A one-element array lets the anonymous request record a grant; deny, or no answer at
        // all, leaves it false, and it is read right after onPermissionRequest returns, so only a
        // synchronous grant counts.
        boolean[] granted = {false};
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            // Every simulated request asks only for video capture.
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = true; }
            @Override public void deny() { }
        });
        return granted[0];
    }

    @Test public void launchShowsTheWebViewAsksPermissionsOnceAndPassesMediaRequestsFromTheHostOnly() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(activity.getBridge().getWebView(), shadowOf(activity).getContentView());
        // All three permissions are asked in one prompt at the first launch, in this order.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A second launch in the same test prompts for nothing, so the first request is remembered
        // across activity instances.
        assertNull(shadowOf(launch(new Intent(Intent.ACTION_MAIN))).getLastRequestedPermission());

        WebChromeClient chrome = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
        // Only an https origin on the panel host is granted; the http form of the same host and a
        // different host are refused.
        assertTrue(mediaRequestGranted(chrome, PANEL + "/portero-llamada"));
        assertFalse(mediaRequestGranted(chrome, "http://portero.acme.example"));
        assertFalse(mediaRequestGranted(chrome, "https://other.example"));

    }

    @Test public void panelPathsOpenFromStartAndNewIntentsAndOthersAreIgnored() throws Exception {
        MainActivity activity = launch(new Intent().putExtra("path", "/portero-avisos"));
        assertEquals(PANEL + "/portero-avisos", loaded(activity));
        // A path with a .. segment, one that differs only in case, and an intent with no path are
        // all ignored, leaving the earlier page loaded.
        activity.onNewIntent(new Intent().putExtra("path", "/portero-x/../admin"));
        activity.onNewIntent(new Intent().putExtra("path", "/portero-Avisos"));
        activity.onNewIntent(new Intent());
        assertEquals(PANEL + "/portero-avisos", loaded(activity));
        activity.onNewIntent(new Intent().putExtra("path", "/portero-novedades"));
        assertEquals(PANEL + "/portero-novedades", loaded(activity));
    }

    @Test public void answerIntentSilencesTheCallThenOpensItsPath() throws Exception {
        PushTest.ring("call-8", "60000");
        // Opening the answer intent for a ringing call silences it before the panel loads: the
        // call is marked handled and its notification is gone.
        MainActivity activity = launch(CallNotifier.answerIntent(app, "call-8", "/portero-llamada"));
        assertTrue(CallNotifier.isHandled(app, "call-8"));
        assertEquals(0, shadowOf(PushTest.notifications(app)).size());
        assertEquals(PANEL + "/portero-llamada", loaded(activity));
    }

    @Test public void sessionRestoreExchangesTheCredentialSkipsALiveSessionAndClearsARejectedOne() throws Exception {
        AndroidKeyStoreProvider.install();
        try (SessionServer server = SessionServer.start()) {
            // The web panel enrols the device and saves its credential through the plug-in; the next start restores it.
            MainActivity first = launch(new Intent(Intent.ACTION_MAIN));
            // No credential is stored yet, so nothing is loaded.
            assertNull(loaded(first));
            // The id from getDeviceId is enrolled with SessionServer, and the credential it
            // returns is handed back through saveCredential, as the panel would do.
            String enrolled = server.enroll(page(first, "getDeviceId", "{}").getJSONObject("data").getString("deviceId"));
            page(first, "saveCredential", "{\"credential\":\"" + enrolled + "\"}");
            // The next launch exchanges the enrolled credential for a session and loads the login
            // path. It also stores a new 43-character URL-safe credential in place of the enrolled
            // one and sets the portero_sid cookie for the session server's origin.
            assertEquals(PANEL + "/portero-login", loaded(launch(new Intent(Intent.ACTION_MAIN))));
            String rotated = CredentialStore.credential(app);
            assertNotEquals(enrolled, rotated);
            assertTrue(rotated.matches("[A-Za-z0-9_-]{43}"));
            assertTrue(CookieManager.getInstance().getCookie("https://service.example").contains("portero_sid="));

            // A live cookie: no exchange, so the credential stays; the path is loaded after the check.
            assertEquals(PANEL + "/portero-avisos", loaded(launch(new Intent().putExtra("path", "/portero-avisos"))));
            assertEquals(rotated, CredentialStore.credential(app));

            // No cookie and a credential the server refuses: it is cleared.
            CookieManager.getInstance().removeAllCookies(null);
            CredentialStore.saveCredential(app, enrolled);
            // loaded is called here only to wait for the exchange to finish.
            loaded(launch(new Intent().putExtra("path", "/portero-avisos")));
            assertNull(CredentialStore.credential(app));
        }
    }
}
