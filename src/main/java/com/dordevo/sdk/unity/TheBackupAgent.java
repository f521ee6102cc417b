/*
 * Backs up and restores the "fgc_user_preferences" shared preferences through Android's key/value
 * backup service, and gives a Unity game calls to ask for a backup or a restore. onCreate
 * registers a SharedPreferencesBackupHelper under PREFS_BACKUP_KEY, and onBackup and onRestore
 * pass the work to the helper base class while holding LOCK. AddHelper, RequestBackup and
 * RequestRestore each post their work to the UI thread of UnityPlayer.currentActivity and use its
 * application context. RequestBackup only marks the data as changed, and RequestRestore logs
 * restore progress through a RestoreObserver.
 */
package com.dordevo.sdk.unity;

import android.app.Activity;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class TheBackupAgent extends BackupAgentHelper {
    // An arbitrary string used within the BackupAgentHelper implementation to
    // identify the SharedPreference's backup data in the application's
    // backup set.
    static final String PREFS_BACKUP_KEY = "fgc_prefs";
    // Serializes backup and restore operations.
    static final Object LOCK = new Object();

    /**
     * The system calls this before any backup or restore, so the helper is in place when onBackup
     * or onRestore runs. The helper writes its data under PREFS_BACKUP_KEY, so a restore reads it
     * back only if the key is the same as at backup time.
     */
    public void onCreate() {
        SharedPreferencesBackupHelper helper;
        helper = new SharedPreferencesBackupHelper(this, new String[] {"fgc_user_preferences"});
        addHelper(PREFS_BACKUP_KEY, helper);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        Log.d("Unity", "Backup files...");
        // Holding the shared LOCK keeps this backup from overlapping a restore running in
        // onRestore.
        synchronized (LOCK) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        Log.d("Unity", "Restore files...");
        // The same lock as onBackup, so a restore never writes the preferences while a backup is
        // reading them.
        synchronized (LOCK) {
            super.onRestore(data, appVersionCode, newState);
        }
    }

    /**
     * Registers a helper for the same preferences file under the same key as onCreate, from the
     * Unity activity's UI thread.
     */
    public void AddHelper(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final Context context = activity.getApplicationContext();
                SharedPreferencesBackupHelper helper;
                helper = new SharedPreferencesBackupHelper(context, new String[] {"fgc_user_preferences"});
                addHelper(PREFS_BACKUP_KEY, helper);
                Log.d("Unity", "Backup AddHelper");
            }
        });

    }

    public void RequestRestore(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final Context context = activity.getApplicationContext();
                Log.d("Unity", "Backup RequestRestore");
                BackupManager bm = new BackupManager(context);
                // Asks the backup service to restore this package's latest data set. The observer
                // only logs its callbacks, and a restoreFinished error of 0 means success.
                bm.requestRestore(new RestoreObserver() {

                    @Override
                    public void restoreFinished(int error) {
                        super.restoreFinished(error);
                        Log.d("Unity", "##### Restore finished, error = " + error);
                    }

                    @Override
                    public void restoreStarting(int numPackages) {
                        super.restoreStarting(numPackages);
                        Log.d("Unity", "##### RestoreStarting. numPackages = " + numPackages);
                    }

                    @Override
                    public void onUpdate(int nowBeingRestored, String currentPackage) {
                        super.onUpdate(nowBeingRestored, currentPackage);
                        Log.d("Unity", "##### Restore onUpdate. nowBeingRestored = " + nowBeingRestored + " , currentPackage = " + currentPackage);
                    }
                });
            }
        });
    }

    public void RequestBackup(){
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final Context context = activity.getApplicationContext();
                BackupManager bm = new BackupManager(context);
                // No backup runs here: dataChanged only tells the backup service that data
                // changed, and the system calls onBackup later at a time it picks.
                bm.dataChanged();
                Log.d("Unity", "Backup RequestBackup");
            }
        });
    }
}
