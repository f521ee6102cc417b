/*
 * Checks under Robolectric that UnitySensor forwards proximity readings to Unity only while it is
 * registered, and adds no listener when the device has no proximity sensor. Also checks that
 * Util.loadLibrary reports a load as 1 and a failure as 0. Messages sent to Unity are read back
 * through UnityMessages.
 */
package com.dordevo.sdk.unity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The proximity sensor and native library loading. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
  private ShadowSensorManager sensors;

  @Before
  public void setUp() {
    // A Unity player activity starts first, as it does in a game. The shadow sensor manager is
    // then kept so tests can add sensors and send events.
    Robolectric.setupActivity(UnityPlayerActivity.class);
    sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
  }

  @Test
  public void proximityReadingsReachUnityUntilUnregistered() {
    Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    sensors.addSensor(proximity);
    UnitySensor unitySensor = new UnitySensor();

    unitySensor.RegisterListnerProximitySensor("Phone", "OnProximity");
    // The 5.0 reading arrives while the listener is registered. It becomes the message "Phone
    // OnProximity 5.0": the game object, then the method, then the first sensor value.
    sensors.sendSensorEventToListeners(reading(proximity, 5.0f));
    unitySensor.UnregisterListnerProximitySensor();
    // This 1.0 reading is sent after unregistering and must not reach Unity, so exactly one
    // message is expected.
    sensors.sendSensorEventToListeners(reading(proximity, 1.0f));

    assertEquals(asList("Phone OnProximity 5.0"), UnityMessages.sent());
  }

  private static SensorEvent reading(Sensor sensor, float distance) {
    return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {distance}).build();
  }

  @Test
  public void withoutProximitySensorNothingIsRegistered() {
    // This test adds no sensor to the shadow manager, so registering must leave no listener
    // behind.
    UnitySensor unitySensor = new UnitySensor();
    unitySensor.RegisterListnerProximitySensor("Phone", "OnProximity");

    assertFalse(sensors.hasListener(unitySensor));
  }

  @Test
  public void loadLibraryTellsWhetherTheLibraryLoaded() {
    // The first name must load, giving 1, and the second must fail, giving 0.
    assertEquals(1, Util.loadLibrary("prefs"));
    assertEquals(0, Util.loadLibrary("no_such_library"));
  }
}
