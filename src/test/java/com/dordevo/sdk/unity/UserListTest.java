/*
 * Tests PersistentService's password-encrypted user lists, kept in the PREFS shared preferences.
 * It covers the legacy single list, lists per environment, the one-way conversion away from the
 * legacy list, and the backup agent for those preferences.
 */
package com.dordevo.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {
  /**
   * Non-ASCII names check that the text survives the round trip through UTF-8 bytes and
   * encryption.
   */
  private static final String LIST = "[\"Zoë\",\"太郎\"]";

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    Robolectric.setupActivity(UnityPlayerActivity.class);
  }

  @Test
  public void savedListLoadsBackWithItsPasswordOnly() throws Exception {
    // Before anything is saved, loading returns null.
    assertNull(PersistentService.loadUserList("pw"));

    PersistentService.saveUserList(LIST, "pw");

    assertEquals(LIST, PersistentService.loadUserList("pw"));
    // A wrong password gives null rather than an exception or garbled text.
    assertNull(PersistentService.loadUserList("other password"));
    String stored = prefs().getString("key_fgc_userlist", null);
    // The stored value is Arrays.toString of the cipher bytes, in the form "[12, -3, …]".
    // Comparing it with a fresh encryption works only because the same text and key give the same
    // bytes.
    assertEquals(Arrays.toString(Encryptor.encrypt(LIST.getBytes("UTF-8"), Encryptor.getKey("pw".getBytes()))), stored);
  }

  @Test
  public void environmentsKeepTheirOwnLists() throws Exception {
    PersistentService.saveUserList("legacy", "pw");
    // Environments 0 and 2 are saved apart from each other and from the legacy list.
    PersistentService.saveUserListWithEnvironment("production", "pw", 0);
    PersistentService.saveUserListWithEnvironment("development", "pw", 2);

    assertEquals("production", PersistentService.loadUserListWithEnvironment("pw", 0));
    // Loading environment 1 returns what was saved under 2, so those two share one stored list,
    // while 0 keeps its own.
    assertEquals("development", PersistentService.loadUserListWithEnvironment("pw", 1));
    assertEquals("legacy", PersistentService.loadUserList("pw"));
  }

  @Test
  public void legacyListConversion() throws Exception {
    PersistentService.saveUserList("legacy", "pw");
    PersistentService.saveUserListWithEnvironment("production", "pw", 0);
    // The conversion flag starts false even when both kinds of list exist.
    assertFalse(PersistentService.IsConvertedV024());

    // Removing the legacy list and setting the flag are separate calls. Afterwards the legacy load
    // gives null and the environment lists are untouched.
    PersistentService.RemoveV024UserList();
    PersistentService.SetV024IsConverted();

    assertTrue(PersistentService.IsConvertedV024());
    assertNull(PersistentService.loadUserList("pw"));
    assertEquals("production", PersistentService.loadUserListWithEnvironment("pw", 0));
  }

  @Test
  public void backupAgentCoversThePreferences() {
    // The application info names TheBackupAgent as the app's backup agent.
    assertEquals(TheBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
    BackupAgentHelper agent = BackupAgentController.of(new TheBackupAgent()).create().get();

    // The helper map and the preference group names are private framework fields, so they are read
    // by reflection. They show a single SharedPreferencesBackupHelper under PREFS_BACKUP_KEY that
    // covers exactly the PREFS file.
    Map<String, ?> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
    Object helper = helpers.get(TheBackupAgent.PREFS_BACKUP_KEY);
    assertTrue(helper instanceof SharedPreferencesBackupHelper);
    assertEquals(Arrays.asList(PersistentService.PREFS),
        Arrays.asList((String[]) ReflectionHelpers.getField(helper, "mPrefGroups")));
  }

  @Test
  public void backupAndRestoreRequestsReachTheBackupManager() {
    TheBackupAgent agent = new TheBackupAgent();

    agent.RequestBackup();
    // A backup request marks the app's data as changed with the backup manager.
    assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

    // Since Android 9 the system restores at install and only logs an app's own request.
    agent.RequestRestore();
    assertTrue(ShadowLog.getLogsForTag("BackupManager").get(0).msg.startsWith("requestRestore()"));
  }

  private SharedPreferences prefs() {
    return app.getSharedPreferences(PersistentService.PREFS, Context.MODE_PRIVATE);
  }
}
