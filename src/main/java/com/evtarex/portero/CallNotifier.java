/*
 * Builds and posts the incoming-call notification and records which calls have already been dealt
 * with. show() checks the time left before the ring deadline, the handled mark in shared
 * preferences and the active notifications, and only then creates the channel and posts. silence()
 * and close() write a handled mark, cancel the notification and send a broadcast limited to this
 * app's package so other parts of the app can react. All per-call state keys off idFor(callId) and
 * the "h_" + callId preference key, so both must stay in step.
 */
package com.evtarex.portero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

// Notificación de llamada entrante: canal de alta importancia con tono, vibración
// y luz, acciones para atender o silenciar y pantalla completa cuando el sistema lo permite.
final class CallNotifier {

  static final String CHANNEL = "llamadas_v2";
  private static final String LEGACY_CHANNEL = "llamadas";
  private static final int GOLD = 0xFFD4A84A;
  /**
   * The pattern starts with a delay and then alternates on and off times in milliseconds: no
   * delay, buzz 900, pause 300, buzz 300, pause 300, buzz 900, pause 600.
   */
  private static final long[] VIBRATION = { 0, 900, 300, 300, 300, 900, 600 };
  static final String EXTRA_CALL_ID = "callId";
  static final String EXTRA_SITE = "site";
  static final String EXTRA_UNIT = "unit";
  static final String EXTRA_ACCESS = "access";
  static final String EXTRA_RING_DEADLINE = "ringDeadline";
  static final String ACTION_SILENCE = "com.evtarex.portero.SILENCE_CALL";
  static final String ACTION_CLOSE = "com.evtarex.portero.CLOSE_CALL";

  private CallNotifier() {}

  /**
   * The notification id is the string hash, so two call ids with equal hashes share one
   * notification slot. A null callId throws here.
   */
  static int idFor(String callId) { return callId.hashCode(); }

