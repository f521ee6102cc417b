/*
 * Drives VideoPlayerActivity as a Unity script would. Static fields configure it, play starts it
 * from Unity's activity, start builds it from that intent, and prepare acts as the video becoming
 * ready. Views are found by resource name, messages through UnityMessages, and opened pages
 * through the activities Unity's activity started. The static configuration outlives each test, so
 * setUp resets it, and tearDown closes the player.
 */
package com.dordevo.sdk.unity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Native graphics makes decoded icons and button images hold real pixels for the colour checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayerTest {
  private static final String VIDEO = "https://video.example/clip.mp4";

  private UnityPlayerActivity unity;
  private ActivityController<VideoPlayerActivity> controller;
  private VideoPlayerActivity player;

  @Before
  public void setUp() {
    unity = Robolectric.setupActivity(UnityPlayerActivity.class);
    VideoPlayerActivity.gameObjectName = "Player";
    VideoPlayerActivity.like = false;
    VideoPlayerActivity.likeCount = 0;
    VideoPlayerActivity.appIconPath = "";
    VideoPlayerActivity.userIconPath = "";
    VideoPlayerActivity.userButtonEnable = false;
    // Registers the video URL as a 125000 ms source that prepares with no delay, so a MediaPlayer
    // given this URL can prepare and report that duration.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(125000, 0));
  }

  @After
  public void tearDown() {
    // The alert is captured before closing. In the time-out test it is the time-out alert itself,
    // so the later sameness check still holds. Idling for the full time-out runs anything still
    // posted.
    AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
    controller.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoPlayerActivity.timeoutMillSec));
    // A destroyed player leaves no refresh thread and no pending time-out behind, however it closed.
    assertFalse(player.update);
    assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void playOpensThePlayerAndStartsOncePrepared() throws Exception {
    VideoPlayerActivity.likeCount = 3;
    VideoPlayerActivity.playbackCount = 10;
    VideoPlayerActivity.loadingText = "Loading clip";
    open();
    // The loading dialog is up as soon as the player opens and shows the configured loading text.
    ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertTrue(loading.isShowing());
    assertEquals("Loading clip", shadowOf(loading).getMessage().toString());

    // Once the video is prepared, loading hides and playback starts. 125000 ms shows as 2:05,
    // since 125 s is 2 min 5 s, and the seek bar counts milliseconds up to that value. The like
    // and playback counts appear as they were set before opening.
    prepare();

    assertFalse(loading.isShowing());
    assertTrue(videoView().isPlaying());
    assertEquals(VIDEO, shadowOf(videoView()).getVideoURIString());
    assertEquals("2:05", text("TextViewTimeRight"));
    assertEquals(125000, ((SeekBar) view("seekBar")).getMax());
    assertEquals("3", text("textViewLikeCount"));
    assertEquals("10", text("TextViewPlaybackCount"));
  }

  @Test
  public void controlsPlayPauseSeekAndToggle() throws Exception {
    open();
    MediaPlayer mediaPlayer = prepare();
    assertEquals(View.INVISIBLE, view("imageButtonPlay").getVisibility());

    view("imageButtonPause").performClick();
    // MediaPlayer has no getter for its buffering listener, so the one the player registered is
    // read by reflection. A full buffering update after pausing must neither restart playback nor
    // swap the buttons back.
    MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(mediaPlayer, "mOnBufferingUpdateListener");
    buffering.onBufferingUpdate(mediaPlayer, 100);
    assertFalse(videoView().isPlaying());
    assertEquals(View.VISIBLE, view("imageButtonPlay").getVisibility());
    assertEquals(View.INVISIBLE, view("imageButtonPause").getVisibility());

    view("imageButtonPlay").performClick();
    assertTrue(videoView().isPlaying());
    assertEquals(View.VISIBLE, view("imageButtonPause").getVisibility());

    // Seeking to the end and completing shows the play button again. Play then restarts from 0
    // rather than at the end.
    videoView().seekTo(125000);
    videoView().pause();
    shadowOf(videoView()).getOnCompletionListener().onCompletion(null);
    assertEquals(View.VISIBLE, view("imageButtonPlay").getVisibility());
    view("imageButtonPlay").performClick();
    assertEquals(0, videoView().getCurrentPosition());
    assertTrue(videoView().isPlaying());

    SeekBar seekBar = (SeekBar) view("seekBar");
    seekBar.setProgress(60000);
    // The seek listener is also read by reflection. The video moves only when tracking stops, to
    // the bar's 60000 ms.
    SeekBar.OnSeekBarChangeListener seekListener = ReflectionHelpers.getField(seekBar, "mOnSeekBarChangeListener");
    seekListener.onStopTrackingTouch(seekBar);
    assertEquals(60000, videoView().getCurrentPosition());

    // The first tap hides the overlays and the second shows them again. tap waits 400 ms so
    // anything the touch posts within that time has run.
    tap();
    assertEquals(View.GONE, view("TopVideoUI").getVisibility());
    assertEquals(View.GONE, view("PlayerViewUI").getVisibility());
    tap();
    assertEquals(View.VISIBLE, view("TopVideoUI").getVisibility());
    assertEquals(View.VISIBLE, view("BottomVideoUI").getVisibility());
  }

  @Test
  public void likeTogglesHeartAndCountAndIsReportedOnClose() {
    VideoPlayerActivity.likeCount = 5;
    open();
    ImageButton like = (ImageButton) view("ImageButtonLike");
    // The heart's centre pixel has one colour while not liked and another once liked.
    assertEquals(0xFF9E9E9E, centre(like));

    like.performClick();
    // Liking adds one to the count: 5 becomes 6.
    assertEquals("6", text("textViewLikeCount"));
    assertEquals(0xFFE53935, centre(like));

    view("closeButton").performClick();
    // Closing reports the changed like state with an empty message, then OnFinish, in that order,
    // and finishes the player.
    assertEquals(asList("Player OnLikeStateChanged ", "Player OnFinish "), UnityMessages.sent());
    assertTrue(player.isFinishing());
  }

  @Test
  public void likeRules() {
    VideoPlayerActivity.like = true;
    open();
    view("ImageButtonLike").performClick();
    // Starting liked with a count of 0, unliking shows 0 rather than -1.
    assertEquals("0", text("textViewLikeCount"));
    view("ImageButtonLike").performClick();
    view("closeButton").performClick();
    // Liking again returns to the starting state, so closing reports no like change, only
    // OnFinish.
    assertEquals(asList("Player OnFinish "), UnityMessages.sent());
  }

  @Test
  public void appAndUserButtonsShowTheirIconsAndReportTaps() throws Exception {
    VideoPlayerActivity.appName = "My Game";
    VideoPlayerActivity.appIconPath = icon(120, 120);
    VideoPlayerActivity.userIconPath = icon(100, 60);
    VideoPlayerActivity.userButtonEnable = true;
    open();

    assertEquals("My Game", text("textViewAppName"));
    // The 120×120 app icon keeps its size but gets rounded corners: the corner pixel is
    // transparent while the top middle, at (60, 0), stays green.
    Bitmap app = bitmapOf(view("ImageButtonAppIcon"));
    assertEquals(Color.TRANSPARENT, app.getPixel(0, 0));
    assertEquals(Color.GREEN, app.getPixel(60, 0));
    Bitmap user = bitmapOf(view("ImageButtonUser"));
    // The 100×60 user icon becomes a 60×60 circle taken from its centre, as getCircledBitmap would
    // give: transparent corner, green centre.
    assertEquals(60, user.getWidth());
    assertEquals(60, user.getHeight());
    assertEquals(Color.TRANSPARENT, user.getPixel(0, 0));
    assertEquals(Color.GREEN, user.getPixel(30, 30));

    view("ImageButtonUser").performClick();
    view("ImageButtonAppIcon").performClick();
    // Each button reports its own tap, in order, and the player finishes.
    assertEquals(asList("Player OnTapUserButton ", "Player OnTapAppButton "), UnityMessages.sent());
    assertTrue(player.isFinishing());
  }

  @Test
  public void withoutIconsAppButtonIsHiddenAndUserButtonSilent() {
    // setUp left the app icon path empty, so the app button and name are hidden. With
    // userButtonEnable false and no user icon path, tapping the user button sends nothing.
    VideoPlayerActivity.userIconPath = null;
    open();

    assertEquals(View.GONE, view("ImageButtonAppIcon").getVisibility());
    assertEquals(View.GONE, view("textViewAppName").getVisibility());
    view("ImageButtonUser").performClick();
    assertTrue(UnityMessages.sent().isEmpty());
  }

  @Test
  public void unreadableIconsLeaveTheLayoutIcons() {
    VideoPlayerActivity.appIconPath = "/sdcard/missing-app.png";
    VideoPlayerActivity.userIconPath = "/sdcard/missing-user.png";
    open();

    // Paths that cannot be read leave the buttons visible, with the drawables from the layout.
    assertEquals(View.VISIBLE, view("ImageButtonAppIcon").getVisibility());
    assertNotNull(((ImageButton) view("ImageButtonAppIcon")).getDrawable());
    assertNotNull(((ImageButton) view("ImageButtonUser")).getDrawable());
  }

  @Test
  public void timeOutClosesThePlayerWithAMessage() {
    VideoPlayerActivity.timeOutText = "Too slow";
    open();
    Dialog loading = ShadowDialog.getLatestDialog();

    // Nothing prepares the video, so the time-out fires: loading hides, an alert with the time-out
    // text shows, and the player finishes while the alert stays up.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoPlayerActivity.timeoutMillSec));

    assertFalse(loading.isShowing());
    AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shown.isShowing());
    assertEquals("Too slow", shadowOf(shown).getMessage().toString());
    assertTrue(player.isFinishing());
  }

  @Test
  public void playbackErrorClosesThePlayer() {
    open();
    Dialog loading = ShadowDialog.getLatestDialog();

    // Handled here, so the video view shows no error dialog of its own.
    assertTrue(shadowOf(videoView()).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));

    // An error ends the player the way closing does: OnFinish is sent, loading hides and the
    // player finishes.
    assertEquals(asList("Player OnFinish "), UnityMessages.sent());
    assertFalse(loading.isShowing());
    assertTrue(player.isFinishing());
  }

  @Test
  public void shareButtonsOpenTheSharePages() {
    VideoPlayerActivity.faceBookText = "Look";
    VideoPlayerActivity.faceBookUrl = "https://game.example/v/1";
    VideoPlayerActivity.tweetText = "Watch";
    VideoPlayerActivity.tweetUrl = "https://game.example/t/1";
    open();

    // URLEncoder turns ':' into %3A, '/' into %2F and spaces into '+'. Facebook gets the link and
    // the quote; Twitter gets the text and URL joined by one space.
    assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fgame.example%2Fv%2F1&quote=Look",
        share("ImageButtonFacebook"));
    assertEquals("https://twitter.com/intent/tweet?text=Watch+https%3A%2F%2Fgame.example%2Ft%2F1",
        share("ImageButtonTwitter"));
  }

  @Test
  public void shareUrlsReplaceTheConfiguredOnes() {
    VideoPlayerActivity.faceBookText = "Look";
    VideoPlayerActivity.tweetText = "Watch";
    // URLs passed to play replace faceBookUrl and tweetUrl, which may still hold values from an
    // earlier test. Facebook takes the first URL and Twitter appends both.
    VideoPlayerActivity.play(VIDEO, new String[] {"https://a.example/", "https://b.example/"});
    start();

    assertEquals("https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fa.example%2F&quote=Look",
        share("ImageButtonFacebook"));
    assertEquals("https://twitter.com/intent/tweet?text=Watch+https%3A%2F%2Fa.example%2F+https%3A%2F%2Fb.example%2F",
        share("ImageButtonTwitter"));
  }

  private void open() {
    VideoPlayerActivity.play(VIDEO);
    start();
  }

  private void start() {
    Intent intent = shadowOf(unity).getNextStartedActivity();
    controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    player = controller.get();
  }

  private MediaPlayer prepare() throws Exception {
    // A shadow MediaPlayer prepared from the registered source reports 125000 ms. That duration is
    // copied to the video view, and the player's OnPreparedListener is then called directly with
    // this MediaPlayer.
    MediaPlayer mediaPlayer = new MediaPlayer();
    mediaPlayer.setDataSource(VIDEO);
    mediaPlayer.prepare();
    ShadowVideoView video = shadowOf(videoView());
    video.setDuration(mediaPlayer.getDuration());
    video.getOnPreparedListener().onPrepared(mediaPlayer);
    return mediaPlayer;
  }

  private void tap() {
    view("ViewTap").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
  }

  private String share(String button) {
    view(button).performClick();
    // Share pages open from Unity's activity, so the intent is read from there and must be a plain
    // view of the page URL.
    Intent opened = shadowOf(unity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    return opened.getDataString();
  }

  private VideoView videoView() {
    return (VideoView) view("videoView1");
  }

  private View view(String name) {
    return player.findViewById(player.getResources().getIdentifier(name, "id", player.getPackageName()));
  }

  private String text(String name) {
    return ((TextView) view(name)).getText().toString();
  }

  private static Bitmap bitmapOf(View button) {
    return ((BitmapDrawable) ((ImageButton) button).getDrawable()).getBitmap();
  }

  private static int centre(ImageButton button) {
    Bitmap bitmap = bitmapOf(button);
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  /**
   * Writes a solid green PNG of the given size to a temporary file and returns its path for the
   * icon path fields.
   */
  private static String icon(int width, int height) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.GREEN);
    File file = File.createTempFile("icon", ".png");
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }
}
