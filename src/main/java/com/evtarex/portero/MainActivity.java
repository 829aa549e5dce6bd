/*
 * Hosts the Capacitor web view and opens panel pages in it from launch and notification intents.
 * onCreate registers the native plugin before the bridge is built and limits web media permission
 * requests to the app's own https host. It then asks once for notification, microphone and camera
 * permissions and handles the launch intent. openPanelFrom silences any call named in the intent
 * and accepts only paths that match PANEL_PATH. On a single background thread it makes sure a
 * session exists, then loads the page on the UI thread.
 */
package com.evtarex.portero;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {
    static final String HOST = "portero.acme.example";
    static final String EXTRA_PATH = "path";
    /**
     * Accepts only /portero- followed by 1 to 40 lowercase letters or hyphens, e.g.
     * /portero-novedades; anything else, including a query string, is rejected.
     */
    private static final Pattern PANEL_PATH = Pattern.compile("^/portero-[a-z-]{1,40}$");
    /**
     * A single thread moves session setup off the UI thread and runs one request at a time;
     * onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(PorteroNativePlugin.class);
        super.onCreate(savedInstanceState);
        restrictMediaPermissions();
        askRuntimePermissionsOnce();
        openPanelFrom(getIntent(), true);
    }

    @Override public void onPause() {
        // Writes the web view's cookies to storage when the activity leaves the foreground.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override public void onDestroy() {
        io.shutdown();
        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openPanelFrom(intent, false);
    }

    private void restrictMediaPermissions() {
        Bridge bridge = getBridge();
        if (bridge == null) return;
        bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override public void onPermissionRequest(PermissionRequest request) {
                Uri origin = request.getOrigin();
                // Only https requests from HOST get the bridge's normal handling; requests from
                // any other or missing origin are denied.
                if (origin != null && "https".equals(origin.getScheme()) && HOST.equals(origin.getHost()))
                    super.onPermissionRequest(request);
                else request.deny();
            }
        });
    }

    private void askRuntimePermissionsOnce() {
        SharedPreferences preferences = getSharedPreferences("portero", MODE_PRIVATE);
        // The flag is stored before the request, so the prompt runs at most once while the flag
        // stays set, whatever the user answers; the plugin's isBlocked also reads this flag.
        if (preferences.getBoolean("asked_permissions", false)) return;
        List<String> missing = new ArrayList<>();
        // POST_NOTIFICATIONS is a runtime permission only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) addIfMissing(missing, Manifest.permission.POST_NOTIFICATIONS);
        addIfMissing(missing, Manifest.permission.RECORD_AUDIO);
        addIfMissing(missing, Manifest.permission.CAMERA);
        preferences.edit().putBoolean("asked_permissions", true).apply();
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1001);
    }

    private void addIfMissing(List<String> permissions, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            permissions.add(permission);
    }

    private void openPanelFrom(Intent intent, boolean allowEmptyPath) {
        if (intent == null || getBridge() == null) return;
        String callId = intent.getStringExtra(CallNotifier.EXTRA_CALL_ID);
        if (callId != null && !callId.isEmpty()) {
            // Consumed extras are removed so the same intent object is not acted on twice.
            intent.removeExtra(CallNotifier.EXTRA_CALL_ID);
            CallNotifier.silence(this, callId);
        }
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean allowedPath = path != null && PANEL_PATH.matcher(path).matches();
        if (path != null) intent.removeExtra(EXTRA_PATH);
        // At launch (allowEmptyPath true) it goes on without a valid path so the session is still
        // set up; a new intent without a valid path stops here.
        if (!allowedPath && !allowEmptyPath) return;
        String target = allowedPath ? "https://" + HOST + path : null;
        Context appContext = getApplicationContext();
        // After onDestroy has shut io down, execute throws RejectedExecutionException and the
        // request is dropped.
        try {
            io.execute(() -> {
                // Runs on the io thread; the result matters only when there is no target, where it
                // decides whether the login page loads.
                boolean authorized = SessionBootstrap.ensureSession(appContext);
                runOnUiThread(() -> {
                    // The activity may have finished while the session was being set up.
                    if (isFinishing() || isDestroyed() || getBridge() == null) return;
                    if (target != null) getBridge().getWebView().loadUrl(target);
                    else if (authorized) getBridge().getWebView().loadUrl("https://" + HOST + "/portero-login");
                });
            });
        } catch (RejectedExecutionException ignored) { }
    }
}