  // Sustituye el canal antiguo y crea el de llamadas con tono de llamada y vibración.
  static void ensureChannel(Context context) {
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    // The old channel is removed on every call. Returning early once the new channel exists means
    // later edits to its sound, vibration or lights will not reach devices that already created
    // it, because Android fixes those settings when a channel is created.
    if (nm.getNotificationChannel(LEGACY_CHANNEL) != null) nm.deleteNotificationChannel(LEGACY_CHANNEL);
    if (nm.getNotificationChannel(CHANNEL) != null) return;
    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    AudioAttributes attributes = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    NotificationChannel channel = new NotificationChannel(CHANNEL, "Llamadas", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Cuando alguien llama a tu unidad desde el portero");
    channel.setSound(sound, attributes);
    channel.enableVibration(true);
    channel.setVibrationPattern(VIBRATION);
    channel.enableLights(true);
    channel.setLightColor(GOLD);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(channel);
  }

  static boolean canUseFullScreen(Context context) {
    // Before Android 14 no runtime check is needed. From Android 14 the system can deny
    // full-screen intents, so NotificationManager is asked.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
    return context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("llamadas", Context.MODE_PRIVATE);
  }

  static boolean isHandled(Context context, String callId) {
    // A call counts as handled while its stored wall-clock expiry is in the future. A missing key
    // reads as 0, so unknown calls are never treated as handled.
    return prefs(context).getLong("h_" + callId, 0) > System.currentTimeMillis();
  }

  private static void markHandled(Context context, String callId, long until) {
    SharedPreferences prefs = prefs(context);
    SharedPreferences.Editor editor = prefs.edit();
    long now = System.currentTimeMillis();
    // Each write also purges expired "h_" entries, so the file does not keep a key for every past
    // call.
    for (String key : prefs.getAll().keySet()) {
      if (key.startsWith("h_") && prefs.getLong(key, 0) <= now) editor.remove(key);
    }
    // The mark always lasts at least one minute. For example, until = now + 120000 is kept as is,
    // while until = now becomes now + 60000.
    editor.putLong("h_" + callId, Math.max(until, now + 60_000)).apply();
  }

  private static boolean isShowing(Context context, String callId) {
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    // This matches only on the numeric id, with no tag, against this app's active notifications.
    for (StatusBarNotification item : nm.getActiveNotifications()) {
      if (item.getId() == idFor(callId)) return true;
    }
    return false;
  }

  static void show(Context context, String callId, String site, String unit, String access, long deadline, String path) {
    // The deadline is on the elapsedRealtime clock, which counts from boot, not on wall time. A
    // deadline 10000 ms ahead gives remaining = 10000, which later becomes the notification
    // timeout. Calls with less than 1.5 s left are dropped.
    long remaining = deadline - SystemClock.elapsedRealtime();
    if (remaining < 1_500) return;
    // This skips calls already silenced or closed, and calls already on screen, so repeated
    // signals for the same call do not post and alert again.
    if (isHandled(context, callId) || isShowing(context, callId)) return;
    ensureChannel(context);
    int notificationId = idFor(callId);
    Intent openIntent = new Intent(context, IncomingCallActivity.class)
        .putExtra(EXTRA_CALL_ID, callId).putExtra(EXTRA_SITE, site).putExtra(EXTRA_UNIT, unit)
        .putExtra(EXTRA_ACCESS, access).putExtra(EXTRA_RING_DEADLINE, deadline).putExtra(MainActivity.EXTRA_PATH, path).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    // The three PendingIntents use request codes id, id + 1 and id + 2 so the system keeps them
    // apart. FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that already
    // exists.
    PendingIntent openPending = PendingIntent.getActivity(context, notificationId, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent answerPending = PendingIntent.getActivity(context, notificationId + 1,
        answerIntent(context, callId, path), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent silencePending = PendingIntent.getBroadcast(context, notificationId + 2,
        new Intent(context, CallActionReceiver.class).setAction(ACTION_SILENCE).putExtra(EXTRA_CALL_ID, callId),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    String title = unit != null && !unit.isEmpty() ? "Llaman a " + unit : "Te est\u00e1n llamando";
    // For example, access "A" with site "B" gives "A · B", and an empty access with site "B" gives
    // " · B".
    String body = (access == null || access.isEmpty() ? "" : access) + (site == null || site.isEmpty() ? "" : " \u00b7 " + site);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_doorbell).setColor(GOLD).setColorized(true).setLargeIcon(largeIcon(context))
        .setLights(GOLD, 600, 600).setContentTitle(title).setContentText(body)
        .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOngoing(true).setAutoCancel(false).setOnlyAlertOnce(true)
        .setTimeoutAfter(remaining)
        .setContentIntent(openPending).addAction(0, "Atender", answerPending)
        .addAction(0, "Silenciar", silencePending);
    // When full-screen use is not allowed, the notification still posts, just without launching
    // the activity over the lock screen.
    if (canUseFullScreen(context)) builder.setFullScreenIntent(openPending, true);
    Notification notification = builder.build();
    // FLAG_INSISTENT is set on the built Notification, so the ringtone repeats until the
    // notification is cancelled or the user opens the shade.
    notification.flags |= Notification.FLAG_INSISTENT;
    context.getSystemService(NotificationManager.class).notify(notificationId, notification);
  }

  private static Bitmap largeIcon(Context context) {
    Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher);
    if (drawable == null) return null;
    // The size is 64 dp converted to pixels; at density 2.75 that is 176 px.
    int px = Math.round(64 * context.getResources().getDisplayMetrics().density);
    Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, px, px);
    drawable.draw(canvas);
    return bitmap;
  }

  static Intent answerIntent(Context context, String callId, String path) {
    // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity, which receives the intent
    // through onNewIntent, instead of stacking a new one.
    return new Intent(context, MainActivity.class)
        .putExtra(EXTRA_CALL_ID, callId).putExtra(MainActivity.EXTRA_PATH, path)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  }

  static void silence(Context context, String callId) {
    // The two-minute handled mark makes show() ignore later signals for this call.
    markHandled(context, callId, System.currentTimeMillis() + 120_000);
    context.getSystemService(NotificationManager.class).cancel(idFor(callId));
    context.sendBroadcast(new Intent(ACTION_SILENCE).setPackage(context.getPackageName()).putExtra(EXTRA_CALL_ID, callId));
  }

  static void close(Context context, String callId) {
    // This does the same as silence() and differs only in the broadcast action, which lets
    // receivers tell a closed call from a silenced one.
    markHandled(context, callId, System.currentTimeMillis() + 120_000);
    context.getSystemService(NotificationManager.class).cancel(idFor(callId));
    context.sendBroadcast(new Intent(ACTION_CLOSE).setPackage(context.getPackageName()).putExtra(EXTRA_CALL_ID, callId));
  }
}
