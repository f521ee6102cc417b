/*
 * Processes push messages handed to this service by GCMReceiver. It drops empty intents, non-data
 * messages and a repeat of the last processed meta id. For version 0.2 payloads it forwards the
 * combined meta/object JSON to Unity's OnMessage, and only while pause is true it also posts a
 * tappable notification. The tap broadcast carries the id and JSON under the keys BcReceiver
 * reads. Each return first calls GCMReceiver.completeWakefulIntent with the intent.
 */
package com.dordevo.sdk.unity;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GCMIntentService extends IntentService {
  /**
   * Only while true does onHandleIntent go on to post a system notification; when false it stops
   * right after the Unity message.
   */
  public static boolean pause = true;
  public final static String NOTIFICATION_ID_KEY = "NotificationID";
  public final static String NOTIFICATION_JSON_KEY = "NotificationJSON";
  /**
   * Holds only the most recent meta id, so only back-to-back duplicates are filtered.
   */
  private static String processedId = "";
  /**
   * tappedId and tappedJson are written by BcReceiver from a tapped notification's extras and
   * reset by notificationCancelAll.
   */
  public static String tappedId = "";
  public static String tappedJson = "";
  
  public GCMIntentService() {
    super("GCMIntentService");
    
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras.isEmpty()) {
      GCMReceiver.completeWakefulIntent(intent);
      return;
    }
    
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    String messageType = gcm.getMessageType(intent);
    // Only ordinary data messages go on; deleted-message and send-error notices are finished at
    // once.
    if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
      GCMReceiver.completeWakefulIntent(intent);
      return;
    }
      
    // A payload with no meta or no version keeps 0.1, which skips both the Unity message and the
    // notification.
    double version = 0.1;
    JSONObject metaJson = null;
    String json = "";
    
    try {
      String meta = extras.getString("meta");
      String obj = extras.getString("object");
      
      if(meta != null) {
        metaJson = new JSONObject(meta);
        
        if(metaJson.has("version")) {
          version = metaJson.getDouble("version");
        }
        
        if(metaJson.has("id")) {
          String currentID = metaJson.getString("id");
          // Example: two deliveries with meta id "42" in a row stop the second here, but the
          // sequence A, B, A lets the third A through because only the last id is kept.
          if(currentID.equals(processedId)) {
            GCMReceiver.completeWakefulIntent(intent);
            return;
          } else {
            processedId = currentID;
          }
        }
      }
      
      
      if(version == 0.2) {
        // meta and object are spliced in as raw text, so each must already be JSON; e.g. meta
        // {"version":0.2} and object {"a":1} give {"meta":{"version":0.2},"object":{"a":1}}, and a
        // missing object becomes the literal null.
        json = "{\"meta\":" + meta + ",\"object\":" + obj + "}";
        
        // The message is sent only while a Unity activity exists, but json is still kept for the
        // notification's extras.
        if(UnityPlayer.currentActivity != null) {
          UnityPlayer.UnitySendMessage(Gcm.gameObjectName, "OnMessage", json);
        }
      }
      
    } catch(Exception e) {
      Log.e("Unity", "Extras parse error", e);
      GCMReceiver.completeWakefulIntent(intent);
      return;
    }
    
    if(!pause) {
      GCMReceiver.completeWakefulIntent(intent);
      return;
    }
    
    try {
      Context context = getApplicationContext();
      if (context == null) {
        Log.d("Unity", "context == null");
        GCMReceiver.completeWakefulIntent(intent);
        return;
      }
      
      
      
      if(version == 0.2) {
        if(metaJson == null) {
          GCMReceiver.completeWakefulIntent(intent);
          return;
        }
        
        String title = "";
        // The truncated millisecond clock serves as both the PendingIntent request code and the
        // notification id, so successive notifications neither replace each other nor share
        // extras.
        int id = (int) System.currentTimeMillis();
        
        // A resource naming both group and conference gets a fixed title, while match_making
        // context and match resources post nothing; a title in meta then overrides any title
        // chosen here.
        if(metaJson.has("resource")) {
          String resource = metaJson.getString("resource");
          if(resource.indexOf("group") >= 0 && resource.indexOf("conference") >= 0) {
            title = "Group conference created.";
          } else if(resource.indexOf("match_making/context") >= 0) {
            GCMReceiver.completeWakefulIntent(intent);
            return;
          } else if(resource.indexOf("match_making/match") >= 0) {
            GCMReceiver.completeWakefulIntent(intent);
            return;
          }
        }
        if(metaJson.has("title")) {
          title = metaJson.getString("title");
        }
        
        
        // The app's label becomes the notification heading and title becomes the body text.
        int stringId = context.getApplicationInfo().labelRes;
        String appName = context.getString(stringId);
        
        int small_icon_id = 0;
        int large_icon_id = 0;
        Bitmap largeIcon = null;
        
        // small icon
        Resources res = context.getResources();
        // Icons are looked up by name in the app's drawables; 0 means not found, which leaves the
        // small icon unset.
        small_icon_id = res.getIdentifier("ic_stat_notify", "drawable", getPackageName());
        if(small_icon_id==0) {
          small_icon_id = res.getIdentifier("ic_stat_notify_small", "drawable", getPackageName());
        }
        
        // large icon
        large_icon_id = res.getIdentifier("ic_launcher_notify", "drawable", getPackageName());
        if(large_icon_id != 0) {
          largeIcon =  BitmapFactory.decodeResource(this.getResources(), large_icon_id);
        }
        
        
        
        String action = context.getPackageName() + ".NotificationTap";
        Intent notificationIntent = new Intent(action);
        if(metaJson != null) {
          if(metaJson.has("id")) {
            notificationIntent.putExtra(NOTIFICATION_ID_KEY, metaJson.getString("id"));
          }
          notificationIntent.putExtra(NOTIFICATION_JSON_KEY, json);
        }
        
        // FLAG_ONE_SHOT lets this tap broadcast fire only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        
        // Both branches build the same notification; the platform builder used from API 16 also
        // applies iconBgColor from API 21, and the support builder covers older releases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          Notification.Builder builder = new Notification.Builder(context);
          builder.setTicker(title);
          builder.setContentTitle(appName);
          builder.setContentText(title);
          builder.setContentInfo("info");
          builder.setWhen(System.currentTimeMillis());
          builder.setContentIntent(pendingIntent);
          
          if(small_icon_id != 0) {
            builder.setSmallIcon(small_icon_id);
          }
          
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(iconBgColor);
          }
          
          if(large_icon_id != 0 && largeIcon != null) {
            builder.setLargeIcon(largeIcon);
          }
          
          Notification notification = builder.build();
          NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
          // Assigning flags replaces any the builder set, leaving auto-cancel so a tap dismisses
          // the notification; vibrate and sound are added to its defaults.
          notification.flags = Notification.FLAG_AUTO_CANCEL;
          notification.defaults |= Notification.DEFAULT_VIBRATE;
          notification.defaults |= Notification.DEFAULT_SOUND;
          notificationManager.notify(context.getPackageName() + "AppSteroid", id, notification);
        } else {
          NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
          builder.setTicker(title);
          builder.setContentTitle(appName);
          builder.setContentText(title);
          builder.setContentInfo("info");
          builder.setWhen(System.currentTimeMillis());
          builder.setContentIntent(pendingIntent);
          
          if(small_icon_id != 0) {
            builder.setSmallIcon(small_icon_id);
          }
          
          if(large_icon_id != 0 && largeIcon != null) {
            builder.setLargeIcon(largeIcon);
          }
          
          Notification notification = builder.build();
          NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
          notification.flags = Notification.FLAG_AUTO_CANCEL;
          notification.defaults |= Notification.DEFAULT_VIBRATE;
          notification.defaults |= Notification.DEFAULT_SOUND;
          notificationManager.notify(context.getPackageName() + "AppSteroid", id, notification);
        }
      }
    } catch (Exception e) {
      Log.e("Unity", "message", e);
      GCMReceiver.completeWakefulIntent(intent);
      return;
    }

    GCMReceiver.completeWakefulIntent(intent);
  }
  
  static void unregisterLocalBroadcastManager() {
  }
  
  /**
   * Needs a live Unity activity for its context; it clears every notification of the app and
   * resets the stored tap data, so both getters return empty strings afterwards.
   */
  static void notificationCancelAll() {
    Context context = UnityPlayer.currentActivity.getApplicationContext();
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
    
    Log.d("Unity", "notificationCancelAll");
    
    tappedJson = "";
    tappedId = "";
  }
  
  static String getNotificationId() {
    return tappedId;
  }
  
  static String getTappedJson() {
    return tappedJson;
  } 
  
  /**
   * Opaque black in ARGB, read at each notification build, so a change applies to later
   * notifications.
   */
  public static int iconBgColor =  0xFF000000;
}
