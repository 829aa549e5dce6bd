/*
 * Exposes native device functions to the web page as the PorteroNative plugin: device id and
 * credential storage, app version, permission requests, the push token and shortcuts to system
 * settings screens. Most results carry the snapshot built by status(), which covers Firebase
 * availability, notification, full-screen and battery settings, media permission state and
 * versions. A static instance set in load lets the messaging service push token refreshes to web
 * listeners. The plugin shares the asked_permissions preference with MainActivity to tell a
 * permission that will not be asked for again from one never asked.
 */
package com.evtarex.portero;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(
    name = "PorteroNative",
    permissions = {
        @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS),
        @Permission(alias = "camera", strings = Manifest.permission.CAMERA),
        @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO)
    }
)
public class PorteroNativePlugin extends Plugin {
    // Holds the most recently loaded plugin; it stays null until load runs, and token refreshes
    // before then are dropped.
    private static PorteroNativePlugin instance;

    @Override public void load() { instance = this; }

    static void tokenRefreshed(String token) {
        if (instance == null) return;
        JSObject event = new JSObject();
        event.put("token", token);
        // retainUntilConsume true keeps the event until a listener is attached, so a token that
        // arrives early is still delivered.
        instance.notifyListeners("token", event, true);
    }

    // True once any FirebaseApp has been initialized for this context.
    private boolean firebaseReady() { return !FirebaseApp.getApps(getContext()).isEmpty(); }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Counts as blocked only if the permission is not granted, an activity is available, the app
    // has already asked, and Android would show no rationale.
    private boolean isBlocked(String permission) {
        return !isGranted(permission) && getActivity() != null
            && getContext().getSharedPreferences("portero", Context.MODE_PRIVATE)
                .getBoolean("asked_permissions", false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
    }

    private JSObject status() {
        Context context = getContext();
        JSObject status = new JSObject();
        status.put("firebase", firebaseReady());
        status.put("notificationsEnabled", NotificationManagerCompat.from(context).areNotificationsEnabled());
        status.put("fullScreenAllowed", CallNotifier.canUseFullScreen(context));
        status.put("batteryOptimizationIgnored", context.getSystemService(PowerManager.class)
                .isIgnoringBatteryOptimizations(context.getPackageName()));
        status.put("cameraGranted", isGranted(Manifest.permission.CAMERA));
        status.put("microphoneGranted", isGranted(Manifest.permission.RECORD_AUDIO));
        // True if either the camera or the microphone is blocked.
        status.put("mediaBlocked", isBlocked(Manifest.permission.CAMERA)
                || isBlocked(Manifest.permission.RECORD_AUDIO));
        status.put("sdk", Build.VERSION.SDK_INT);
        // If the package lookup fails, appVersion is an empty string rather than missing.
        try {
            status.put("appVersion", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception ignored) { status.put("appVersion", ""); }
        return status;
    }

    @PluginMethod public void getDeviceId(PluginCall call) {
        String deviceId = CredentialStore.deviceId(getContext());
        // CredentialStore.deviceId returning null rejects the call rather than resolving with no
        // id.
        if (deviceId == null) { call.reject("secure_storage_unavailable"); return; }
        JSObject response = new JSObject(); response.put("deviceId", deviceId); call.resolve(response);
    }

    @PluginMethod public void saveCredential(PluginCall call) {
        String credential = call.getString("credential");
        // Accepts only exactly 43 characters from letters, digits, underscore and hyphen; a null
        // value, any other value or a failed save rejects the call.
        if (credential == null || !credential.matches("^[A-Za-z0-9_-]{43}$")
                || !CredentialStore.saveCredential(getContext(), credential)) {
            call.reject("credential_not_saved"); return;
        }
        call.resolve();
    }

    @PluginMethod public void clearCredential(PluginCall call) {
        CredentialStore.clearCredential(getContext()); call.resolve();
    }

    @PluginMethod public void getAppVersion(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            JSObject res = new JSObject();
            // getLongVersionCode exists from Android 9; older releases read the int versionCode
            // field.
            res.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode);
            res.put("versionName", info.versionName == null ? "" : info.versionName);
            call.resolve(res);
        } catch (Exception ignored) { call.reject("version_unavailable"); }
    }

    @PluginMethod public void openDownload(PluginCall call) {
        Uri uri = Uri.parse(call.getString("url", ""));
        String path = uri.getPath();
        // Opens only https links on HOST under /app/ with no user info; the empty default URL has
        // no scheme and is rejected.
        if (!"https".equals(uri.getScheme()) || !MainActivity.HOST.equals(uri.getHost())
                || path == null || !path.startsWith("/app/") || uri.getUserInfo() != null) {
            call.reject("url_not_allowed"); return;
        }
        open(call, new Intent(Intent.ACTION_VIEW, uri));
    }

    @PluginMethod public void getStatus(PluginCall call) { call.resolve(status()); }

    @PluginMethod public void getToken(PluginCall call) {
        if (!firebaseReady()) { call.reject("firebase_unavailable"); return; }
        // The listener runs later and resolves with the status snapshot plus the token.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                call.reject("token_unavailable"); return;
            }
            JSObject response = status(); response.put("token", task.getResult()); call.resolve(response);
        });
    }

    @PluginMethod public void requestNotifications(PluginCall call) {
        // Below Android 13 notifications need no runtime grant, so the current status is returned
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve(status()); return;
        }
        // Capacitor calls notificationsResult with the same call once the user answers.
        requestPermissionForAlias("notifications", call, "notificationsResult");
    }

    @PermissionCallback private void notificationsResult(PluginCall call) { call.resolve(status()); }

    @PluginMethod public void requestMediaPermissions(PluginCall call) {
        // Records that media permissions were asked for, which isBlocked reads and which stops
        // MainActivity's one-time prompt.
        getContext().getSharedPreferences("portero", Context.MODE_PRIVATE).edit()
                .putBoolean("asked_permissions", true).apply();
        if (isGranted(Manifest.permission.CAMERA) && isGranted(Manifest.permission.RECORD_AUDIO)) {
            call.resolve(status()); return;
        }
        // Asks for both aliases in one prompt; mediaResult resolves with fresh status whatever the
        // answer.
        requestPermissionForAliases(new String[]{"camera", "microphone"}, call, "mediaResult");
    }

    @PermissionCallback private void mediaResult(PluginCall call) { call.resolve(status()); }

    @PluginMethod public void openAppSettings(PluginCall call) {
        open(call, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri()));
    }

    // Any exception from starting, such as no app handling the intent, rejects with
    // settings_unavailable, even for download links.
    private void open(PluginCall call, Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent); call.resolve();
        } catch (Exception ignored) { call.reject("settings_unavailable"); }
    }

    private Uri packageUri() { return Uri.parse("package:" + getContext().getPackageName()); }

    @PluginMethod public void openNotificationSettings(PluginCall call) {
        open(call, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName()));
    }

    @PluginMethod public void openFullScreenSettings(PluginCall call) {
        // A dedicated full-screen intent settings page exists from Android 14; earlier versions
        // open the app's notification settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            open(call, new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri()));
        else openNotificationSettings(call);
    }

    @PluginMethod public void openBatterySettings(PluginCall call) {
        // Opens the general list of battery optimization settings, not a page for this app alone.
        open(call, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }
}
