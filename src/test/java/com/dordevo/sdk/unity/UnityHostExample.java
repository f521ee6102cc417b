/*
 * Runs a Unity game's usual sequence against the plugin. It prints the messages Unity would
 * receive and the list the user-list store returns.
 */
package com.dordevo.sdk.unity;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does what a Unity game does with the plugin: its player activity starts, then its scripts call
 * the public statics as AndroidJavaClass would. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
  @Test
  public void run() throws Exception {
    // The player activity comes up before any plugin call, as in a game.
    Robolectric.setupActivity(UnityPlayerActivity.class);

    Gcm.gameObjectName = "PushReceiver";
    Gcm.sendID = "123456789012";
    Gcm.registerInBackground();
    printMessages();

    PersistentService.saveUserList("[\"alice\",\"bob\"]", "secret");
    // Loading with the password used for saving decrypts the same JSON list.
    System.out.println("loadUserList: " + PersistentService.loadUserList("secret"));
  }

  private static void printMessages() {
    // Messages to Unity are read from the log under UnityPlayer.TAG, as UnityMessages reads them.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
      System.out.println("UnitySendMessage: " + item.msg);
    }
  }
}
