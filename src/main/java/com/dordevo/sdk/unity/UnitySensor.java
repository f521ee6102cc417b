/*
 * Forwards proximity sensor readings to a Unity game object as messages. A caller registers with a
 * game object name and a method name. On the UI thread, registration looks up the first proximity
 * sensor and attaches the static instance as its listener. Each reading is then sent as text to
 * that object and method. Because instance is static, registering from a new object moves the
 * listener to it, and unregistering detaches whichever object registered last.
 */
package com.dordevo.sdk.unity;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class UnitySensor implements SensorEventListener {

    /**
     * The last object to register; both registering and unregistering act on this rather than on
     * the calling object.
     */
    private static UnitySensor instance;
    private String gameObjectName;
    private String onProximitySensorChangedCallback;
    private SensorManager manager;


    public void RegisterListnerProximitySensor(String gameObjectName, String onProximitySensorChangedCallback) {
        // The static instance is the listener both registered and unregistered. The last object to
        // register replaces any earlier one, whose listener is removed.
        final UnitySensor previous = instance;
        instance = this;
        instance.gameObjectName = gameObjectName;
        instance.onProximitySensorChangedCallback = onProximitySensorChangedCallback;
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                manager = (SensorManager) activity.getSystemService(activity.SENSOR_SERVICE);
                if (previous != null) {
                    manager.unregisterListener(previous);
                }
                List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_PROXIMITY);
                // On a device with no proximity sensor the list is empty, so nothing is registered
                // and the caller gets no signal of this.
                if (sensors.size() > 0) {
                    Sensor proximitySensor = sensors.get(0);
                    manager.registerListener(instance, proximitySensor, SensorManager.SENSOR_DELAY_UI);
                }
            }
        });
    }

    public void UnregisterListnerProximitySensor() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                manager = (SensorManager) activity.getSystemService(activity.SENSOR_SERVICE);
                List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_PROXIMITY);
                if (sensors.size() > 0) {
                    Sensor proximitySensor = sensors.get(0);
                    // Detaches instance only from the sensor it was registered with in
                    // RegisterListnerProximitySensor.
                    manager.unregisterListener(instance, proximitySensor);
                }
            }
        });
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // values[0] is the distance in centimetres. Appending "" turns the float into text
            // such as "5.0", because UnitySendMessage takes a string.
            UnityPlayer.UnitySendMessage(gameObjectName, onProximitySensorChangedCallback, event.values[0] + "");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
