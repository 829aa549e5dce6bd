/*
 * Shows a full-screen incoming-call screen, built in code from the launching intent's extras, that
 * can appear over the lock screen and turn the display on. bind reads the call id, the web path
 * and a ring deadline on the elapsedRealtime clock. It schedules the screen to close itself at
 * that deadline and then rebuilds the layout; onNewIntent runs the same path for a newer call. A
 * receiver, registered for the activity's lifetime, finishes the screen or marks it silenced when
 * a CallNotifier broadcast carries the same call id. Answering silences the call, waits for the
 * keyguard to be dismissed if it is locked, then starts the answer intent and finishes.
 */
package com.evtarex.portero;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class IncomingCallActivity extends Activity {
    /**
     * Uses the main looper so the expire callback runs finish on the UI thread; bind reposts it
     * for each new intent and onDestroy removes it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable expire = () -> finish();
    /**
     * Both values are replaced on every bind, so broadcasts and button actions always refer to the
     * call currently on screen.
     */
    private String callId, path;
    private TextView status;
    private Button silenceButton;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts for other calls, and all broadcasts before bind has set an id; a
            // matching close finishes, and any other matching action (only silence is registered)
            // shows the silenced state.
            if (callId == null || !callId.equals(intent.getStringExtra(CallNotifier.EXTRA_CALL_ID))) return;
            if (CallNotifier.ACTION_CLOSE.equals(intent.getAction())) finish();
            else showSilenced();
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        IntentFilter filter = new IntentFilter();
        filter.addAction(CallNotifier.ACTION_CLOSE);
        filter.addAction(CallNotifier.ACTION_SILENCE);
        // Registered as not exported, so other apps cannot deliver these actions to it;
        // registration happens before bind, which may call finish, and onDestroy unregisters it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        bind(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent in step with the call now shown.
        super.onNewIntent(intent); setIntent(intent); bind(intent);
    }

    private void bind(Intent intent) {
        callId = intent.getStringExtra(CallNotifier.EXTRA_CALL_ID);
        path = intent.getStringExtra(MainActivity.EXTRA_PATH);
        // Remaining ring time, which assumes the deadline is on the elapsedRealtime clock; a
        // missing deadline reads as 0 and gives a negative delay. Example: deadline 30000 at
        // uptime 12000 leaves 18000 ms.
        long delay = intent.getLongExtra(CallNotifier.EXTRA_RING_DEADLINE, 0)
                - SystemClock.elapsedRealtime();
        // A call with no id or less than half a second left is closed rather than shown.
        if (callId == null || delay < 500) { finish(); return; }
        // Removing the old callback first leaves one pending expiry, timed for the newest call.
        handler.removeCallbacks(expire); handler.postDelayed(expire, delay);
        setContentView(buildView(intent));
        // Runs after the view exists so showSilenced finds the status text and button; if
        // CallNotifier reports the call handled, the screen opens already silenced.
        if (CallNotifier.isHandled(this, callId)) showSilenced();
    }

    private View buildView(Intent intent) {
        // Sizes below are dp values multiplied by density, e.g. 28 dp at density 2.5 gives 70 px
        // of padding.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#07111F"));
        int pad = (int) (28 * density);
        root.setPadding(pad, pad, pad, pad);
        root.addView(text("Portero Acme", 14, "#D4AF37", false));
        String site = intent.getStringExtra(CallNotifier.EXTRA_SITE);
        if (site != null && !site.isEmpty()) root.addView(text(site, 18, "#AAB1C0", false));
        String unit = intent.getStringExtra(CallNotifier.EXTRA_UNIT);
        // The title names the unit when one is given and falls back to a generic line otherwise.
        TextView titulo = text(unit != null && !unit.isEmpty() ? "Llaman a " + unit : "Te están llamando",
                32, "#FFFFFF", true);
        titulo.setPadding(0, (int) (24 * density), 0, (int) (8 * density));
        root.addView(titulo);
        String access = intent.getStringExtra(CallNotifier.EXTRA_ACCESS);
        if (access != null && !access.isEmpty()) root.addView(text(access, 20, "#F1F3F7", false));
        // Starts empty and is kept in a field so showSilenced can fill it in later.
        status = text("", 16, "#AAB1C0", false); root.addView(status);
        Button answer = button("Atender", "#1FA463");
        answer.setOnClickListener(v -> answer());
        silenceButton = button("Silenciar", "#2A3345");
        // Silencing does not finish the activity; the button is hidden only through showSilenced.
        silenceButton.setOnClickListener(v -> CallNotifier.silence(this, callId));
        LinearLayout.LayoutParams answerLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (64 * density));
        answerLayout.topMargin = (int) (40 * density);
        root.addView(answer, answerLayout);
        LinearLayout.LayoutParams silenceLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (56 * density));
        silenceLayout.topMargin = (int) (14 * density);
        root.addView(silenceButton, silenceLayout);
        // Adds the system bar and cutout insets to the base padding so content stays clear of
        // them, and consumes the insets so they do not reach the child views.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(pad + bars.left, pad + bars.top, pad + bars.right, pad + bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        return root;
    }

    /**
     * Builds a centred label; setTextSize takes scaled pixels, its default unit.
     */
    private TextView text(String value, int size, String color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size);
        view.setTextColor(Color.parseColor(color)); view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }

    private Button button(String value, String color) {
        Button button = new Button(this); button.setText(value); button.setAllCaps(false);
        button.setTextSize(20); button.setTextColor(Color.WHITE);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(color));
        // A 48 dp radius, more than half of the 64 and 56 dp button heights, gives the buttons
        // fully rounded ends.
        shape.setCornerRadius(48 * getResources().getDisplayMetrics().density);
        button.setBackground(shape); return button;
    }

    private void showSilenced() {
        // Null checks guard against calls made before buildView has created the views.
        if (silenceButton != null) silenceButton.setVisibility(View.GONE);
        if (status != null) status.setText("Silenciada en este teléfono");
    }

    /**
     * Silences before opening, so the call is marked even if the keyguard dismissal is cancelled;
     * in that case nothing starts and this screen stays open.
     */
    private void answer() {
        CallNotifier.silence(this, callId);
        Intent open = CallNotifier.answerIntent(this, callId, path);
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        // When the device is locked, the answer intent starts only after the user dismisses the
        // keyguard; otherwise it starts at once.
        if (keyguard.isKeyguardLocked()) {
            keyguard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override public void onDismissSucceeded() { startActivity(open); finish(); }
            });
        } else { startActivity(open); finish(); }
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(expire); unregisterReceiver(receiver); super.onDestroy();
    }
}
