package com.evtarex.portero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import org.robolectric.RuntimeEnvironment;

import com.evtarex.portero.stubs.AndroidKeyStoreProvider;
import com.evtarex.portero.stubs.SessionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static String loadedUrl(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
            if (url != null) return url;
            Thread.sleep(25);
        }
        return null;
    }

    @Test public void sessionRestoreExchangesTheCredentialOnce() throws Exception {
        AndroidKeyStoreProvider.install();
        try (SessionServer server = SessionServer.start()) {
            String enrolled = server.enroll(CredentialStore.deviceId(context));
            CredentialStore.saveCredential(context, enrolled);
            MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("https://portero.acme.example/portero-login", loadedUrl(first));
            String rotated = CredentialStore.credential(context);
            assertNotEquals(enrolled, rotated);
            assertEquals(43, rotated.length());
            assertTrue(CookieManager.getInstance().getCookie("https://service.example").contains("portero_sid="));
        }
    }
}
