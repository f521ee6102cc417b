// Small replacement for Google's push client, com.google.android.gms.gcm.GoogleCloudMessaging,
// which no registry reachable here serves. It has only the members this plugin calls and gives
// each app and sender set its own registration id. Left out of the plugin's jar.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
  public static final String MESSAGE_TYPE_MESSAGE = "gcm";

  private final Context context;

  private GoogleCloudMessaging(Context context) {
    this.context = context;
  }

  public static GoogleCloudMessaging getInstance(Context context) {
    return new GoogleCloudMessaging(context);
  }

  /** Returns an id derived from the package name and the sender ids; blocks like the real call. */
  public String register(String... senderIds) throws IOException {
    if (senderIds == null || senderIds.length == 0) {
      throw new IOException("MISSING_SENDER");
    }
    // Unlike Google's client, which gets the id from its servers over the network, this stub
    // builds it locally from a SHA-256 hash of the package name and senders, so equal inputs
    // always give the same id.
    StringBuilder source = new StringBuilder(context.getPackageName());
    for (String senderId : senderIds) {
      if (senderId == null || senderId.isEmpty()) {
        throw new IOException("MISSING_SENDER");
      }
      source.append(':').append(senderId);
    }
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes("UTF-8"));
      StringBuilder id = new StringBuilder();
      for (byte b : digest) {
        id.append(String.format("%02x", b));
      }
      return id.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  /** The kind of push intent: its "message_type" extra, or a plain message when it has none. */
  public String getMessageType(Intent intent) {
    String type = intent.getStringExtra("message_type");
    return type == null ? MESSAGE_TYPE_MESSAGE : type;
  }
}
