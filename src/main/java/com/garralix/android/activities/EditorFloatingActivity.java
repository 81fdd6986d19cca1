/*
 * Shows an editor fragment in a floating panel under a bubble. The fragment is owned by a bound
 * EditorService and picked by bubble index. start passes the bubble's x position and index.
 * onCreate and onNewIntent place a pointer arrow under the bubble and set the panel's scale pivot
 * there. The fragment is swapped in only once the service is bound and an index is known, which
 * happens from onServiceConnected or onNewIntent. The service is bound on each resume and unbound
 * on stop, where it is also told whether the bubbles stay visible; keyboard events animate the top
 * spacing away and back, and finish plays a shrink animation before closing.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garralix.android.R;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.EditorFragment;
import com.garralix.android.services.EditorService;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.views.bubble.FloatingBubble;

public class EditorFloatingActivity extends BaseActivity implements
        EditorFragment.ToolbarProvider,
        EditorFragment.RefreshListener {

    /**
     * Extra keys for the bubble's x position and for its index in the service's bubble list.
     */
    private static final String POINT = "EditorFloatingActivity.POINT";
    private static final String CHAT_HEAD_VIEW_INDEX = "EditorFloatingActivity.CHAT_HEAD_VIEW_INDEX";

    private View containerView;
    private View spacingView;
    private View maskView;
    
    private ImageView arrowView;
    private View contentContainer;
    private EditorFragment editorFragment;
    private EditorService editorService;
    private View contentView;
    private LifecycleListener activityFragment;

    /**
     * Local broadcast actions. The receiver is registered for both, but only ACTION_FINISH leads
     * to anything.
     */
    private static final String ACTION_FINISH = "EditorFloatingActivity.ACTION_FINISH";
    private static final String ACTION_CHANGE_FRAGMENT = "EditorFloatingActivity.ACTION_CHANGE_FRAGMENT";
    /**
     * Top spacing while the keyboard is hidden: one bubble height plus the layout's top padding,
     * in pixels.
     */
    private int containerPaddingTop;
    private View maskAnimationView;
    /**
     * The current spacing animation; it is cancelled before a new one starts so two animations
     * never drive the padding at once.
     */
    private ValueAnimator paddingAnimator;
    private int bubbleSize;
    
    /**
     * serviceBound is true from connection until onStop. bindRequested records that bindService
     * was called, so onStop can unbind even if the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * On connection, the fragment is shown first and the bubbles are then made visible. The binder
     * must be the service's LocalBinder for the cast to succeed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            timer.mark("serviceConnected");
            EditorService.LocalBinder binder = (EditorService.LocalBinder) service;
            editorService = binder.getService();
            serviceBound = true;
            showFragment();
            editorService.setChatHeadsVisible(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private int overlayColor;
    private LocaleInfo defaultLanguage;
    private LocaleInfo currentLanguage;

    private int chatHeadPoint = 0;

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_FINISH.equals(intent.getAction())) {
                finish();
            }
        }
    };
    private Stopwatch timer = new Stopwatch();
    /**
     * Index of the bubble whose fragment is shown; -1 means none, and showFragment does nothing
     * while it is -1.
     */
    private int chatHeadViewIndex = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * NEW_TASK lets a context that is not an activity start it. Both extras are read back by
     * getPointX and by onCreate or onNewIntent.
     */
    public static void start(Context context, int point, int chatHeadViewIndex) {
        Intent intent = new Intent(context, EditorFloatingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(POINT, point);
        intent.putExtra(CHAT_HEAD_VIEW_INDEX, chatHeadViewIndex);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_editor);

        maskAnimationView = findViewById(R.id.mask_animation);
        maskView = findViewById(R.id.mask_view);

        overlayColor = ResourceUtils.getColor(R.color.overlay_color);

        defaultLanguage = LocaleInfo.getDefault();

        spacingView = findViewById(R.id.spacing_view);

        overlayColor = getResources().getColor(R.color.overlay_color);
        containerView = findViewById(R.id.container);
        bubbleSize = getResources().getDimensionPixelSize(R.dimen.view_bubble_size);
        // Example: a 60 px bubble and 12 px of padding give 72 px.
        containerPaddingTop = bubbleSize + getResources().getDimensionPixelOffset(R.dimen.editor_floating_activity_top_padding);

        spacingView.setPadding(0, containerPaddingTop, 0, 0);

        // Use this local broadcast manager to listen for intents.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_FINISH);
        intentFilter.addAction(ACTION_CHANGE_FRAGMENT);

        // Unregistered in onDestroy.
        localBroadcastManager.registerReceiver(finishReceiver, intentFilter);

        // Tapping the area around the panel acts like the back key.
        containerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        if (getIntent() != null) {
            chatHeadViewIndex = getIntent().getIntExtra(CHAT_HEAD_VIEW_INDEX, -1);
        }

        arrowView = (ImageView) findViewById(R.id.arrow_layout);

        updateArrow(getIntent(), false);

        contentContainer = findViewById(R.id.content_container);
        // The shrink in finish collapses the panel toward this x, the arrow's point.
        int point = getPointX(getIntent());
        contentContainer.setPivotX(point);

        getWindow().getAttributes().gravity = Gravity.TOP;

        contentView = findViewById(android.R.id.content);
        timer.mark("onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (editorService != null) {
            editorService.hideToolbar();
        }
        chatHeadViewIndex = intent.getIntExtra(CHAT_HEAD_VIEW_INDEX, -1);

        updateArrow(intent, true);
        showFragment();
    }

    /**
     * Turns the bubble's left x into its centre: for x 300 and a 60 px bubble, the result is 330.
     * A missing, zero or negative value gives 0, which makes updateArrow hide the arrow.
     */
    private int getPointX(Intent intent) {
        if (intent != null) {
            int viewIndex = intent.getIntExtra(POINT, -1);
            if (viewIndex > 0) {
                return viewIndex + bubbleSize / 2;
            }
        }
        return 0;
    }

    /**
     * Cancels any running arrow move first so an old animation does not override the new target.
     * With animate set, the arrow slides over 200 ms.
     */
    private void updateArrow(Intent intent, boolean animate) {
        if (intent != null) {
            arrowView.animate().cancel();
            int point = getPointX(intent);
            if (point > 0) {
                arrowView.setVisibility(View.VISIBLE);
                if (animate) {
                    arrowView.animate()
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setDuration(200)
                            .translationX(point);
                } else {
                    arrowView.setTranslationX(point);
                }
            } else {
                arrowView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyLocale(currentLanguage);
        // Binds on every resume while not bound; BIND_AUTO_CREATE creates the service if it is not
        // running.
        if(!serviceBound) {
            Intent intent = new Intent(this, EditorService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindRequested = true;
        }
    }

    @Override
    protected void onPause() {
        applyLocale(defaultLanguage);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // A publish-enabled editor is closed in the service before the activity leaves the screen.
        if (editorFragment != null && editorFragment.isPublishEnabled()) {
            pauseServiceEditor();
        }

        if(serviceBound) {
            // Bubbles stay visible only while the content is unsaved. With no fragment,
            // isContentSaved takes serviceBound, which is true in this branch, so the bubbles are
            // hidden.
            boolean isContentSaved = editorFragment != null ? editorFragment.isSaveComplete() : serviceBound;
            editorService.setChatHeadsVisible(!isContentSaved);
            unbindService(serviceConnection);
            serviceBound = false;
        } else if (bindRequested) {
            unbindService(serviceConnection);
        }
        bindRequested = false;
        super.onStop();
    }
    
    @Override
    public void finish() {
        arrowView.animate()
                .setDuration(200)
                .alpha(0f);
        containerView.animate()
                .setStartDelay(100)
                .alpha(0f)
                .setDuration(100);
        contentContainer.animate()
                .setDuration(200)
                .alpha(0f)
                .scaleX(0f)
                .scaleY(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener is removed so that later animations on the panel do not
                        // trigger finish again.
                        contentContainer.animate().setListener(null);
                        pauseServiceEditor();
                        EditorFloatingActivity.super.finish();
                    }
                });
    }

    /**
     * Needs both a bound service and a bubble index. The fragment comes from the service and is
     * linked to its bubble view. The locale then becomes the item's language or the default.
     */
    private void showFragment() {
        if (serviceBound && chatHeadViewIndex != -1) {

            timer.mark("updateStart");
            final EditorFragment updateFragment = editorService.getChatHeadFragment(chatHeadViewIndex);

            FloatingBubble chatHeadView = (FloatingBubble) editorService.getChatHeads().get(chatHeadViewIndex);
            updateFragment.setFloatingBubble(chatHeadView);
            timer.mark("getFragment");

            LocaleInfo itemLanguage = updateFragment.getLanguage();
            // Unlike EditorActivity, a missing item language resets to the default locale.
            if (itemLanguage != null) {
                currentLanguage = itemLanguage;
                applyLocale(itemLanguage);
            } else {
                currentLanguage = defaultLanguage;
                applyLocale(currentLanguage);
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, updateFragment)
                    .commit();
            timer.mark("commit");
            editorFragment = updateFragment;
            activityFragment = editorFragment;
        }
    }

    private void pauseServiceEditor() {
        // Only acts while the service is bound.
        if (serviceBound) {
            editorService.closeEditor();
        }
    }

    @Override
    protected void onKeyboardShown(int displayWidth) {
        activityFragment.onKeyboardWillShow();

        cancelPaddingAnimator();
        arrowView.animate()
                .setStartDelay(0)
                .setDuration(200)
                .alpha(0f);

        // Starting from the current padding lets an interrupted animation continue from where it
        // stopped.
        paddingAnimator = ValueAnimator.ofInt(spacingView.getPaddingTop(), 0)
                .setDuration(200);

        paddingAnimator.setStartDelay(0);
        paddingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                spacingView.setPadding(0, ((Integer) animation.getAnimatedValue()), 0, 0);
            }
        });
        paddingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setKeyboardOpen(true);
                // Each end listener removes itself after running once.
                paddingAnimator.removeListener(this);
                editorService.setChatHeadsVisible(false);
                if (activityFragment != null) {
                    activityFragment.onKeyboardShown();
                }
            }
        });
        paddingAnimator.start();

    }

    @Override
    protected void onKeyboardHidden() {
        cancelPaddingAnimator();
        arrowView.animate()
                .setStartDelay(0)
                .setDuration(200)
                .alpha(1f);
        paddingAnimator = ValueAnimator.ofInt(spacingView.getPaddingTop(), containerPaddingTop)
                .setDuration(200);
        paddingAnimator.setStartDelay(0);
        paddingAnimator.setInterpolator(new DecelerateInterpolator());
        paddingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                spacingView.setPadding(0, ((Integer) animation.getAnimatedValue()), 0, 0);
            }
        });
        paddingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setKeyboardOpen(false);
                paddingAnimator.removeListener(this);
                editorService.setChatHeadsVisible(true);
                if (activityFragment != null) {
                    activityFragment.onKeyboardHidden();
                }
            }
        });
        paddingAnimator.start();
    }

    /**
     * Cancelling also runs the old animator's end listener, since a cancelled Animator reports its
     * end. Its keyboard state and bubble visibility are therefore applied before the new animation
     * starts.
     */
    private void cancelPaddingAnimator() {
        if (paddingAnimator != null) {
            paddingAnimator.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        if (editorFragment == null) {
            super.onBackPressed();
            return;
        }
        boolean isCloseAllowed = editorFragment.isLoading();
        if (isCloseAllowed) {
            editorFragment.dismissPanel();
        } else {
            if (editorFragment.isCameraActive()) {
                editorFragment.closeCamera();
            } else {
                if (editorFragment.isPreviewShown()) {
                    editorFragment.dismissPreview();
                } else if (editorFragment.isEditLocked()) {
                    editorFragment.hideTitleEditor();
                } else {
                    // The flag is flipped before the call, which receives the old value, true, as
                    // its last argument. isCloseAllowed is false here, so the first and third
                    // arguments are false and true.
                    boolean directionsOpen = editorFragment.directionsOpen;
                    if (directionsOpen) {
                        editorFragment.directionsOpen = !directionsOpen;
                        editorFragment.setSectionVisibleAnimated(isCloseAllowed, "directions", !isCloseAllowed, directionsOpen);
                    } else {
                        boolean isPublic = editorFragment.isPublic;
                        if (isPublic) {
                            editorFragment.isPublic = !isPublic;
                            editorFragment.setSectionVisibleAnimated(isCloseAllowed, "materials", !isCloseAllowed, isPublic);
                        } else {
                            super.onBackPressed();
                        }
                    }
                }
            }
        }
    }

    @Override
    public Stopwatch getToolbar() {
        return timer;
    }

    @Override
    public void onRefresh() {
        if (maskView.getVisibility() == View.GONE) {
            maskView.setVisibility(View.VISIBLE);
            editorService.hideToolbar();
        }
    }
}
