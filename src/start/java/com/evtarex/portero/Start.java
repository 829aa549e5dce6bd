/*
 * The order of steps matters here. AndroidKeyStoreProvider.install must run before the credential
 * is saved. The credential must be saved inside the server's try block, before launch, so that the
 * launch can restore a session from it against the running SessionServer. The server is closed
 * only after loaded has waited for that check.
 */
package com.evtarex.portero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evtarex.portero.stubs.AndroidKeyStoreProvider;
import com.evtarex.portero.stubs.SessionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The start (see README): the host here is Robolectric. With the device's key store and the session server stand-ins
 * in place and this device enrolled by the web panel, it launches MainActivity as the launcher does, with the intent
 * extra path from -Dpath, and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        try (SessionServer server = SessionServer.start()) {
            CredentialStore.saveCredential(app, server.enroll(CredentialStore.deviceId(app)));
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            String path = System.getProperty("path", "");
            // An empty or absent -Dpath adds no extra, so the activity receives a plain launcher
            // intent.
            if (!path.isEmpty()) intent.putExtra("path", path);
            MainActivity activity = MainActivityTest.launch(intent);
            System.out.println("Permission prompt: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
            System.out.println("WebView loads: " + MainActivityTest.loaded(activity));
        }
    }
}
