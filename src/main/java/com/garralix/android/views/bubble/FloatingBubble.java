/*
 * Shows a draggable bubble in its own overlay window whose position is driven by two rebound
 * springs; their listeners copy each value into layoutParams and push it with updateViewLayout. A
 * touch-down stops any glide and shrinks the bubble. Moves past the touch slop start a drag that
 * shows the service's close view and either follow the finger or, near that view, spring to a
 * capture spot. Touch-up switches to a friction-only config and passes the release velocity to the
 * current editor. Each spring update is reported through onBubbleMoved and each rest through
 * refreshChatHeadPosition.
 */
package com.garralix.android.views.bubble;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garralix.android.R;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.services.EditorService;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

/**
 * The class is registered as a listener on both positional springs in init, so its SpringListener
 * callbacks see horizontal and vertical updates but not the scale spring.
 */
public class FloatingBubble extends FrameLayout implements SpringListener {

    /**
     * CAPTURED is set while a permitted drag keeps the finger within captureDistance of the close
     * view. Every touch-down, and every move outside that distance, sets FREE.
     */
    public enum BubbleState {
        FREE,
        CAPTURED
    }

    /**
     * Pulls the bubble firmly to a target: on touch-down and while captured by the close view.
     */
    private static final SpringConfig SNAP_CONFIG = SpringConfig.fromOrigamiTensionAndFriction(60, 8);
    /**
     * No pull, only friction: the bubble follows the finger and keeps gliding after release.
     */
    private static final SpringConfig DRAG_CONFIG = SpringConfig.fromOrigamiTensionAndFriction(0, 1.5);

    /**
     * 110 dp in pixels, e.g. 220 px at a density of 2.0. It is compared with distanceToCloseView
     * for the raw finger point, not the bubble's own position.
     */
    public final int captureDistance = ScreenUtils.dpToPx(getContext(), 110);

    private EditorService bubbleService;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private BubbleState state = BubbleState.FREE;

    /**
     * A drag starts only when the straight-line distance from the touch-down point exceeds this.
     * E.g. with a slop of 16, a move of (10, 12) gives 15.6 and is still a tap, while (12, 12)
     * gives 17.0 and starts a drag.
     */
    private final int touchSlop;
    private int startX;
    private int startY;
    private boolean dragging;
    private float touchRawX;
    private float touchRawY;
    /**
     * Spring values captured at touch-down. While following the finger, the bubble sits at these
     * plus the delta, which keeps the grab offset inside the bubble.
     */
    private float startHorizontal;
    private float startVertical;
    private VelocityTracker velocityTracker;
    private Spring horizontalSpring;
    private Spring verticalSpring;
    private Spring scaleSpring;
    private SpringListener xListener;
    private SpringListener yListener;
    private SpringSystem springSystem;
    private IconTextView iconView;
    private CustomImageView imageView;
    private Rect bounds = new Rect();
    private Rect tempBounds = new Rect();
    private int bubbleSize;
    private int statusBarHeight;

    public FloatingBubble(Context context, WindowManager windowManager, SpringSystem springSystem, EditorService bubbleService) {
        super(context);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        this.bubbleService = bubbleService;
        this.springSystem = springSystem;
        this.windowManager = windowManager;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_floating_bubble, this);
        // Wrap-content overlay window. Not focusable, so key input stays with other windows. Not
        // touch-modal, so touches outside the bubble pass to the windows behind. No layout limits,
        // so the springs may place it partly off screen.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );

        // Top-left gravity makes x and y plain pixel offsets from the top-left corner, the same
        // units the positional springs carry.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = ScreenUtils.dpToPx(getContext(), 30);
        bubbleSize = getResources().getDimensionPixelSize(R.dimen.view_bubble_size);
        iconView = (IconTextView) findViewById(R.id.icon_view);
        imageView = (CustomImageView) findViewById(R.id.image_view);

        // get status bar height
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system resource is missing, so the height falls back to
        // 0.
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        else {
            statusBarHeight = 0;
        }

