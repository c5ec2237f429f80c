/*
 * Turns accelerometer readings into a shake broadcast. While detection is enabled, each sensor
 * event is compared with the previous sample that was used. Once three strong movements follow one
 * another with gaps of at most 500 ms, a SHAKE_DETECTED local broadcast is sent, and broadcasts
 * are more than 1000 ms apart. The intensity chosen in DTPlayerSettings sets what counts as
 * strong. A single lazily created instance holds all the timing state.
 */
package de.tordanix.daisy_player_library.android.util;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.tordanix.daisy_player_library.android.player.DTPlayerSettings;

/** Class checks for motion from accelerometer from the Android device and sends out messages that knows the application using this library */
public class ShakeDetector implements SensorEventListener {

    // CONSTANTS ///////////////////////////////////////////////////////////////////////////////////
    // The following are used for shake detection
    private static final int SHAKE_TIMEOUT = 500;
    /**
     * Minimum gap in ms between two broadcasts. SHAKE_TIMEOUT above is the largest gap allowed
     * between strong movements that count together.
     */
    private static final int SHAKE_DURATION = 1000;
    private static final int SHAKE_COUNT = 3;
    /**
     * Samples that come within this many ms of the last used sample are skipped. This also keeps
     * diff above 100, so the speed division never divides by zero.
     */
    private static final int TIME_THRESHOLD = 100;

    // MEMBER VARIABLES ////////////////////////////////////////////////////////////////////////////
    // singleton instance
    private static ShakeDetector managerInstance;

    /**
     * The selected intensity is read again on every used sample, not cached here.
     */
    private DTPlayerSettings dtPlayerSettings = DTPlayerSettings.getInstance();
    private SensorManager sensorManager;

    private long mLastTime;
    private long mLastForce;
    private int mShakeCount;
    private long mLastShake;

    /**
     * All timestamps start at 0 and these values start at -1. The first sample therefore always
     * passes the time check and is measured against -1 on each axis.
     */
    private float[] lastAccelerometerValues = {-1.0f, -1.0f,	-1.0f};

    // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////////
    private ShakeDetector() {
        // obtain the sensor manager
        sensorManager = (SensorManager) LibraryInstance.getLibContext().getSystemService(Context.SENSOR_SERVICE);
    }

    // METHODS /////////////////////////////////////////////////////////////////////////////////////
    public static ShakeDetector getInstance() {
        // The check here is not synchronized. Only when no instance exists yet does the call enter
        // the synchronized method, which checks again before it constructs one.
        if (managerInstance == null) managerInstance = getInstanceSynchronized();
        return managerInstance;
    }

    private synchronized static ShakeDetector getInstanceSynchronized() {
        // avoid creating several instances, should not happen, but just to be sure
        if (managerInstance == null) managerInstance = new ShakeDetector();
        return managerInstance;
    }

    public void enableDetection() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    public void disableDetection() {
        // Removes this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            calculateShakeIntensity(event.values);
        }
    }

    // HELPER //
    private void calculateShakeIntensity(float[] currentAccelerometerValues) {
        long now = System.currentTimeMillis();

        // Resets the count when the last strong movement is more than 500 ms old, so only closely
        // spaced movements add up.
        if ((now - mLastForce) > SHAKE_TIMEOUT)
            mShakeCount = 0;

        if ((now - mLastTime) > TIME_THRESHOLD) {
            long diff = now - mLastTime;
            // Compares the sums of the three axes, not a vector length. With sums of 12 then 9.5
            // over 200 ms, speed is 2.5 / 200 * 10000 = 125, which counts as strong if it is above
            // the selected threshold.
            float speed = Math.abs(currentAccelerometerValues[0] + currentAccelerometerValues[1] + currentAccelerometerValues[2]
                    - lastAccelerometerValues[0] - lastAccelerometerValues[1] - lastAccelerometerValues[2]) / diff * 10000;
            if (speed > dtPlayerSettings.getSelectedShakeIntensity().threshold) {
                // The increment happens before the test, so the third strong movement can fire. If
                // the last broadcast is 1000 ms old or less, the count keeps growing and the first
                // strong movement after that gap fires.
                if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
                    mLastShake = now;
                    mShakeCount = 0;
                    /* send out the shake detected message */
                    Intent intent = new Intent(DPLAndroidConstants.BROADCAST_MESSAGE.SHAKE_DETECTED);
                    LocalBroadcastManager.getInstance(LibraryInstance.getLibContext()).sendBroadcast(intent);
                }
                // Updated for every strong movement, whether or not it fired, to keep the 500 ms
                // window open.
                mLastForce = now;
            }
            mLastTime = now;
            // The values are copied instead of keeping a reference to the array, since the sensor
            // framework may reuse the event's array.
            System.arraycopy(currentAccelerometerValues, 0, lastAccelerometerValues, 0, 3);
        }
    }
}
