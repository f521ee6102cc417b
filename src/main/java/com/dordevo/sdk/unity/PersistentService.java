/*
 * Stores an encrypted user list in the app's private preferences file. It uses either one shared
 * key or a production or development key chosen by environment, where 0 means production and any
 * other value development. Saving encrypts the UTF-8 text with a key built from the password by
 * Encryptor.getKey and stores the cipher bytes as Arrays.toString text. Loading parses that text
 * back to bytes and decrypts them. Every method takes its context from UnityPlayer.currentActivity
 * and logs errors instead of throwing, so loading returns null on missing data or any failure.
 */
package com.dordevo.sdk.unity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

public class PersistentService {
  static final String PREFS = "fgc_user_preferences";
  private static final String KEY_USERLIST = "key_fgc_userlist";
  private static final String KEY_USERLIST_DEVELOPMENT = "key_fgc_userlist_development";
  private static final String KEY_USERLIST_PRODUCTION = "key_fgc_userlist_production";

  public static String loadUserList(String password) throws GeneralSecurityException {

    String decryptedString = null;

    try {
      Activity activity = UnityPlayer.currentActivity;
      Context context = activity.getApplicationContext();
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String encryptedString = prefs.getString(KEY_USERLIST, null);

      if (encryptedString == null) {
        return null;
      }

      // The stored form looks like "[12, -3, 7]": the brackets are stripped, the rest is split on
      // comma-space and each part is parsed as a signed byte. A stored "[]" leaves one empty part,
      // whose parse fails, so the method returns null.
      String[] byteTexts = encryptedString.substring(1, encryptedString.length() - 1).split(", ");

      byte[] decodedCipherText = new byte[byteTexts.length];
      for (int i = 0; i < byteTexts.length; i++) {
        decodedCipherText[i] = Byte.parseByte(byteTexts[i]);
      }

      Key k = Encryptor.getKey(password.getBytes());
      byte[] decryptedText = Encryptor.decrypt(decodedCipherText, k);
      decryptedString = new String(decryptedText, "UTF-8");

    } catch (Exception e) {
      Log.d("Unity", e.toString());
    }

    return decryptedString;
  }

  /**
   * Same parsing and decryption as loadUserList, but reads the key picked by environment, e.g. 0
   * reads the production list and 1 or -1 the development one.
   */
  public static String loadUserListWithEnvironment(String password, int environment) throws GeneralSecurityException {

    String decryptedString = null;

    try {
      Activity activity = UnityPlayer.currentActivity;
      Context context = activity.getApplicationContext();
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String environmentKey = null;
      if (environment == 0) {
        // production
        environmentKey = KEY_USERLIST_PRODUCTION;
      } else {
        // development
        environmentKey = KEY_USERLIST_DEVELOPMENT;
      }
      String encryptedString = prefs.getString(environmentKey, null);

      if (encryptedString == null) {
        return null;
      }

      String[] byteTexts = encryptedString.substring(1, encryptedString.length() - 1).split(", ");

      byte[] decodedCipherText = new byte[byteTexts.length];
      for (int i = 0; i < byteTexts.length; i++) {
        decodedCipherText[i] = Byte.parseByte(byteTexts[i]);
      }

      Key k = Encryptor.getKey(password.getBytes());
      byte[] decryptedText = Encryptor.decrypt(decodedCipherText, k);
      decryptedString = new String(decryptedText, "UTF-8");

    } catch (Exception e) {
      Log.d("Unity", e.toString());
    }

    return decryptedString;
  }

  public static void saveUserList(String userlist, String password) throws GeneralSecurityException {
    try {
      Activity activity = UnityPlayer.currentActivity;
      Context context = activity.getApplicationContext();
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();

      Key k = Encryptor.getKey(password.getBytes());
      byte[] plainText = userlist.getBytes("UTF-8");

      byte[] cipherText = Encryptor.encrypt(plainText, k);
      String encryptedString = Arrays.toString(cipherText);

      editor.putString(KEY_USERLIST, encryptedString);
      // commit rather than apply writes to disk before this method returns.
      editor.commit();
    } catch (Exception e) {
      Log.d("Unity", e.toString());
    }
  }

  public static void saveUserListWithEnvironment(String userlist, String password, int environment) throws GeneralSecurityException {
    try {
      Activity activity = UnityPlayer.currentActivity;
      Context context = activity.getApplicationContext();
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();

      Key k = Encryptor.getKey(password.getBytes());
      byte[] plainText = userlist.getBytes("UTF-8");

      byte[] cipherText = Encryptor.encrypt(plainText, k);
      String encryptedString = Arrays.toString(cipherText);
      String environmentKey = null;
      if (environment == 0) {
        // production
        environmentKey = KEY_USERLIST_PRODUCTION;
      } else {
        // development
        environmentKey = KEY_USERLIST_DEVELOPMENT;
      }
      editor.putString(environmentKey, encryptedString);
      editor.commit();
    } catch (Exception e) {
      Log.d("Unity", e.toString());
    }
  }
  
  /**
   * A separate key, so removing the list leaves this flag in place.
   */
  private static final String KEY_USERLIST_V024_CONVERTED = "key_fgc_userlist_024_cleared";

  /**
   * False when the flag was never set or the preferences can't be read.
   */
  public static boolean IsConvertedV024() {
    try {
      Activity activity = UnityPlayer.currentActivity;
      Context context = activity.getApplicationContext();
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      return prefs.getBoolean(KEY_USERLIST_V024_CONVERTED, false);
    } catch (Exception e) {
      Log.d("Unity", e.toString());
    }
    return false;
  }
  
  /**
   * Removes only the single-key list; both environment lists stay.
   */
  public static void RemoveV024UserList() {
    try {
      Activity activity = UnityPlayer.currentActivity;
      Context context = activity.getApplicationContext();
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.remove(KEY_USERLIST);
      editor.commit();
    } catch (Exception e) {
      Log.d("Unity", e.toString());
    }
  }

  /**
   * Sets the flag to true; nothing in this class clears it.
   */
  public static void SetV024IsConverted() {
    try {
      Activity activity = UnityPlayer.currentActivity;
      Context context = activity.getApplicationContext();
      SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(KEY_USERLIST_V024_CONVERTED, true);
      editor.commit();
    } catch (Exception e) {
      Log.d("Unity", e.toString());
    }
  }
}
