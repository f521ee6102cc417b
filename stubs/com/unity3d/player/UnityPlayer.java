// Stand-in for Unity's host class com.unity3d.player.UnityPlayer, which only a Unity build
// provides. It keeps the members this plugin uses; left out of the plugin's jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
  public static final String TAG = "UnityPlayer";

  /** The activity Unity runs in; UnityPlayerActivity sets it when it is created. */
  public static Activity currentActivity;

  /**
   * Unity hands the message to the named GameObject's method. Here each message is one log line,
   * "gameObject method message", for tests and the example to read back.
   */
  public static void UnitySendMessage(String gameObject, String method, String message) {
    // Nothing reaches a GameObject; parts containing spaces can't be split back out.
    Log.i(TAG, gameObject + " " + method + " " + message);
  }
}
