package com.garralix.android.views.level;

/**
 * How LevelRenderer writes the tilt: ANGLE shows it in degrees.
 */
public enum LevelMode {
    ANGLE
}
