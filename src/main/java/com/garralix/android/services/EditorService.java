package com.garralix.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garralix.android.activities.EditorFloatingActivity;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.fragments.EditorFragment;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.views.bubble.BubbleListener;
import com.garralix.android.views.bubble.FloatingBubble;
import com.facebook.rebound.Spring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the floating editors ("chat heads"): one FloatingBubble window per open craft, each with
 * its EditorFragment, and the close target a bubble can be dragged onto to close it. Bound by
 * EditorFloatingActivity, which shows the fragment of the bubble that was tapped.
 */
public class EditorService extends Service {

    public class LocalBinder extends Binder {
        public EditorService getService() {
            return EditorService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<FloatingBubble> chatHeads = new ArrayList<>();
    private final Map<FloatingBubble, EditorFragment> editors = new HashMap<>();
    private WindowManager windowManager;
    private CloseView closeView;
    private int screenWidth;
    private int screenHeight;

    /**
     * Moves the bubbles on release: a tap opens that bubble's editor, a drop on the close target
     * closes it, and any other drag settles the bubble on the nearer screen side.
     */
    private final BubbleListener bubbleHandler = new BubbleListener() {
        @Override
        public void onBubbleCreated(EditorService editor, Bundle savedState, int screenWidth, int screenHeight, boolean reLayout) {
        }

        @Override
        public void onBubbleAttached(EditorService editor, FloatingBubble attached) {
        }

        @Override
        public void onBubbleMoved(FloatingBubble bubble, boolean dragging, int screenWidth, int screenHeight, Spring x,
                                  Spring horizontalSpring, Spring verticalSpring, int velocity) {
        }

        @Override
        public boolean onBubbleReleased(FloatingBubble bubble, int xVelocity, int yVelocity, Spring horizontalSpring,
                                        Spring verticalSpring, boolean wasDragging) {
            closeView.hide();
            if (bubble.getState() == FloatingBubble.BubbleState.CAPTURED) {
                removeChatHead(bubble);
            } else if (!wasDragging) {
                EditorFloatingActivity.start(EditorService.this, (int) horizontalSpring.getCurrentValue(), chatHeads.indexOf(bubble));
            } else {
                // A fling carries the bubble a tenth of a second further before the side is chosen.
                double centerX = horizontalSpring.getCurrentValue() + bubble.getWidth() / 2.0 + xVelocity / 10.0;
                horizontalSpring.setEndValue(centerX < screenWidth / 2.0 ? 0 : screenWidth - bubble.getWidth());
                verticalSpring.setEndValue(clamp(verticalSpring.getCurrentValue(), 0, screenHeight - bubble.getHeight()));
            }
            return true;
        }

        @Override
        public void onPositionChanged(int position, int length) {
        }

        @Override
        public void onDismissed() {
        }

        @Override
        public void onBubbleRemoved(FloatingBubble bubble) {
        }

        @Override
        public void onBubbleShown(FloatingBubble bubble) {
        }

        @Override
        public boolean canBubbleDismiss(FloatingBubble bubble) {
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = ScreenUtils.getDisplayMetrics(this);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        closeView = new CloseView(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        for (FloatingBubble bubble : new ArrayList<>(chatHeads)) {
            removeChatHead(bubble);
        }
        closeView.detach();
        super.onDestroy();
    }

    public BubbleListener getCurrentEditor() {
        return bubbleHandler;
    }

    public List<FloatingBubble> getChatHeads() {
        return chatHeads;
    }

    /**
     * The editor of the bubble at that index in getChatHeads().
     */
    public EditorFragment getChatHeadFragment(int index) {
        return editors.get(chatHeads.get(index));
    }

    public void setChatHeadsVisible(boolean visible) {
        for (FloatingBubble bubble : chatHeads) {
            bubble.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public CloseView getCloseView() {
        return closeView;
    }

    /**
     * Hides the service's bottom bar, the close target.
     */
    public void hideToolbar() {
        closeView.hide();
    }

    /**
     * Called when the floating editor screen goes away: the close target is put away and the
     * bubbles are shown again.
     */
    public void closeEditor() {
        closeView.hide();
        setChatHeadsVisible(true);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Distance in pixels from the given screen point to the centre of the close target.
     */
    public int distanceToCloseView(float x, float y) {
        return (int) Math.hypot(x - closeView.getCenterX(), y - closeView.getCenterY());
    }

    /**
     * Where a captured bubble sits: centred on the close target.
     */
    public int[] getChatHeadPosition(FloatingBubble bubble) {
        return new int[]{closeView.getCenterX() - bubble.getWidth() / 2, closeView.getCenterY() - bubble.getHeight() / 2};
    }

    /**
     * Called when a bubble comes to rest: a free bubble left partly off screen is brought back in.
     */
    public void refreshChatHeadPosition(FloatingBubble bubble) {
        if (bubble.getState() != FloatingBubble.BubbleState.FREE || bubble.getHorizontalSpring() == null) {
            return;
        }
        Spring horizontal = bubble.getHorizontalSpring();
        Spring vertical = bubble.getVerticalSpring();
        double x = clamp(horizontal.getCurrentValue(), 0, screenWidth - bubble.getWidth());
        double y = clamp(vertical.getCurrentValue(), 0, screenHeight - bubble.getHeight());
        if (x != horizontal.getCurrentValue()) {
            horizontal.setEndValue(x);
        }
        if (y != vertical.getCurrentValue()) {
            vertical.setEndValue(y);
        }
    }

    private void removeChatHead(FloatingBubble bubble) {
        chatHeads.remove(bubble);
        editors.remove(bubble);
        try {
            windowManager.removeView(bubble);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        bubble.releaseSprings();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    static int overlayWindowType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
    }

    /**
     * The close target near the bottom of the screen, in its own overlay window. It appears while
     * a bubble is dragged, leans a little toward the finger and grows when a bubble is captured.
     */
    public class CloseView extends FrameLayout {
        private final int size;
        private final int bottomMargin;
        private final ImageView icon;
        private boolean attached;

        CloseView(Context context) {
            super(context);
            size = ScreenUtils.dpToPx(context, 64);
            bottomMargin = ScreenUtils.dpToPx(context, 48);
            icon = new ImageView(context);
            icon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            addView(icon, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            setVisibility(GONE);
        }

        int getCenterX() {
            return screenWidth / 2;
        }

        int getCenterY() {
            return screenHeight - bottomMargin - size / 2;
        }

        public void show() {
            if (!attached) {
                // Twice the icon's size, so the icon can lean and grow inside it.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        size * 2, size * 2, overlayWindowType(),
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.x = getCenterX() - size;
                params.y = getCenterY() - size;
                windowManager.addView(this, params);
                attached = true;
            }
            if (getVisibility() != VISIBLE) {
                setAlpha(0f);
                setVisibility(VISIBLE);
                animate().alpha(1f).setDuration(150);
            }
        }

        public void hide() {
            if (getVisibility() == VISIBLE) {
                unhighlight();
                icon.setTranslationX(0);
                icon.setTranslationY(0);
                setVisibility(GONE);
            }
        }

        /**
         * Leans a tenth of the way from its centre toward the finger, at most a quarter of its size.
         */
        public void onDrag(float rawX, float rawY) {
            float limit = size / 4f;
            icon.setTranslationX(Math.max(-limit, Math.min(limit, (rawX - getCenterX()) / 10f)));
            icon.setTranslationY(Math.max(-limit, Math.min(limit, (rawY - getCenterY()) / 10f)));
        }

        public void highlight() {
            icon.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100);
        }

        public void unhighlight() {
            icon.animate().scaleX(1f).scaleY(1f).setDuration(100);
        }

        void detach() {
            if (attached) {
                try {
                    windowManager.removeView(this);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                attached = false;
            }
        }
    }
}
