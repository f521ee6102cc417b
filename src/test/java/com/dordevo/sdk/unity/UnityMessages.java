/*
 * Collects, in logging order, every message sent to Unity during the current test; Robolectric
 * clears ShadowLog between tests.
 */
package com.dordevo.sdk.unity;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The messages sent to Unity so far, each "gameObject method message", as the stand-in logs them. */
final class UnityMessages {
  static List<String> sent() {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
      messages.add(item.msg);
    }
    return messages;
  }

  private UnityMessages() {
  }
}
