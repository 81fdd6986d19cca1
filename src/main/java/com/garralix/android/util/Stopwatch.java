/*
 * Records named intervals between successive marks into a text buffer and appends the total
 * elapsed time when printed. The no-argument constructor makes a disabled instance, where marks
 * and printing do nothing.
 */
package com.garralix.android.util;

public class Stopwatch {
    private StringBuffer timings;
    private long lastMark;
    private long startTime;
    int eventCount;
    boolean disabled;

    public Stopwatch() {
        this(true);
    }

    public Stopwatch(boolean disabled) {
        this.disabled = disabled;
        // A disabled instance leaves startTime at 0, so getElapsedMs returns the raw clock value.
        if (!disabled) {
            startTime = lastMark = System.currentTimeMillis();
        }
    }

    public void reset() {
        // Does nothing until the first mark has created the buffer.
        if (!disabled && timings != null) {
            try {
                timings.setLength(0);
                startTime = lastMark = System.currentTimeMillis();
                eventCount = 0;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void mark(String eventEnd) {
        if (disabled) return;
        try {
            if (timings == null) {
                timings = new StringBuffer(eventEnd.length());
            }

            // Marks named load and draw at 120 ms and 350 ms after start give load=120ms,
            // draw=230ms.
            if (eventCount++ > 0) {
                timings.append(", ");
            }

            long mark = System.currentTimeMillis();
            timings.append(eventEnd).append("=").append(mark - lastMark).append("ms");
            lastMark = mark;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getElapsedMs() {
        return System.currentTimeMillis()-startTime;
    }

    @Override
    public String toString() {
        if (disabled) return "";
        try {
            long marks = getElapsedMs();

            if (timings == null) {
                timings = new StringBuffer();
            }

            // Appends to the buffer itself, so each call adds another total; 125000 ms adds
            // ->*125000ms 2minutes.
            timings.append("->*").append(marks).append("ms");
            if (marks > 60000) {
                timings.append(" ").append((int)marks/60000).append("minutes");
            }

            return timings.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return super.toString();
        }
    }
}
