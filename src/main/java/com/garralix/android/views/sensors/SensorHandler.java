/*
 * Turns raw sensor events into tilt angles shared by the views of one activity. getInstance hands
 * out a single process-wide handler tied to an activity and registers a lifecycle callback that
 * drops it when that activity is destroyed. The caller passes sensor events to onSensorChanged.
 * Each event updates the filtered gravity or magnetic vector and then recomputes roll, pitch and,
 * when possible, the azimuth. Every method that reads or writes the angles holds the handler's
 * lock, so the getters may be called from another thread than the one delivering events.
 */
package com.garralix.android.views.sensors;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Keeps the device tilt of the current activity, computed from the sensor events handed to it.
 * Accelerometer readings are low-pass filtered to gravity; from gravity follow roll (rotation
 * around the screen normal, 0 when held upright, positive counter-clockwise) and pitch (0 when
 * upright, 90 when lying face up). With magnetic field readings the azimuth is filled in too.
 * All angles are in degrees.
 */
public class SensorHandler {
    /**
     * Weight of the stored value in the low-pass filter. Each reading moves the stored value
     * halfway, so 9.0 followed by 9.8 gives 9.4.
     */
    private static final float FILTER = 0.5f;

    private static SensorHandler instance;

    private final Activity activity;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;

    private float pitch;
    private float roll;
    private float azimuth;

    private SensorHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * One handler at a time: asking for another activity starts a fresh one.
     */
    public static synchronized SensorHandler getInstance(Activity activity) {
        // A request for another activity replaces the handler. The old handler's callback stays
        // registered until its own activity is destroyed, and then it leaves the new instance
        // alone.
        if (instance == null || instance.activity != activity) {
            instance = new SensorHandler(activity);
            releaseOnDestroy(instance);
        }
        return instance;
    }

    private static void releaseOnDestroy(final SensorHandler handler) {
        final Application application = handler.activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed != handler.activity) {
                    return;
                }
                // The callback removes itself, then clears the shared instance only if it still
                // points at this handler. It takes the same class lock that getInstance holds.
                application.unregisterActivityLifecycleCallbacks(this);
                synchronized (SensorHandler.class) {
                    if (instance == handler) {
                        instance = null;
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }

    public synchronized void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            // The first reading of each sensor is copied unchanged, so the filter does not start
            // from zero.
            filter(gravity, event.values, hasGravity);
            hasGravity = true;
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            filter(geomagnetic, event.values, hasGeomagnetic);
            hasGeomagnetic = true;
        } else {
            return;
        }
        // Magnetic readings that arrive before any accelerometer reading only fill their buffer.
        if (!hasGravity) {
            return;
        }

        float x = gravity[0];
        float y = gravity[1];
        float z = gravity[2];
        // Held upright, x = 0 and y > 0, which gives a roll of 0; equal x and y give 45.
        roll = (float) Math.toDegrees(Math.atan2(x, y));
        // Lying face up, x = y = 0 and z > 0, which gives 90. The result always lies in -90..90.
        pitch = (float) Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));

        if (hasGeomagnetic) {
            float[] rotation = new float[9];
            // getRotationMatrix returns false for unusable input, such as near free fall. In that
            // case the azimuth keeps its last value.
            if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(rotation, orientation);
                // orientation[0] is in radians between -pi and pi, so the azimuth lies between
                // -180 and 180.
                azimuth = (float) Math.toDegrees(orientation[0]);
            }
        }
    }

    private static void filter(float[] target, float[] values, boolean hasPrevious) {
        for (int i = 0; i < 3; i++) {
            target[i] = hasPrevious ? FILTER * target[i] + (1 - FILTER) * values[i] : values[i];
        }
    }

    public synchronized float getPitch() {
        return pitch;
    }

    public synchronized float getRoll() {
        return roll;
    }

    public synchronized float getAzimuth() {
        return azimuth;
    }
}
