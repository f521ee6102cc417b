/*
 * Tests the push path end to end. A GCM broadcast reaches GCMReceiver, which starts
 * GCMIntentService under a wake lock. onHandleIntent filters the message, sends its meta and
 * object to Unity and may post a notification. A tap on that notification goes through BcReceiver
 * and is stored for getNotificationId and getTappedJson. Registration through Gcm is covered as
 * well. Gcm and GCMIntentService keep static state, so setUp and tearDown reset what the tests
 * depend on.
 */
package com.dordevo.sdk.unity;

import static java.util.Arrays.asList;
import static java.util.Collections.nCopies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  /**
   * The action carried by a GCM push broadcast.
   */
  private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
  /**
   * The object extra, which reappears verbatim as the object member of the JSON sent to Unity.
   */
  private static final String OBJECT = "{\"x\":1}";

  private Application app;
  private ShadowNotificationManager notifications;
  private GCMIntentService service;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    Robolectric.setupActivity(UnityPlayerActivity.class);
    Gcm.gameObjectName = "Push";
    Gcm.registrationID = null;
    notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    // A created service instance lets tests call onHandleIntent directly, on the test thread.
    service = Robolectric.buildService(GCMIntentService.class).create().get();
  }

  @After
  public void tearDown() {
    // pause goes back to true after each test, because one test sets it to false and the other
    // tests expect notifications to be posted.
    GCMIntentService.pause = true;
  }

  @Test
  public void registrationSendsTheIdToUnity() throws Exception {
    Gcm.sendID = "1234";
    Gcm.registerInBackground();

    String id = GoogleCloudMessaging.getInstance(app).register("1234");
    // The expected id is the one GoogleCloudMessaging returns for the same sender. It arrives as
    // "Push OnRegistered <id>".
    assertEquals(asList("Push OnRegistered " + id), UnityMessages.sent());
  }

  @Test
  public void registrationWithoutSenderSendsOnlyErrors() {
    Gcm.sendID = null;
    Gcm.registerInBackground();

    // With no sender id, exactly six identical OnError messages arrive and no OnRegistered.
    assertEquals(nCopies(6, "Push OnError Push register is failed"), UnityMessages.sent());
  }

  @Test
  public void pushBroadcastReachesUnityAndTheStatusBar() {
    String meta = "{\"version\":0.2,\"id\":\"m1\",\"title\":\"Hello\"}";
    // received routes the broadcast through GCMReceiver. The intent here is the one the receiver
    // started, retargeted to GCMIntentService, while the wake lock it took is still held.
    Intent started = received(meta);
    assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wakeLock.isHeld());

    service.onHandleIntent(started);

    // Unity gets one JSON object: meta holds the meta extra's text and object holds the object
    // extra's text.
    assertEquals(asList("Push OnMessage {\"meta\":" + meta + ",\"object\":" + OBJECT + "}"), UnityMessages.sent());
    Notification notification = notifications.getAllNotifications().get(0);
    assertEquals(1, notifications.size());
    // The notification shows the meta title as its text under a fixed plugin title. Handling the
    // intent releases the receiver's wake lock.
    assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Dordevo Unity Plugin", notification.extras.getString(Notification.EXTRA_TITLE));
    assertFalse(wakeLock.isHeld());
  }

  @Test
  public void messagesAreFilteredByIdVersionResourceAndType() {
    // Trace of this test: d1 is sent and shown (1 message, 1 notification). The same id again is
    // dropped. v1, which has no version, is dropped. r1, a match-making resource, goes to Unity
    // only (2, 1). r2, a group conference, is sent and shown with a fixed text (3, 2). With pause
    // false, p1 goes to Unity only (4, 2). A deleted_messages type is ignored.
    handle("{\"version\":0.2,\"id\":\"d1\",\"title\":\"Once\"}");
    service.onHandleIntent(received("{\"version\":0.2,\"id\":\"d1\",\"title\":\"Once\"}"));
    // A dropped message still releases the receiver's wake lock.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(1, UnityMessages.sent().size());
    assertEquals(asList("Once"), shownTexts());

    handle("{\"id\":\"v1\",\"title\":\"Old\"}");
    assertEquals(1, UnityMessages.sent().size());
    assertEquals(1, notifications.size());

    handle("{\"version\":0.2,\"id\":\"r1\",\"resource\":\"/match_making/match/7\"}");
    assertEquals(2, UnityMessages.sent().size());
    assertEquals(1, notifications.size());

    handle("{\"version\":0.2,\"id\":\"r2\",\"resource\":\"/group/3/conference\"}");
    assertEquals(new HashSet<>(asList("Once", "Group conference created.")), new HashSet<>(shownTexts()));

    GCMIntentService.pause = false;
    handle("{\"version\":0.2,\"id\":\"p1\",\"title\":\"Playing\"}");
    assertEquals(4, UnityMessages.sent().size());
    assertEquals(2, notifications.size());

    GCMIntentService.pause = true;
    service.onHandleIntent(push("{\"version\":0.2,\"id\":\"t1\"}").putExtra("message_type", "deleted_messages"));
    assertEquals(4, UnityMessages.sent().size());
    assertEquals(2, notifications.size());
  }

  @Test
  public void tappingTheNotificationStoresItAndOpensTheApp() throws Exception {
    handle("{\"version\":0.2,\"id\":\"tap1\",\"title\":\"Tap me\"}");

    // Sending the notification's content intent and then idling the main looper delivers the tap.
    notifications.getAllNotifications().get(0).contentIntent.send();
    shadowOf(Looper.getMainLooper()).idle();

    // The tap stores the message id and the same JSON that OnMessage carried, then opens the Unity
    // activity from the application.
    assertEquals("tap1", GCMIntentService.getNotificationId());
    assertEquals("{\"meta\":{\"version\":0.2,\"id\":\"tap1\",\"title\":\"Tap me\"},\"object\":" + OBJECT + "}",
        GCMIntentService.getTappedJson());
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
  }

  @Test
  public void tapWithoutUnityStartsTheNotificationAction() {
    // With no current Unity activity, the tap is delivered straight to BcReceiver, using the
    // package-prefixed NotificationTap action and the id extra.
    UnityPlayer.currentActivity = null;
    new BcReceiver().onReceive(app, new Intent(app.getPackageName() + ".NotificationTap")
        .putExtra(GCMIntentService.NOTIFICATION_ID_KEY, "cold"));

    assertEquals("cold", GCMIntentService.getNotificationId());
    Intent opened = shadowOf(app).getNextStartedActivity();
    // The started intent need not name its component, so it is resolved through the package
    // manager and must land on the Unity player activity.
    assertEquals(UnityPlayerActivity.class.getName(),
        app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
  }

  @Test
  public void cancelAllClearsNotificationsAndTapData() {
    handle("{\"version\":0.2,\"id\":\"c1\",\"title\":\"Clear me\"}");
    // The tap data is set directly, so that clearing it can be observed.
    GCMIntentService.tappedId = "c1";
    GCMIntentService.tappedJson = "{}";

    GCMIntentService.notificationCancelAll();

    assertEquals(0, notifications.size());
    // Cleared values read back as empty strings, not null.
    assertEquals("", GCMIntentService.getNotificationId());
    assertEquals("", GCMIntentService.getTappedJson());
  }

  private void handle(String meta) {
    // Each message gets its own notification id, taken from the clock.
    ShadowSystemClock.advanceBy(Duration.ofMillis(1));
    // Notifications that share an id replace one another, so without the clock step the counts
    // above would come out lower.
    service.onHandleIntent(push(meta));
  }

  /** The intent that GCMReceiver hands to the service for a push broadcast. */
  private Intent received(String meta) {
    // The package category is added, as on a GCM broadcast. sendBroadcast only queues the
    // broadcast; idling the main looper delivers it, and the service intent that GCMReceiver
    // started is then read back.
    app.sendBroadcast(push(meta).addCategory(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedService();
  }

  private Intent push(String meta) {
    return new Intent(RECEIVE).putExtra("meta", meta).putExtra("object", OBJECT);
  }

  private List<String> shownTexts() {
    // The texts come back in posting order; the one caller that reads several compares them as a
    // set.
    List<String> texts = new ArrayList<>();
    for (Notification notification : notifications.getAllNotifications()) {
      texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
    }
    return texts;
  }
}
