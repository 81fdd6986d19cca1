/*
 * Lets a seek bar start below zero by keeping the base bar at 0 to max minus min and adding min to
 * every value it reports. setMin and setMax each store their own bound and push the difference to
 * the base class, so they can be called in either order. A relay listener, installed in every
 * constructor, forwards callbacks to the listener set by the caller and shifts the progress it
 * reports.
 */
package com.garralix.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Seek bar class with flexible (negative) min value.
 */
public class NegativeSeekBar extends AppCompatSeekBar {
    /**
     * Min value.
     */
    protected int min = 0;

    /**
     * Max value.
     */
    protected int max = 0;

    /**
     * Listener.
     */
    protected OnSeekBarChangeListener changeListener;

    public NegativeSeekBar(Context context) {
        super(context);
        attachListener();
    }

    public NegativeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachListener();
    }

    public NegativeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        attachListener();
    }

    @Override
    public void setMin(int min) {
        // Example: min -50 with max 50 gives a base max of 100, and base progress 30 then reads as
        // -20.
        this.min = min;
        super.setMax(max - this.min);
    }

    @Override
    public void setMax(int counts) {
        max = counts;
        super.setMax(max - min);
    }

    /**
     * Gives the shifted value; plain getProgress still returns the 0-based base progress.
     */
    public synchronized int getProgressValue() {
        return min + getProgress();
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // The caller's listener is only stored; it is not passed to the base class, so the relay
        // from attachListener stays registered.
        this.changeListener = listener;
    }

    private void attachListener() {
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only progress is shifted; calling getProgress on the seekBar argument still
                // returns the unshifted base value.
                if (changeListener != null) changeListener.onProgressChanged(seekBar, min + progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (changeListener != null) changeListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (changeListener != null) changeListener.onStopTrackingTouch(seekBar);
            }
        });
    }
}
