/*
 * Routes data push messages by their type field: news messages go to NovedadNotifier, and ring and
 * close messages go to CallNotifier keyed by callId. For a ring it turns the sender's ttlMs into a
 * deadline on the elapsedRealtime clock, which IncomingCallActivity later checks against.
 */
package com.evtarex.portero;

import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PorteroMessagingService extends FirebaseMessagingService {
    private static final long MAX_TTL_MS = 120_000;
    private static final long MAX_DELIVERY_DELAY_MS = 15_000;

    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if ("novedad".equals(data.get("type"))) {
            NovedadNotifier.show(this, data.get("novedadId"), data.get("title"), data.get("body"));
            return;
        }
        if ("novedad_cancel".equals(data.get("type"))) {
            NovedadNotifier.cancel(this, data.get("id"));
            return;
        }
        String callId = data.get("callId");
        // Every type other than the two news types needs a callId, and a message without one is
        // ignored.
        if (callId == null || callId.isEmpty()) return;
        if ("ring".equals(data.get("type"))) {
            long ttlMs;
            // A missing or non-numeric ttlMs makes parseLong throw, and the ring is dropped.
            try { ttlMs = Long.parseLong(data.get("ttlMs")); }
            catch (NumberFormatException ignored) { return; }
            // The TTL is clamped to 0..120 s and the transit delay to 0..15 s; e.g. ttlMs 30000
            // sent 4000 ms ago gives a deadline 26000 ms from now.
            ttlMs = Math.max(0, Math.min(ttlMs, MAX_TTL_MS));
            long sentAt = message.getSentTime();
            long deliveryDelay = sentAt > 0
                    ? Math.max(0, Math.min(System.currentTimeMillis() - sentAt, MAX_DELIVERY_DELAY_MS))
                    : 0;
            long deadline = SystemClock.elapsedRealtime() + ttlMs - deliveryDelay;
            CallNotifier.show(this, callId, data.get("site"), data.get("unit"), data.get("access"),
                    deadline, data.get("path"));
        } else if ("close".equals(data.get("type"))) {
            CallNotifier.close(this, callId);
        }
    }

    @Override public void onNewToken(String token) {
        // Hands the new token to the plugin, which forwards it only after it has loaded.
        PorteroNativePlugin.tokenRefreshed(token);
    }
}
