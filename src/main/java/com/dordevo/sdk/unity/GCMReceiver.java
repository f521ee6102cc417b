/*
 * Forwards every broadcast it receives to the GCMIntentService class in this app's own package,
 * then marks the broadcast as handled.
 */
package com.dordevo.sdk.unity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM broadcasts and hands each one, extras and all, to GCMIntentService while holding a
 * wake lock, which the service releases through completeWakefulIntent.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // An explicit component built from this app's package targets the service. setComponent
    // changes the received intent in place, so its action, category and extras travel with it.
    ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
    startWakefulService(context, intent.setComponent(service));
    // The result code reports the broadcast as handled when it was sent as an ordered broadcast.
    setResultCode(Activity.RESULT_OK);
  }
}
