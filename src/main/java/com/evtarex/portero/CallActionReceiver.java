/*
 * Handles the silence action from a call notification: it ignores intents without a call id and
 * otherwise silences that call.
 */
package com.evtarex.portero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallActionReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    String callId = intent.getStringExtra(CallNotifier.EXTRA_CALL_ID);
    if (callId == null) return;
    if (CallNotifier.ACTION_SILENCE.equals(intent.getAction())) CallNotifier.silence(context, callId);
  }
}
