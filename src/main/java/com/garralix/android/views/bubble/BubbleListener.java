/*
 * Callback contract for whatever drives a floating bubble. FloatingBubble gets an instance from
 * EditorService.getCurrentEditor() and calls onBubbleMoved on each positional spring update,
 * onBubbleReleased when a touch ends or is cancelled, and canBubbleDismiss while dragging.
 */
package com.garralix.android.views.bubble;

import android.os.Bundle;

import com.garralix.android.services.EditorService;
import com.facebook.rebound.Spring;

public abstract class BubbleListener {
    public abstract void onBubbleCreated(EditorService editor, Bundle savedState, int screenWidth, int screenHeight, boolean reLayout);
    public abstract void onBubbleAttached(EditorService editor, FloatingBubble attached);
    /**
     * x is the spring that changed, either horizontalSpring or verticalSpring. velocity is the
     * combined speed of both springs, truncated to an int.
     */
    public abstract void onBubbleMoved(FloatingBubble bubble,
                                       boolean dragging,
                                       int screenWidth, int screenHeight, Spring x,
                                       Spring horizontalSpring, Spring verticalSpring,
                                       int velocity);

    public abstract boolean onBubbleReleased(FloatingBubble bubble,
                                       int xVelocity,
                                       int yVelocity,
                                       Spring horizontalSpring,
                                       Spring verticalSpring,
                                       boolean wasDragging);

    public abstract void onPositionChanged(int position, int length);
    public abstract void onDismissed();

    public abstract void onBubbleRemoved(FloatingBubble bubble);
    public abstract void onBubbleShown(FloatingBubble bubble);
    /**
     * Returning false makes FloatingBubble consume a drag move before its capture test, so the
     * bubble neither snaps to the close view nor follows the finger.
     */
    public abstract boolean canBubbleDismiss(FloatingBubble bubble);
}
