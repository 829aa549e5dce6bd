/*
 * Drives the app's push handling by feeding data messages straight into PorteroMessagingService
 * and inspecting the resulting notifications and activities. A ring push posts a call notification
 * whose full-screen intent opens IncomingCallActivity. Silence, answer and close cancel it and
 * mark the call handled through CallNotifier, and a novedad push posts a clipped notice that
 * novedad_cancel removes. Each test installs a notification-service proxy that allows full-screen
 * intents and restores the captured service afterwards, so the Before and After hooks must stay
 * paired.
 */
package com.evtarex.portero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before the Before hook swaps it, so the proxy can
     * delegate to it and the After hook can put it back.
     */
    private final Object service = ReflectionHelpers.callStaticMethod(NotificationManager.class, "getService");

    /** The device allows this app full-screen intents (Robolectric's notification service answers no). */
    @Before public void allowFullScreenIntents() {
        // A dynamic proxy over INotificationManager answers canUseFullScreenIntent with true and
        // forwards every other call, with its arguments, to the captured service; it is stored in
        // NotificationManager's static sService field.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
                INotificationManager.class.getClassLoader(), new Class<?>[]{INotificationManager.class}, (proxy, method, args) ->
                        method.getName().equals("canUseFullScreenIntent") ? Boolean.TRUE : method.invoke(service, args)));
    }

    @After public void restoreNotificationService() { ReflectionHelpers.setStaticField(NotificationManager.class, "sService", service); }

    static NotificationManager notifications(Context context) { return context.getSystemService(NotificationManager.class); }

    /** Delivers a data push to the app's messaging service, sent sentAgoMs before now. */
    static void push(long sentAgoMs, String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments alternate key and value; an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        // google.sent_time is the message's send time, moved into the past by sentAgoMs, so the
        // app can measure delivery delay.
        bundle.putLong("google.sent_time", System.currentTimeMillis() - sentAgoMs);
        // A new service instance is set up for every push.
        Robolectric.setupService(PorteroMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    static void ring(String callId, String ttlMs) {
        // A ring sent just now with every field filled in; ttlMs is passed as a string, like every
        // value in the bundle.
        push(0, "type", "ring", "callId", callId, "site", "Torre Norte", "unit", "4B", "access", "Portón",
                "ttlMs", ttlMs, "path", "/portero-llamada");
    }

    private Notification posted(String callId) {
        // Looks the notification up by CallNotifier's id for the call; the result is null once it
        // has been cancelled.
        return shadowOf(notifications(app)).getNotification(CallNotifier.idFor(callId));
    }

    private IncomingCallActivity openCallScreen(String callId) {
        // Takes the intent saved inside the full-screen PendingIntent and starts
        // IncomingCallActivity with it directly.
        Intent fullScreen = shadowOf(posted(callId).fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(IncomingCallActivity.class, fullScreen).setup().get();
    }

    /**
     * Depth-first walk that adds a view and all its descendants to the given list.
     */
    private static List<View> views(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), into);
        return into;
    }

    /**
     * Returns the first TextView, buttons included since Button extends TextView, whose text
     * equals the string exactly, or null if there is none.
     */
    private static TextView find(IncomingCallActivity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        return null;
    }

    @Test public void ringPostsTheCallNotificationOnce() {
        // An old llamadas channel exists beforehand; after the ring it is gone and the
        // notification uses llamadas_v2.
        notifications(app).createNotificationChannel(new NotificationChannel("llamadas", "Llamadas", NotificationManager.IMPORTANCE_HIGH));
        ring("call-4", "60000");
        // The same callId rung twice posts one notification.
        ring("call-4", "60000");
        assertEquals(1, shadowOf(notifications(app)).size());
        assertNull(notifications(app).getNotificationChannel("llamadas"));
        Notification notification = posted("call-4");
        assertEquals("llamadas_v2", notification.getChannelId());
        assertEquals("Llaman a 4B", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Portón · Torre Norte", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Atender", notification.actions[0].title);
        assertEquals("Silenciar", notification.actions[1].title);
        // The timeout is at most the 60 000 ms ttl and above 55 000, which leaves room for time
        // spent before posting.
        assertTrue(notification.getTimeoutAfter() > 55_000 && notification.getTimeoutAfter() <= 60_000);
        Intent fullScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals("call-4", fullScreen.getStringExtra("callId"));
    }

    @Test public void ringsThatAreHandledNearlyExpiredOrWithoutTtlAreNotPosted() {
        // All of these are dropped. short has a 1 s ttl. late is 16 s minus at most 15 s counted,
        // leaving 1 s. no-ttl has no ttlMs. silenced was marked handled before it rang.
        ring("short", "1000");
        push(20_000, "type", "ring", "callId", "late", "ttlMs", "16000");
        push(0, "type", "ring", "callId", "no-ttl");
        CallNotifier.silence(app, "silenced");
        ring("silenced", "60000");
        assertEquals(0, shadowOf(notifications(app)).size());
        // The delivery delay counts 15 s at most: 20 s in transit leaves 17 s of a 32 s ring.
        push(20_000, "type", "ring", "callId", "slow", "ttlMs", "32000");
        assertNotNull(posted("slow"));
    }

    @Test public void silenciarFromTheNotificationCancelsMarksAndBroadcasts() throws Exception {
        ring("call-6", "60000");
        // actions[1] is Silenciar; sending its PendingIntent and idling the looper runs what it
        // triggers.
        posted("call-6").actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(posted("call-6"));
        assertTrue(CallNotifier.isHandled(app, "call-6"));
        // The most recent broadcast carries ACTION_SILENCE and the call id.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(CallNotifier.ACTION_SILENCE, broadcast.getAction());
        assertEquals("call-6", broadcast.getStringExtra("callId"));
    }

    @Test public void closePushCancelsMarksAndClosesTheCallScreen() {
        ring("call-7", "60000");
        IncomingCallActivity screen = openCallScreen("call-7");
        // A close push for a different call leaves this call's screen open.
        push(0, "type", "close", "callId", "other");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        push(0, "type", "close", "callId", "call-7");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(posted("call-7"));
        assertTrue(CallNotifier.isHandled(app, "call-7"));
        // The close push for its own call finishes the call screen as well as cancelling the
        // notification.
        assertTrue(screen.isFinishing());
    }

    @Test public void callScreenShowsTheCallSilencesAndClosesAtTheDeadline() {
        ring("call-5", "60000");
        IncomingCallActivity screen = openCallScreen("call-5");
        assertNotNull(find(screen, "Torre Norte"));
        assertNotNull(find(screen, "Llaman a 4B"));
        assertNotNull(find(screen, "Portón"));
        // Silenciar on the screen cancels the notification but keeps the screen open, hiding the
        // button and showing a note instead.
        find(screen, "Silenciar").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(posted("call-5"));
        assertNotNull(find(screen, "Silenciada en este teléfono"));
        assertEquals(View.GONE, find(screen, "Silenciar").getVisibility());
        // After 61 s of main-looper time, past the 60 s ttl, the screen finishes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(screen.isFinishing());
    }

    @Test public void atenderSilencesAndOpensThePanelOnceTheKeyguardIsDismissed() {
        ring("call-5", "60000");
        IncomingCallActivity screen = openCallScreen("call-5");
        // With the keyguard locked, Atender cancels the notification at once but starts nothing;
        // MainActivity is started only after the keyguard is unlocked.
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
        ((Button) find(screen, "Atender")).performClick();
        assertNull(posted("call-5"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(false);
        Intent answer = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("call-5", answer.getStringExtra("callId"));
        // The started intent carries the call id and the ring's path as extras.
        assertEquals("/portero-llamada", answer.getStringExtra("path"));
        assertTrue(screen.isFinishing());
    }

    @Test public void novedadPostsClippedAndOpensTheNoticesAndItsCancelRemovesIt() {
        // The title has a leading space and 100 t's and comes out trimmed and cut to 80; the
        // body's 500 b's are cut to 400.
        push(0, "type", "novedad", "novedadId", "n1", "title", " " + "t".repeat(100), "body", "b".repeat(500));
        // A novedad whose title is blank after trimming and whose body is empty posts nothing.
        push(0, "type", "novedad", "novedadId", "empty", "title", "  ", "body", "");
        assertEquals(1, shadowOf(notifications(app)).size());
        Notification notification = shadowOf(notifications(app)).getNotification(NovedadNotifier.idFor("n1"));
        assertEquals("novedades", notification.getChannelId());
        assertEquals("t".repeat(80), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("b".repeat(400), notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notice opens the notices path.
        assertEquals("/portero-novedades", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("path"));
        // novedad_cancel names the notice under id, not novedadId.
        push(0, "type", "novedad_cancel", "id", "n1");
        assertEquals(0, shadowOf(notifications(app)).size());
    }
}