        // Truncates the spring value to whole pixels and pushes the window layout on every update,
        // so each animation frame moves the window.
        xListener = new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                super.onSpringUpdate(spring);
                layoutParams.x = (int) spring.getCurrentValue();
                updatePosition();
            }
        };
        horizontalSpring = springSystem.createSpring();
        horizontalSpring.addListener(xListener);
        // Registering this lets onSpringUpdate report movement to the editor.
        horizontalSpring.addListener(this);

        yListener = new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                super.onSpringUpdate(spring);
                layoutParams.y = (int) spring.getCurrentValue();
                updatePosition();
            }
        };
        verticalSpring = springSystem.createSpring();
        verticalSpring.addListener(yListener);
        verticalSpring.addListener(this);

        // Scale applies equally to both axes and animates the press feedback between 0.9 on
        // touch-down and 1.0 on release.
        scaleSpring = springSystem.createSpring();
        scaleSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                super.onSpringUpdate(spring);
                double scale = spring.getCurrentValue();
                setScaleX((float) scale);
                setScaleY((float) scale);
            }
        });
        scaleSpring.setCurrentValue(1.0).setAtRest();
    }

    /**
     * The view must already be added through windowManager, since every positional spring update
     * lands here.
     */
    private void updatePosition() {
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Once releaseSprings has nulled the springs, touches are refused. Returning false on a
        // down means the rest of that gesture is not delivered here.
        if (horizontalSpring == null || verticalSpring == null) {
            return false;
        }

        // Take into account any translation of the view
        event.offsetLocation(getTranslationX(), getTranslationY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // One tracker is used per gesture and recycled on up or cancel. clear() covers a
                // down that arrives while an earlier tracker is still held.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                else {
                    velocityTracker.clear();
                }

                // Order matters: the current spring values are read before setAtRest. setAtRest
                // then stops any glide or capture animation, so the bubble is caught where it
                // stands.
                horizontalSpring.setSpringConfig(SNAP_CONFIG);
                verticalSpring.setSpringConfig(SNAP_CONFIG);

                setState(BubbleState.FREE);

                startX = layoutParams.x;
                startY = layoutParams.y;

                touchRawX = event.getRawX();
                touchRawY = event.getRawY();

                startHorizontal = (float) horizontalSpring.getCurrentValue();
                startVertical = (float) verticalSpring.getCurrentValue();
                scaleSpring.setEndValue(0.9f);
                horizontalSpring.setAtRest();
                verticalSpring.setAtRest();

                velocityTracker.addMovement(event);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Read before dragging is reset, so the editor can tell a tap from a drag.
                boolean dragWas = dragging;
                // Zero tension lets any velocity on the springs decay by friction instead of
                // pulling toward an end value.
                horizontalSpring.setSpringConfig(DRAG_CONFIG);
                verticalSpring.setSpringConfig(DRAG_CONFIG);
                dragging = false;
                scaleSpring.setEndValue(1.0);

                // Velocities are in pixels per second, taken from the last
                // computeCurrentVelocity(1000). That call runs only on dragging moves.
                int xVelocity = (int) velocityTracker.getXVelocity();
                int yVelocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;

                if (horizontalSpring != null && verticalSpring != null && bubbleService.getCurrentEditor() != null) {
                    bubbleService.getCurrentEditor().onBubbleReleased(this, xVelocity, yVelocity, horizontalSpring, verticalSpring, dragWas);
                }

                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                // Deltas are measured from the touch-down point, not the previous move. E.g. down
                // at (300, 800) and now at (340, 770) gives (40, -30).
                double deltaX = event.getRawX() - touchRawX;
                double deltaY = event.getRawY() - touchRawY;
                // Once set, dragging stays true until up or cancel, even if the finger returns
                // inside the slop. show() is called on every move past the slop.
                if (Math.hypot(deltaX, deltaY) > touchSlop) {
                    dragging = true;
                    bubbleService.getCloseView().show();
                }

                // Every move is tracked, including those before the slop is crossed, so the
                // release velocity reflects the whole gesture.
                velocityTracker.addMovement(event);

                if (dragging) {
                    bubbleService.getCloseView().onDrag(rawX, rawY);
                    // When the editor forbids dismissal, the move is consumed here: no capture
                    // test, no finger following and no velocity computation happen.
                    if (!bubbleService.getCurrentEditor().canBubbleDismiss(this)) {
                        return true;
                    }
                    // Near the close view, the springs get snap tension and an end value from
                    // getChatHeadPosition, so the bubble animates to that spot instead of tracking
                    // the finger.
                    if (bubbleService.distanceToCloseView(rawX, rawY) < captureDistance) {
                        setState(BubbleState.CAPTURED);
                        horizontalSpring.setSpringConfig(SNAP_CONFIG);
                        verticalSpring.setSpringConfig(SNAP_CONFIG);

                        int[] bubblePosition = bubbleService.getChatHeadPosition(this);
                        horizontalSpring.setEndValue(bubblePosition[0]);
                        verticalSpring.setEndValue(bubblePosition[1]);
                        bubbleService.getCloseView().highlight();
                    }
                    else {
                        setState(BubbleState.FREE);
                        horizontalSpring.setSpringConfig(DRAG_CONFIG);
                        verticalSpring.setSpringConfig(DRAG_CONFIG);

                        horizontalSpring.setCurrentValue(startHorizontal + deltaX);
                        verticalSpring.setCurrentValue(startVertical + deltaY);
                        bubbleService.getCloseView().unhighlight();
                    }

                    // Computed in pixels per second, the unit the release path reads.
                    velocityTracker.computeCurrentVelocity(1000);
                }

                return true;
            }
        }

        return false;
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return layoutParams;
    }

    public BubbleState getState() {
        return state;
    }

    public void setState(BubbleState state) {
        this.state = state;
    }

    /**
     * Reacts to the positional springs only. It passes the spring that changed, both springs and
     * their combined speed; e.g. velocities of 300 and 400 give 500.
     */
    @Override
    public void onSpringUpdate(Spring spring) {
        if (horizontalSpring == null || verticalSpring == null) {
            return;
        }

        if (spring == horizontalSpring || spring == verticalSpring) {
            int currentVelocity = (int) Math.hypot(horizontalSpring.getVelocity(), verticalSpring.getVelocity());
            if (bubbleService.getCurrentEditor() != null) {
                bubbleService.getCurrentEditor().onBubbleMoved(this,
                                                               dragging,
                                                               bubbleService.getScreenWidth(), bubbleService.getScreenHeight(), spring,
                                                               horizontalSpring,
                                                               verticalSpring,
                                                               currentVelocity);
            }
        }
    }

    /**
     * Both positional springs call this, so the service may refresh the position twice when they
     * settle one after the other.
     */
    @Override
    public void onSpringAtRest(Spring spring) {
        bubbleService.refreshChatHeadPosition(this);
    }

    @Override
    public void onSpringActivate(Spring spring) {
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
    }

    public Spring getHorizontalSpring() {
        return horizontalSpring;
    }

    public Spring getVerticalSpring() {
        return verticalSpring;
    }

    /**
     * Each spring is stopped, detached and destroyed before its field is nulled. Call this at most
     * once: the fields stay null afterwards, and the touch and update handlers then return early.
     */
    public void releaseSprings() {
        horizontalSpring.setAtRest();
        horizontalSpring.removeAllListeners();
        horizontalSpring.destroy();
        horizontalSpring = null;

        verticalSpring.setAtRest();
        verticalSpring.removeAllListeners();
        verticalSpring.destroy();
        verticalSpring = null;

        scaleSpring.setAtRest();
        scaleSpring.removeAllListeners();
        scaleSpring.destroy();
        scaleSpring = null;
    }

    /**
     * A null uri shows the icon in place of the image. Otherwise the image is loaded
     * center-cropped at the bubble's square size.
     */
    public void setImage(Uri imageUri) {
        if (imageUri == null) {
            iconView.setVisibility(VISIBLE);
            imageView.setVisibility(GONE);
        }
        else {
            iconView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
            imageView.loadUri(imageUri).applyCenterCrop().setLocalSize(bubbleSize, bubbleSize).clearLoadCallback();
        }
    }

}
