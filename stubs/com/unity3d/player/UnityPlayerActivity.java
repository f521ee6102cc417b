// Stand-in for Unity's player activity, which only a Unity build provides: it makes itself
// UnityPlayer.currentActivity, as Unity's does. Left out of the plugin's jar.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unlike Unity's, no player view gets created.
    UnityPlayer.currentActivity = this;
  }
}
