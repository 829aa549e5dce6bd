/*
 * Exercises the PorteroNative plug-in from the page's side, through MainActivityTest's helpers,
 * against a freshly launched MainActivity. Each check sends a bridge message and reads the JSON
 * reply, whose data or error.message carries the result. The launch has already asked for
 * notification, microphone and camera permissions, so tests that look at prompts first answer or
 * clear that launch prompt. The tests cover the token event and getToken, encrypted device id and
 * credential storage, status and version, permission requests, download links and settings pages.
 */
package com.evtarex.portero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.evtarex.portero.stubs.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * This is a field initializer, and JUnit makes a new instance per test method, so each test
     * gets its own launched activity.
     */
    private final MainActivity activity = MainActivityTest.launch(new Intent(Intent.ACTION_MAIN));

    private JSONObject page(String method, String options) throws Exception { return MainActivityTest.page(activity, method, options); }

    private void send(String method, String options) { MainActivityTest.send(activity, method, options); }

    private JSONObject fromNative(String callbackId) throws Exception { return MainActivityTest.fromNative(activity, callbackId); }

    /**
     * Reads the message of a rejected call's error object; on a successful reply getJSONObject
     * throws instead.
     */
    private static String error(JSONObject message) throws Exception { return message.getJSONObject("error").getString("message"); }

    @Test public void tokenEventWaitsForTheListenerAndGetTokenNeedsFirebase() throws Exception {
        // A token that arrives before the page listens is not evaluated at once; the later
        // addListener call receives it as its reply.
        Robolectric.setupService(PorteroMessagingService.class).onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
        assertEquals("token-1", page("addListener", "{\"eventName\":\"token\"}").getJSONObject("data").getString("token"));
        // Status reports firebase as false in this environment, and getToken is rejected with
        // firebase_unavailable.
        assertEquals("firebase_unavailable", error(page("getToken", "{}")));
    }

    @Test public void deviceIdAndCredentialLiveInEncryptedStorage() throws Exception {
        // With the AndroidKeyStore provider removed, getDeviceId is rejected; after
        // AndroidKeyStoreProvider.install the same call succeeds.
        Security.removeProvider("AndroidKeyStore");
        assertEquals("secure_storage_unavailable", error(page("getDeviceId", "{}")));
        AndroidKeyStoreProvider.install();
        String deviceId = page("getDeviceId", "{}").getJSONObject("data").getString("deviceId");
        // The id is 43 characters long and is the same on every call.
        assertEquals(43, deviceId.length());
        assertEquals(deviceId, page("getDeviceId", "{}").getJSONObject("data").getString("deviceId"));

        // The sample is 43 characters: 26 lowercase letters, 10 digits, - and _, then ABCDE.
        String credential = "Abcdefghijklmnopqrstuvwxyz0123456789-_ABCDE";
        assertTrue(page("saveCredential", "{\"credential\":\"" + credential + "\"}").getBoolean("success"));
        assertEquals(credential, CredentialStore.credential(activity));
        // A credential that is too short, or one holding + (outside the URL-safe alphabet), is
        // refused and the stored credential stays as it was.
        assertEquals("credential_not_saved", error(page("saveCredential", "{\"credential\":\"short\"}")));
        assertEquals("credential_not_saved", error(page("saveCredential", "{\"credential\":\"" + credential.replace('-', '+') + "\"}")));
        assertEquals(credential, CredentialStore.credential(activity));
        assertTrue(page("clearCredential", "{}").getBoolean("success"));
        assertNull(CredentialStore.credential(activity));
    }

    @Test public void statusAndAppVersion() throws Exception {
        JSONObject status = page("getStatus", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("firebase"));
        assertTrue(status.getBoolean("notificationsEnabled"));
        assertFalse(status.getBoolean("cameraGranted"));
        assertFalse(status.getBoolean("microphoneGranted"));
        // Asked once (at launch), not granted and no rationale to show: counted as blocked.
        assertTrue(status.getBoolean("mediaBlocked"));
        assertEquals(35, status.getInt("sdk"));
        assertEquals("1.0", status.getString("appVersion"));
        // These two keys only have to be present as booleans; getBoolean throws if either is
        // missing, and their values are not checked.
        for (String key : new String[]{"fullScreenAllowed", "batteryOptimizationIgnored"}) status.getBoolean(key);
        JSONObject version = page("getAppVersion", "{}").getJSONObject("data");
        assertEquals(1, version.getLong("versionCode"));
        assertEquals("1.0", version.getString("versionName"));
    }

    /** The user answers the system's permission prompt; its result comes back through the Activity. */
    private String[] answerPrompt(boolean grant) {
        // Robolectric records a permission request as a started activity carrying the requested
        // names; getNextStartedActivity also removes it from the queue.
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Granting marks the names granted in the shadow application and leaves every result at 0,
        // which is PERMISSION_GRANTED; denying fills them with PERMISSION_DENIED.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Delivering the result makes the activity's onRequestPermissionsResult run, and
        // BridgeActivity passes the request code on to the Bridge's stored callback.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    @Test public void permissionRequestsAnswerOnceTheUserHasChosen() throws Exception {
        // Declines the launch prompt first, so the next prompt in the queue belongs to
        // requestNotifications.
        answerPrompt(false);
        send("requestNotifications", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // Until the user answers, the call gets no reply.
        assertNull(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
        // This prompt names only notifications.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, answerPrompt(true));
        assertTrue(fromNative("requestNotifications").getBoolean("success"));
        // Already granted: answered at once, with no prompt.
        assertTrue(page("requestNotifications", "{}").getBoolean("success"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        send("requestMediaPermissions", "{}");
        // Checks that requestMediaPermissions has not replied yet: the last evaluated script is
        // still the earlier requestNotifications reply.
        fromNative("requestNotifications");
        // Camera and microphone are asked together, camera first, unlike the launch prompt's
        // order.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, answerPrompt(true));
        JSONObject status = fromNative("requestMediaPermissions").getJSONObject("data");
        assertTrue(status.getBoolean("cameraGranted"));
        assertTrue(status.getBoolean("microphoneGranted"));
        // Once both are granted, media no longer counts as blocked.
        assertFalse(status.getBoolean("mediaBlocked"));
    }

    @Test public void downloadsOpenOnlyFromTheHostsAppFolderAndSettingsPagesOpen() throws Exception {
        // Drops the queued launch prompt so the next started activity is the download's view
        // intent.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(page("openDownload", "{\"url\":\"https://portero.acme.example/app/portero.apk\"}").getBoolean("success"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://portero.acme.example/app/portero.apk"), view.getData());
        // Each of these is refused with url_not_allowed: plain http, another host, a path outside
        // /app/, and a URL with user info.
        for (String url : new String[]{"http://portero.acme.example/app/a.apk", "https://other.example/app/a.apk",
                "https://portero.acme.example/apps/a.apk", "https://me@portero.acme.example/app/a.apk"})
            assertEquals(url, "url_not_allowed", error(page("openDownload", "{\"url\":\"" + url + "\"}")));
        // None of the refused links started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        page("openAppSettings", "{}");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package URI names the app's own package.
        assertEquals(Uri.parse("package:com.evtarex.portero"), settings.getData());
        page("openNotificationSettings", "{}");
        settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.evtarex.portero", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        page("openFullScreenSettings", "{}");
        // The full-screen and battery pages are checked only by their action.
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(activity).getNextStartedActivity().getAction());
        page("openBatterySettings", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
