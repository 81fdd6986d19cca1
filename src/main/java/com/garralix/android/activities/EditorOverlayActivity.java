/*
 * Shows an onboarding overlay that offers close, write and record, then finishes with the chosen
 * action as the result Intent's action string. showOverlay wires the overlay's views on its first
 * call only and evens out the two button heights after layout. It routes write and record through
 * runWhenLoggedIn with an analytics event, and it shows a notification switch tied to the session
 * when configuration allows. showOverlay and hideOverlay switch visibility at once and then call
 * the listener's onAnimationEnd with null, so the caller's end logic runs immediately. A subclass
 * can override getLayoutId and isRecordEnabled.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.Nullable;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewUtils;

public class EditorOverlayActivity extends BaseActivity {

    /**
     * Null until showOverlay first runs; hideOverlay returns early before that.
     */
    protected View overlayView;
    protected View switchContainer;
    protected Switch notificationSwitch;
    protected float overlayMargin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    public void onCloseClicked() {
        finishWithAction("close");
    }
    public void onWriteClicked() {
        finishWithAction("write");
    }
    public void onRecordClicked() {
        finishWithAction("record");
    }

    /**
     * The action string becomes the result Intent's action: "write" gives RESULT_OK with action
     * write. "close" also asks for the main fragment to be hidden. finish runs from the hide
     * listener, which fires at once.
     */
    public void finishWithAction(String action) {
        if ("close".equals(action)) {
            BroadcastManagerHelper.triggerHideMainFragment(this);
        }
        setResult(Activity.RESULT_OK, new Intent(action));
        hideOverlay(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }
        });
    }

    public void showOverlay(final @Nullable Animator.AnimatorListener listener) {
        if (overlayView == null) {
            // The setup in this block runs once, guarded by overlayView being null.
            overlayMargin = ScreenUtils.dpToPx(this, 40);
            overlayView = findViewById(R.id.editor_onboarding_overlay_view);

            overlayView.findViewById(R.id.editor_onboarding_overlay_view_btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseClicked();
                }
            });

            final View writeButton = overlayView.findViewById(R.id.editor_onboarding_overlay_view_btn_write);
            final View recordButton = overlayView.findViewById(R.id.editor_onboarding_overlay_view_btn_record);

            // we need to ensure that both buttons are of equal height
            ViewTreeObserver vto2 = recordButton.getViewTreeObserver();
            // Measured heights exist only after layout. The listener removes itself so it runs
            // once, then raises the shorter button's minimum height to the taller one's; equal
            // heights leave both unchanged.
            vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewUtils.removeGlobalLayoutListener(recordButton, this);
                    int h1 = writeButton.getMeasuredHeight();
                    int h2 = recordButton.getMeasuredHeight();

                    if (h1 > h2) {
                        recordButton.setMinimumHeight(h1);
                    } else if (h2 > h1) {
                        writeButton.setMinimumHeight(h2);
                    }

                }
            });

            // Looking up the button's own id on the button finds the button itself, so this
            // listener is set on writeButton.
            writeButton.findViewById(R.id.editor_onboarding_overlay_view_btn_write).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runWhenLoggedIn(new Runnable() {
                        @Override
                        public void run() {
                            onWriteClicked();
                            AnalyticsHelper.trackEventAsync("Editor View", new Object[]{
                                    "Button", "write",
                                    "Username", SessionManager.getInstance().getUsername()
                            });
                        }
                    });
                }
            });
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runWhenLoggedIn(new Runnable() {
                        @Override
                        public void run() {
                            // isRecordEnabled is true unless a subclass overrides it, in which
                            // case the overlay hides first and the action runs from its end
                            // callback. Either way, onRecordClicked hides the overlay again and
                            // finishes.
                            if (isRecordEnabled()) {
                                hideOverlay(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        onRecordClicked();
                                    }
                                });
                            } else {
                                onRecordClicked();
                            }
                            AnalyticsHelper.trackEventAsync("Editor View", new Object[]{
                                    "Button", "record",
                                    "Username", SessionManager.getInstance().getUsername()
                            });
                        }
                    });
                }

            });
            switchContainer = overlayView.findViewById(R.id.switch_container);
            // The switch appears only when the app configuration enables it; its state is read
            // from and written to the session.
            if (CraftApplication.requireInstance().getConfiguration().isNotificationSwitchEnabled()) {
                switchContainer.setVisibility(View.VISIBLE);
                notificationSwitch = (Switch) switchContainer.findViewById(R.id.notification_switch);
                boolean managedNotifications = SessionManager.getInstance().isDinnerNotificationOn();
                notificationSwitch.setChecked(managedNotifications);
                notificationSwitch.setOnCheckedChangeListener( (k, v) -> onNotificationToggled(k, v) );
                // The lookup returns the container itself. Tapping anywhere on it toggles the
                // switch, which fires onNotificationToggled in turn.
                switchContainer.findViewById(R.id.switch_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditorOverlayActivity.this.notificationSwitch.toggle();
                    }
                });
            } else {
                switchContainer.setVisibility(View.GONE);
            }
        }
        overlayView.setVisibility(View.VISIBLE);
        // No animation runs, and the listener receives null as its Animator.
        if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }
    private void onNotificationToggled(CompoundButton buttonView, boolean isChecked) {
        // A failure to store the preference is logged, and the switch keeps its new position.
        try {
            SessionManager.getInstance().setDinnerNotification(getSelf(), isChecked);
        } catch (Exception e) { ErrorLogger.log(e); }
    }

    public int getLayoutId() {
        return R.layout.view_editor_overlay;
    }

    @Override
    protected void onDestroy() {
        // Stops any view animation still running on the overlay before the activity goes away.
        if (overlayView != null) {
            overlayView.animate().cancel();
        }
        super.onDestroy();
    }

    public void hideOverlay(final @Nullable Animator.AnimatorListener listener) {
        if (overlayView == null) {
            return;
        }
        overlayView.setVisibility(View.GONE);
        if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }

    public boolean isRecordEnabled() {
        return true;
    }
}
