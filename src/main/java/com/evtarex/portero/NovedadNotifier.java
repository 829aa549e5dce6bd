/*
 * Posts and cancels news notifications on their own channel, each keyed by an id derived from its
 * news id. Because the id is stable, a repeat replaces the same entry and a cancel removes it.
 * show trims the title and body, drops messages with nothing to show and creates the channel on
 * first use. It attaches a tap action that opens the news page in MainActivity.
 */
package com.evtarex.portero;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

final class NovedadNotifier {
    static final String CHANNEL = "novedades";
    static final String PATH = "/portero-novedades";
    private static final int GOLD = 0xFFD4A84A;
    /**
     * clip applies these limits after trimming; longer text is cut off with no ellipsis.
     */
    private static final int MAX_TITLE = 80;
    private static final int MAX_BODY = 400;

    private NovedadNotifier() { }

    static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Novedades", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Avisos y novedades de Acme Portero Digital");
        channel.enableLights(true); channel.setLightColor(GOLD);
        manager.createNotificationChannel(channel);
    }

    /**
     * The same news id always yields the same id, which also serves as the PendingIntent request
     * code.
     */
    static int idFor(String novedadId) {
        return ("novedad:" + novedadId).hashCode();
    }

    static void cancel(Context context, String novedadId) {
        if (novedadId == null || novedadId.isEmpty()) return;
        context.getSystemService(NotificationManager.class).cancel(idFor(novedadId));
    }

    private static String clip(String value, int max) {
        if (value == null) return "";
        String clean = value.trim();
        // Example: 100 characters with max 80 keeps the first 80; null becomes an empty string.
        return clean.length() > max ? clean.substring(0, max) : clean;
    }

    static void show(Context context, String novedadId, String title, String body) {
        if (novedadId == null || novedadId.isEmpty()) return;
        title = clip(title, MAX_TITLE); body = clip(body, MAX_BODY);
        // An empty title alone falls back to a default title below; only when both are empty is
        // nothing posted.
        if (title.isEmpty() && body.isEmpty()) return;
        ensureChannel(context);
        int id = idFor(novedadId);
        // Each news item gets its own PendingIntent through its request code, and
        // FLAG_UPDATE_CURRENT refreshes the extras when one is reused; SINGLE_TOP sends the tap to
        // onNewIntent of a running MainActivity, which checks the path.
        PendingIntent open = PendingIntent.getActivity(context, id,
                new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_PATH, PATH)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_doorbell).setColor(GOLD)
                .setContentTitle(title.isEmpty() ? "Acme Portero Digital" : title)
                .setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true).setContentIntent(open);
        // If notify throws a SecurityException, the notification is skipped.
        try { context.getSystemService(NotificationManager.class).notify(id, builder.build()); }
        catch (SecurityException ignored) { }
    }
}
