package com.garralix.android.views.level;

import android.app.Activity;

import com.garralix.android.views.sensors.SensorHandler;

/**
 * The device tilt of an activity at one moment (degrees, as SensorHandler keeps them) together
 * with the display rotation (Surface.ROTATION_0 to ROTATION_270).
 */
public class OrientationSnapshot {
    public float pitch;
    public float roll;
    public float azimuth;
    public int rotation;

    public static OrientationSnapshot capture(Activity activity) {
        SensorHandler handler = SensorHandler.getInstance(activity);
        OrientationSnapshot snapshot = new OrientationSnapshot();
        snapshot.pitch = handler.getPitch();
        snapshot.roll = handler.getRoll();
        snapshot.azimuth = handler.getAzimuth();
        snapshot.rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        return snapshot;
    }
}
