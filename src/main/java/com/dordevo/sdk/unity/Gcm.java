/*
 * Registers the device for push with the sender id in sendID and reports each outcome to the Unity
 * object gameObjectName. registerInBackground makes up to three blocking gcm.register attempts,
 * stopping at the first non-empty id, which it stores in registrationID and sends as OnRegistered.
 * A failed attempt sends OnError, and an attempt that throws sends it twice.
 */
package com.dordevo.sdk.unity;

import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

public class Gcm {
  public static String gameObjectName;
  public static String sendID = null;
  public static String registrationID = null;
  public static String apiKey = null;
  
  public static void registerInBackground() {
    Log.d("Unity", "plugin registerInBackground called");
    for(int retry = 0; retry < 3; retry++) {
      try {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
        registrationID = gcm.register(sendID);
        
      } catch (Throwable e) {
        // A failed attempt reports no ID, not one from an earlier call.
        registrationID = null;
        UnityPlayer.UnitySendMessage(gameObjectName, "OnError", "Push register is failed");
        Log.d("Unity", "Push register is failed");
      }
      
      if (registrationID != null && !registrationID.equals("")) {
        UnityPlayer.UnitySendMessage(gameObjectName, "OnRegistered", registrationID);
        break;
      } else {
        UnityPlayer.UnitySendMessage(gameObjectName, "OnError", "Push register is failed");
      }
    }
  }
}
