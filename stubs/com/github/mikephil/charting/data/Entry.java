// Stand-in for MPAndroidChart v3.0.x data.Entry (no registry serves MPAndroidChart): a value y at
// position x. The data object is not kept, as nothing reads it.
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
