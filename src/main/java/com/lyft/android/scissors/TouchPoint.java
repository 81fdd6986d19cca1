/*
 * Holds a mutable float pair: set, add and copy change the point in place, while subtract builds a
 * new point and leaves both inputs unchanged.
 */
package com.lyft.android.scissors;

/**
 * A 2D point or vector in view coordinates.
 */
class TouchPoint {
    private float x;
    private float y;

    public TouchPoint() {
    }

    public TouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void add(TouchPoint other) {
        this.x += other.x;
        this.y += other.y;
    }

    public void copy(TouchPoint other) {
        this.x = other.x;
        this.y = other.y;
    }

    /**
     * Euclidean distance from the origin, computed in double and narrowed to float; for example,
     * (3, 4) gives 5.
     */
    public float getLength() {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Returns a new point a - b.
     */
    public static TouchPoint subtract(TouchPoint a, TouchPoint b) {
        return new TouchPoint(a.x - b.x, a.y - b.y);
    }
}
