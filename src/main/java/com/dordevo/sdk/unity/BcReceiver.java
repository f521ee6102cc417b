/*
 * Handles the broadcast sent when a push notification is tapped. It stores the notification's id
 * and JSON in GCMIntentService's static tappedId and tappedJson, where that class's getters read
 * them, and then brings the app forward. If a Unity activity is live, it starts the package's
 * launch intent; otherwise it starts the package-scoped NotificationAction activity in a new task.
 */
package com.dordevo.sdk.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class BcReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Unity", "onReceive");
		String id = intent.getStringExtra(GCMIntentService.NOTIFICATION_ID_KEY);
		String json = intent.getStringExtra(GCMIntentService.NOTIFICATION_JSON_KEY);
		
		// save data
		GCMIntentService.tappedId = id;
		GCMIntentService.tappedJson = json;
		
		// activity is available
		if(UnityPlayer.currentActivity != null) {
			PackageManager pm = context.getPackageManager();
			Intent unityOpenIntent = pm.getLaunchIntentForPackage(context.getPackageName());
			context.startActivity(unityOpenIntent);
			
		} else {
			// create intent
			Intent unityOpenIntent = new Intent(context.getPackageName() + ".NotificationAction");
			// A receiver's context is not an Activity, so starting an activity from it requires
			// FLAG_ACTIVITY_NEW_TASK.
			unityOpenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(unityOpenIntent);
			
			if(UnityPlayer.currentActivity != null) {
				UnityPlayer.UnitySendMessage(Gcm.gameObjectName, "OnMessage", json);
			}
		}
	}
}
