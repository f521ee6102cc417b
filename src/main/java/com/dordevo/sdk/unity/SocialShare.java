/*
 * Builds share-page URLs and opens them with an ACTION_VIEW intent started from Unity's current
 * activity. Each query value is URL-encoded in UTF-8, and the two services differ only in the
 * query they build.
 */
package com.dordevo.sdk.unity;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Opens the web share pages in the browser from Unity's current activity.
 */
public class SocialShare {
  static final String FACEBOOK_SHARER = "https://www.facebook.com/sharer/sharer.php";
  static final String TWITTER_TWEET = "https://twitter.com/intent/tweet";

  /** Facebook's sharer takes one link, with the text as its quote. */
  public static void ShareFacebook(String text, String url) {
    open(FACEBOOK_SHARER + "?u=" + encode(url) + "&quote=" + encode(text));
  }

  public static void ShareFacebook(String text, String[] urls) {
    // An empty array shares an empty link. When several URLs are given, only the first is used.
    ShareFacebook(text, urls.length > 0 ? urls[0] : "");
  }

  /** The tweet is the text followed by the URL, or by each of the URLs. */
  public static void ShareTwitter(String text, String url) {
    ShareTwitter(text, new String[] {url});
  }

  public static void ShareTwitter(String text, String[] urls) {
    StringBuilder tweet = new StringBuilder(text);
    for (String url : urls) {
      tweet.append(' ').append(url);
    }
    open(TWITTER_TWEET + "?text=" + encode(tweet.toString()));
  }

  private static void open(String page) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
    UnityPlayer.currentActivity.startActivity(intent);
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this catch exists only to satisfy the checked
      // exception.
      throw new IllegalStateException(e);
    }
  }
}
