/*
 * Builds and shows a message dialog with a single OK button on Unity's current activity, and may
 * be called from any thread, because the work is posted to that activity's UI thread.
 */
package com.dordevo.sdk.unity;

import android.app.Activity;
import android.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

/**
 * Dialogs shown for the plugin's screens. A Unity script may set dialogTheme before opening the
 * video player.
 */
public class DialogManager {
  /** Theme of the player's loading dialog. */
  public static int dialogTheme = android.R.style.Theme_DeviceDefault_Dialog;

  /**
   * Shows message with an OK button on Unity's activity, so it stays up when the screen that
   * calls this finishes.
   */
  public static void ShowSubmitDialog(final String message) {
    final Activity activity = UnityPlayer.currentActivity;
    // Dialogs must be built and shown on the UI thread. The activity is captured once, so the
    // posted task uses that same activity even if currentActivity changes before it runs.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
      }
    });
  }
}
