/*
 * A shared base for screen fragments that ties each fragment to its host activity and parent
 * fragments. Attach and detach register and release the navigation listener, a ReceiverRegistrar,
 * an optional broadcast receiver, application subscribers and pending handler posts. Pause and
 * resume stop and restore a camera view inside an open modal container. On start, the screen is
 * tracked for analytics and the tablet container style is applied. Navigation helpers push screens
 * onto a NavigationFragment or fall back to intents. Experience videos are downloaded with
 * retries, cached by variant and id, and shared. Subclasses switch features on by overriding hooks
 * that return null, false or 0 by default.
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.FontProvider;
import com.garralix.android.common.AsyncLayoutInflater;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.ProgressListener;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ConditionalTask;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.AppFlags;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.ReceiverRegistrar;
import com.garralix.android.util.ShareUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class BaseFragment extends Fragment implements BaseActivity.NavigationListener, ReceiverRegistrar.ReceiveCallback
{
    /**
     * Boxed so that null means not computed yet; isTabFragment fills it on first call and never
     * recomputes it.
     */
    Boolean   isTabFlag;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment;
     * postDelayed2 posts here, and onDetach() drops everything still queued.
     */
    private Handler handler = new Handler();
    /**
     * Set in onPause from the camera view's isSwitching() state; onResume reads it to choose
     * restartSwitching over startPreview, then clears it.
     */
    boolean     wasCameraRecording;
    /**
     * Zero means not loaded yet; getBottomBarHeight fills it from the bottom_bar_navigation_size
     * dimension.
     */
    int         bottomBarSize;
    /**
     * Built in onActivityCreated from the host activity, so it stays null until then.
     */
    PermissionUtils          asyncLoader;
    /**
     * Set by the progress overlay's cancel listener and cleared by checkExperience; onResponse
     * skips writing the file while it is true.
     */
    boolean              downloadCancelled;
    /**
     * Reset in the constructor and in each onAttach(Activity), so onStart styles the container at
     * most once per attach.
     */
    private boolean insetsApplied;
    /**
     * Maps keys such as "hd_42" (variant, underscore, item id) to share URIs; entries are added
     * only after a download reaches progress 100, letting later requests share without fetching
     * again.
     */
    private HashMap<String, Uri> uriCache = new HashMap<>();
    /**
     * Created in onAttach(Context) and unregistered and nulled in onDetach(); checkPermissions
     * switches to a network check while it is null.
     */
    private ReceiverRegistrar  permissionHelper;
    /**
     * Kept by setAppBarLayout so setVisible2 can expand it; it stays null until a subclass
     * supplies one.
     */
    private AppBarLayout appBarLayout;
    /**
     * An explicitly set navigation host, which getContentFragment prefers over a
     * NavigationFragment parent.
     */
    NavigationFragment contentFragment;
    /**
     * Kept from onAttach so onDetach() unregisters the same receiver instance that was registered.
     */
    BroadcastManagerHelper.ActionReceiver screenState;
    /**
     * Generated lazily by getSessionKey and kept for the life of this fragment instance.
     */
    String sessionKey;

    public BaseFragment() {
        this.insetsApplied = false;
    }

    /**
     * Becoming visible expands the app bar at once, with no animation, through resetAppBar.
     */
    @Override
    public void setUserVisibleHint(final boolean b) {
        super.setUserVisibleHint(b);
        if (b) {
            this.resetAppBar();
        }
    }

    /**
     * The view must contain splash_title, because the typeface is set on the found view without a
     * null check; the application helper then sets up the same text view.
     */
    protected void setupSplashView(final View view) {
        final Typeface typefaceSafe = FontProvider.getLocalizedRoundedTypeface(this.getContext());
        ((TextView)view.findViewById(R.id.splash_title)).setTypeface(typefaceSafe);
        CraftApplication.requireInstance().setupTextView(view, R.id.splash_title, 0);
    }

    /**
     * A null tracking name skips the event, and any exception is logged and swallowed, so tracking
     * cannot abort onStart.
     */
    public void trackScreen() {
        try {
            if (this.getTrackingName() != null) {
                AnalyticsHelper.trackEventAsync(this.getTrackingName(), this.getTrackingArgs());
            }
        }
        catch (Exception ex) {
            Log.e("craft", "Error tracking ", ex);
            ErrorLogger.log(ex);
        }
    }

    /**
     * Subclasses return false to keep onStart from calling trackScreen.
     */
    public boolean shouldTrack() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.shouldTrack()) {
            this.trackScreen();
        }
        // The style is applied only when the device check says the tablet is wider than the
        // container; phones skip it entirely.
        final boolean widerThanContainer = DeviceUtils.isTabletWiderThanContainer(this.getContext());
        // The inner container style is applied only once per attach
        if (widerThanContainer && !this.insetsApplied) {
            ViewUtils.applyInnerContainerStyle(this.getContext(), (ViewGroup)this.getView(), this.shouldApplyInsets());
            // widerThanContainer is true inside this branch, so this sets the flag and later
            // onStart calls skip the restyle until the next attach.
            this.insetsApplied = widerThanContainer;
        }
    }

    /**
     * If the dimension resolves to 0, the field stays 0 and the lookup repeats on every call.
     */
    public int getBottomBarHeight() {
        if (this.bottomBarSize == 0) {
            this.bottomBarSize = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size);
        }
        return this.bottomBarSize;
    }

    /**
     * True only while attached to a HomeActivity or one of its subclasses, because isInstance
     * accepts subclasses; false when detached.
     */
    public boolean isHomeActivity() {
        if (this.getActivity() != null) {
            final boolean assignableFrom = HomeActivity.class.isInstance(this.getActivity());
            if (assignableFrom) {
                return assignableFrom;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        // Layout inflation is unpaused before super.onResume() runs.
        AsyncLayoutInflater.setPaused(false);
        super.onResume();
        // This mirrors onPause: with an open modal and a camera view, switching restarts if it was
        // active at pause, otherwise the preview starts, and capture resumes in both cases.
        final ModalContainerView modalContainer = this.getModalContainer();
        if (modalContainer != null && modalContainer.isOpen()) {
            final CustomCameraView currentCameraView = modalContainer.getCurrentCameraView();
            if (currentCameraView != null) {
                if (this.wasCameraRecording) {
                    currentCameraView.restartSwitching();
                    this.wasCameraRecording = false;
                }
                else {
                    currentCameraView.startPreview();
                }
                currentCameraView.resumeCapture();
            }
        }
        // Only when debug logging is on, focus moves 1200 ms after resume. The post is dropped if
        // onDetach() runs first.
        if (AppFlags.debugEnabled) {
            this.postDelayed2(1200L, new Runnable() {
                @Override
                public void run() {
                    BaseFragment.this.focusCurrentView();
                }
            });
        }
    }

    /**
     * Focus is cleared from the activity's focused view first, so the subclass's getFocusableView
     * can take it; when either is null, that step is skipped.
     */
    private void focusCurrentView() {
        if (this.getActivity() != null && this.getActivity().getCurrentFocus() != null) {
            this.getActivity().getCurrentFocus().clearFocus();
        }
        if (this.getFocusableView() != null) {
            this.getFocusableView().requestFocus();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getActivity() is available by this point in the lifecycle, so the loader gets the host
        // activity.
        this.asyncLoader = new PermissionUtils(this.getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logs a lifecycle breadcrumb with the concrete subclass name before the framework's
        // onCreate runs.
        ErrorLogger.log(this.getClass().getSimpleName() + " - lifecycle onCreate");
        super.onCreate(savedInstanceState);
    }

    /**
     * Formats through the application instance rather than the fragment's own resources, so it
     * does not need the fragment to be attached.
     */
    public String getString2(int resid, Object... formatArgs) {
        return CraftApplication.requireInstance().getFormattedString(resid, formatArgs);
    }

    @Override
    public void onPause() {
        // Camera state is saved and stopped before super.onPause(), and only while the modal
        // container is open.
        final ModalContainerView modalContainer = this.getModalContainer();
        if (modalContainer != null) {
            final boolean open = modalContainer.isOpen();
            if (open) {
                final CustomCameraView currentCameraView = modalContainer.getCurrentCameraView();
                if (currentCameraView != null) {
                    // Only switching is remembered for onResume; a plain recording is stopped here
                    // and comes back as a preview only.
                    this.wasCameraRecording = currentCameraView.isSwitching();
                    if (this.wasCameraRecording) {
                        // open is always true here, since this branch runs only for an open modal.
                        currentCameraView.stopSwitching(open);
                    }
                    else if (currentCameraView.isRecording()) {
                        currentCameraView.stopRecording();
                    }
                    // Playback is paused whenever a camera view exists, whatever branch ran above.
                    currentCameraView.pausePlayback();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; request 1007 with any other result code goes on to the
        // image-pick handler.
        if (1007 == requestCode && -1 == resultCode) {
            if (data != null) {
                // This branch does not return early, so super.onActivityResult still runs after
                // the refresh flag is read from the intent.
                CraftDataStore.getShouldRefresh(data);
            }
        }
        else if (IntentLauncher.handleImagePickResult(this.getActivity(), requestCode, resultCode, data, new IntentLauncher.ImagePickCallback()
        {
            @Override
            public void onCancelled() {
                // A cancelled pick goes to the onEmpty hook.
                BaseFragment.this.onEmpty();
            }

            @Override
            public void onError(final Exception ex) {
                // Failures show the exception's localized message in a dialog on the host
                // activity.
                DialogUtils.showMessage((Context)BaseFragment.this.getActivity(), ex.getLocalizedMessage());
            }

            @Override
            public void onImageSelected(final Uri uri, final File file, final boolean b) {
                // A picked image goes to the onFileReady hook with its URI, file and flag
                // unchanged.
                BaseFragment.this.onFileReady(uri, file, b);
            }
        })) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty by default; subclasses that start image picks override it to receive the result.
     */
    public void onFileReady(final Uri uri, final File file, final boolean b) {
    }

    /**
     * Empty by default; called when the image pick is cancelled.
     */
    public void onEmpty() {
    }

    public void setAppBarLayout(final AppBarLayout appBarLayout) {
        this.appBarLayout = appBarLayout;
        // The HomeActivity offset listener is added only if AppConstants.isSyncing is set at the
        // moment the layout is handed in.
        if (AppConstants.isSyncing && this.getActivity() instanceof HomeActivity) {
            appBarLayout.addOnOffsetChangedListener(((HomeActivity)this.getActivity()).getAppBarListener());
        }
    }

    /**
     * This only ever expands the bar; the argument chooses whether the expansion is animated and
     * never collapses it.
     */
    public void setVisible2(final boolean b) {
        if (this.appBarLayout != null) {
            this.appBarLayout.setExpanded(true, b);
        }
    }

    public void resetAppBar() {
        this.setVisible2(false);
    }

    /**
     * True when a content fragment was set explicitly or when the parent fragment is a
     * NavigationFragment.
     */
    public boolean hasContentFragment() {
        boolean assignableFrom = false;
        if (this.getParentFragment() != null) {
            assignableFrom = NavigationFragment.class.isInstance(this.getParentFragment());
        }
        return this.contentFragment != null || assignableFrom;
    }

    /**
     * The explicit field wins; otherwise hasContentFragment can only be true through the parent
     * check, so the cast cannot fail.
     */
    public NavigationFragment getContentFragment() {
        if (this.contentFragment != null) {
            return this.contentFragment;
        }
        if (this.hasContentFragment()) {
            return (NavigationFragment)this.getParentFragment();
        }
        return null;
    }

    public void setContentFragment(final NavigationFragment contentFragment) {
        this.contentFragment = contentFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * A null toolbar is ignored; otherwise its title text view gets the vertical_name string.
     */
    public void setupToolbar(final Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }
        CraftApplication.requireInstance().setupTextView(toolbar, R.id.toolbar_title_text_view, 0, this.getResources().getString(R.string.vertical_name), false);
    }

    @Override
    public boolean getUserVisibleHint() {
        // When isAdded() holds and a content fragment exists, its answer replaces super's.
        if (this.isAdded() && this.hasContentFragment() && this.getContentFragment() != null) {
            return this.getContentFragment().getUserVisibleHint();
        }
        return super.getUserVisibleHint();
    }

    /**
     * Subclasses return a receiver to listen for its actions while attached; null, the default,
     * registers nothing.
     */
    public BroadcastManagerHelper.ActionReceiver getScreenState() {
        return null;
    }

    /**
     * AndroidX Fragment.onAttach(Context) calls this overload from its super call, so the flag
     * reset and receiver registration happen before the navigation listener and registrar are set
     * up.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.insetsApplied = false;
        // getScreenState is read once per attach. A non-null receiver is registered for its own
        // actions and unregistered in onDetach().
        this.screenState = this.getScreenState();
        if (this.screenState != null) {
            BroadcastManagerHelper.registerReceiver(this.getActivity(), this.screenState, this.screenState.getActions());
        }
    }

    /**
     * Empty callback for the ReceiverRegistrar created in onAttach; subclasses override it to
     * react to received intents.
     */
    @Override
    public void onReceive(final Intent intent, final boolean b) {
    }

    /**
     * Null, the default, makes trackScreen skip the analytics event.
     */
    public String getTrackingName() {
        return null;
    }

    /**
     * Extra arguments passed with the tracking event; null by default.
     */
    public Object[] getTrackingArgs() {
        return null;
    }

    /**
     * The back press is consumed only when an open modal was closed.
     */
    @Override
    public boolean onBackRequested() {
        return this.handleModalBackPress();
    }

    public boolean handleModalBackPress() {
        if (this.getModalView() != null) {
            final boolean open = this.getModalView().isOpen();
            // open is true here, so the method returns true after starting the close animation.
            if (open) {
                this.closeModal();
                return open;
            }
        }
        return false;
    }

    @Override
    public boolean onHomeSelected() {
        // False by default; subclasses override it to handle the home action themselves.
        return false;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The fragment becomes the host activity's navigation listener and gets a new
        // ReceiverRegistrar with itself as callback. Both are released in onDetach().
        if (this.getActivity() instanceof BaseActivity) {
            ((BaseActivity)this.getActivity()).setNavigationListener(this);
        }
        this.permissionHelper = new ReceiverRegistrar(this.getActivity(), this);
    }

    /**
     * Teardown runs before super.onDetach() while getActivity() still returns the host, covering
     * the navigation listener, the registrar, the registerListener subscriptions, the screen
     * receiver and queued handler posts.
     */
    @Override
    public void onDetach() {
        if (this.getActivity() instanceof BaseActivity) {
            ((BaseActivity)this.getActivity()).setNavigationListener((BaseActivity.NavigationListener)null);
        }
        if (this.permissionHelper != null) {
            this.permissionHelper.unregister(this.getActivity());
            this.permissionHelper = null;
        }
        CraftApplication.requireInstance().unregisterSubscriber(this);
        // screenState is not cleared; the next onAttach replaces it.
        if (this.screenState != null) {
            BroadcastManagerHelper.unregisterReceiver(this.getActivity(), this.screenState);
        }
        // A null token removes every pending callback and message on this handler, including the
        // delayed focus and postWithDelay runnables.
        this.handler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    /**
     * Returns this typed as Fragment, for the IntentLauncher calls that need the fragment.
     */
    public Fragment getSelf() {
        return this;
    }

    /**
     * When detached, getContext() is null, so the application instance is returned instead.
     */
    public Context getAppContext() {
        if (this.getContext() != null) {
            return this.getContext().getApplicationContext();
        }
        return CraftApplication.requireInstance();
    }

    public void closeModal() {
        if (this.getModalView() != null) {
            // The modal is hidden with an animation, and its view is set to GONE only once that
            // animation ends, not at call time.
            this.getModalView().hidePreview(new ModalContainerView.PreviewListener() {
                @Override
                public void onPreviewAnimationEnd(final CustomImageView customImageView) {
                    BaseFragment.this.getModalView().setVisibility(View.GONE);
                }

                @Override
                public void onPreviewHidden() {
                }
            });
        }
    }

    /**
     * When a modal view exists, jsonObject and customImageView must be non-null; without a modal
     * view nothing happens.
     */
    public void openModalView(final JSONObject jsonObject, final ViewUtils.Size size, final CustomImageView customImageView) {
        final ModalContainerView modalView;
        if ((modalView = this.getModalView()) != null) {
            // Read once, before showing, and captured by the animation callback below.
            final boolean optBoolean = jsonObject.optBoolean("isVideo", false);
            this.getModalView().setPictureData(jsonObject, size, customImageView.getDrawable());
            modalView.showWithListeners(customImageView, null, new ModalContainerView.PreviewListener() {
                @Override
                public void onPreviewAnimationEnd(final CustomImageView customImageView) {
                    // This runs when the show animation ends and expects the fragment to still be
                    // attached, since it goes through the activity's window; videos then play on a
                    // loop.
                    InputMethodUtils.hideKeyboard(BaseFragment.this.getActivity().getWindow().getCurrentFocus());
                    if (optBoolean) {
                        customImageView.setVideoLoop(optBoolean);
                        customImageView.play();
                    }
                }

                @Override
                public void onPreviewHidden() {
                }
            }, null, new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Clicking the modal closes it through the same animated path as a back press.
                    BaseFragment.this.closeModal();
                }
            });
        }
    }

    /**
     * Null by default, which turns off modal back handling, closeModal and openModalView.
     */
    public ModalContainerView getModalView() {
        return null;
    }

    /**
     * Null by default, which skips the camera pause and resume logic in onPause and onResume.
     */
    public ModalContainerView getModalContainer() {
        return null;
    }

    /**
     * Null by default, so the delayed focus step in onResume only clears focus.
     */
    public View getFocusableView() {
        return null;
    }

    /**
     * These toolbar helpers delegate to the matching BaseActivity.setupToolbar overloads and do
     * nothing under any other host.
     */
    public void setToolbarTitleWithTypeface(final Toolbar toolbar, final Typeface typeface, final CharSequence charSequence, final boolean b) {
        if (this.getActivity() instanceof BaseActivity) {
            ((BaseActivity)this.getActivity()).setupToolbar(toolbar, typeface, charSequence, b);
        }
    }

    public void setToolbarTitle(final Toolbar toolbar, final CharSequence charSequence, final boolean b) {
        if (this.getActivity() instanceof BaseActivity) {
            ((BaseActivity)this.getActivity()).setupToolbar(toolbar, charSequence, b);
        }
    }

    public void setToolbarTitleRes(final Toolbar toolbar, final int n, final boolean b) {
        if (this.getActivity() instanceof BaseActivity) {
            ((BaseActivity)this.getActivity()).setupToolbar(toolbar, n, b);
        }
    }

    /**
     * Null when detached or when the host is not a BaseActivity.
     */
    public BaseActivity getBaseActivity2() {
        if (BaseActivity.class.isInstance(this.getActivity())) {
            return (BaseActivity)this.getActivity();
        }
        return null;
    }

    /**
     * With a registrar, its enabled state is returned. Before onAttach, or after onDetach(), network
     * connectivity is returned instead.
     */
    public boolean checkPermissions() {
        if (this.permissionHelper != null) {
            return this.permissionHelper.isEnabled();
        }
        return NetworkUtils.hasConnectedNetwork(this.getActivity());
    }

    /**
     * Activity.runOnUiThread runs the task at once on the UI thread and posts it from other
     * threads; exceptions from that call are logged rather than thrown.
     */
    public void runIfActive(final Runnable runnable) {
        try {
            if (this.isAttached()) {
                this.getActivity().runOnUiThread(runnable);
            }
        }
        catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The result comes from ContextUtils.isCraftLocaleSupported on the host, while isLargeScreen
     * uses DeviceUtils.isTablet.
     */
    public boolean isTablet() {
        return ContextUtils.isCraftLocaleSupported(this.getActivity());
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The fragment's view must exist here; the listener removes itself on the first layout
        // pass, so onLayoutComplete fires once per configuration change.
        this.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (BaseFragment.this.getView() != null && BaseFragment.this.getView().getViewTreeObserver() != null) {
                    // Below API 17 the older method name is used to remove the listener.
                    if (Build.VERSION.SDK_INT < 17) {
                        BaseFragment.this.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    else {
                        BaseFragment.this.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    BaseFragment.this.onLayoutComplete();
                }
            }
        });
        // This restyles on every configuration change on tablets, without checking insetsApplied
        // and using isTablet rather than onStart's wider-than-container check.
        if (DeviceUtils.isTablet(this.getContext()) && this.getView() instanceof ViewGroup) {
            ViewUtils.applyInnerContainerStyle(this.getContext(), (ViewGroup)this.getView(), this.shouldApplyInsets());
        }
    }

    /**
     * By default this runs onLayoutUpdated(false), which expands the app bar without animation.
     */
    public void onLayoutComplete() {
        this.onLayoutUpdated(false);
    }

    public void onLayoutUpdated(final boolean b) {
        this.resetAppBar();
    }

    /**
     * Shows the host's loading indicator with no cancel listener, through
     * setOnCancelListener(null).
     */
    public void dismissDialog() {
        this.setOnCancelListener((DialogInterface.OnCancelListener)null);
    }

    /**
     * Shows the BaseActivity loading indicator with the given listener; skipped when detached,
     * when the activity is finishing, or under another host type.
     */
    public void setOnCancelListener(final DialogInterface.OnCancelListener onCancelListener) {
        if (this.getActivity() != null && !this.getActivity().isFinishing() && BaseActivity.class.isInstance(this.getActivity())) {
            ((BaseActivity)this.getActivity()).showLoading(onCancelListener);
        }
    }

    /**
     * Hides the loading indicator under the same host conditions that showing it requires.
     */
    public void dismissBaseDialog() {
        if (this.getActivity() != null && !this.getActivity().isFinishing() && BaseActivity.class.isInstance(this.getActivity())) {
            ((BaseActivity)this.getActivity()).hideLoading();
        }
    }

    /**
     * Unlike runIfActive, this does not check isFinishing and has no exception guard; it does
     * nothing for non-BaseActivity hosts.
     */
    public void runOnActivity(final Runnable runnable) {
        if (this.getActivity() instanceof BaseActivity) {
            ((BaseActivity)this.getActivity()).runOnUiThread(runnable);
        }
    }

    /**
     * Runs at once for a logged-in user; otherwise the host activity asks for a login first and
     * runs it afterwards.
     */
    public void runWithLogin(final Runnable runnable) {
        if (this.getActivity() instanceof BaseActivity) {
            ((BaseActivity)this.getActivity()).runWhenLoggedIn(runnable);
        }
    }

    /**
     * Passed to applyInnerContainerStyle in onStart and onConfigurationChanged; false by default.
     */
    public boolean shouldApplyInsets() {
        return false;
    }

    /**
     * True while the screen is shown as part of the follow onboarding; off by default.
     */
    public boolean isOnboardingPending() {
        return false;
    }

    /**
     * Zero by default; subclasses report the height of their footer.
     */
    public int getFooterHeight() {
        return 0;
    }

    /**
     * Empty hook for subclasses.
     */
    public void onDataReady() {
    }

    public void registerListener(final ConditionalTask conditionalTask) {
        // The subscription is tied to this fragment, and onDetach() removes it through
        // unregisterSubscriber(this).
        CraftApplication.requireInstance().registerSubscriber(this, conditionalTask);
    }

    /**
     * Skipped when detached or when the activity is already finishing, so finish is not called
     * twice.
     */
    public void finishActivity() {
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            this.getActivity().finish();
        }
    }

    public boolean isLargeScreen() {
        return DeviceUtils.isTablet(this.getContext());
    }

    public void setActivityLocked(final boolean b) {
        if (this.getActivity() instanceof BaseActivity) {
            ((BaseActivity)this.getActivity()).setLocked(b);
        }
    }

    /**
     * False when detached or when the host is not a BaseActivity.
     */
    public boolean isActivityTransparent() {
        return this.getActivity() instanceof BaseActivity && ((BaseActivity)this.getActivity()).isTransparent();
    }

    /**
     * This and the following child helpers forward to a CraftItemTabFragment parent: enableSwipe,
     * pauseChild, showLoading and hideLoading; with any other parent they do nothing.
     */
    public void resetChild() {
        if (this.getParentFragment() != null && this.getParentFragment() instanceof CraftItemTabFragment) {
            ((CraftItemTabFragment)this.getParentFragment()).enableSwipe();
        }
    }

    public void pauseChild() {
        if (this.getParentFragment() != null && this.getParentFragment() instanceof CraftItemTabFragment) {
            ((CraftItemTabFragment)this.getParentFragment()).pauseChild();
        }
    }

    /**
     * Posts go to this fragment's handler, and onDetach() drops any that have not run yet.
     */
    public void postDelayed2(final long delayMillis, final Runnable runnable) {
        this.handler.postDelayed(runnable, delayMillis);
    }

    public void showChild() {
        if (this.getParentFragment() != null && this.getParentFragment() instanceof CraftItemTabFragment) {
            ((CraftItemTabFragment)this.getParentFragment()).showLoading();
        }
    }

    public void hideChild() {
        if (this.getParentFragment() != null && this.getParentFragment() instanceof CraftItemTabFragment) {
            ((CraftItemTabFragment)this.getParentFragment()).hideLoading();
        }
    }

    /**
     * A fixed 600 ms delay on the fragment handler, so the post is dropped if the fragment
     * detaches first.
     */
    public void postWithDelay(final Runnable runnable) {
        this.postDelayed2(600L, runnable);
    }

    /**
     * Every download callback checks this before touching the UI.
     */
    public boolean isAttached() {
        return this.getActivity() != null && !this.getActivity().isFinishing();
    }

    public LoadingOverlay getProgressHelper() {
        if (this.getActivity() != null) {
            // The cast expects a BaseActivity host; callers get null only when detached.
            return ((BaseActivity)this.getActivity()).getLoadingOverlay();
        }
        return null;
    }

    public String getSessionKey() {
        if (this.sessionKey == null) {
            // Six random alphanumeric characters, generated on first use and reused afterwards.
            this.sessionKey = AppTextUtils.randomAlphanumeric(6);
        }
        return this.sessionKey;
    }

    /**
     * A null object does nothing. Any other object clears the cancel flag first, so the previous
     * download's cancel does not block this one.
     */
    public void checkExperience(final JSONObject jsonObject) {
        if (jsonObject != null) {
            this.downloadCancelled = false;
            final JSONObject optJSONObject = jsonObject.optJSONObject("experience");
            boolean optBoolean = false;
            if (optJSONObject != null) {
                // For example, {"experience":{"enabled":true}} opens the video actions dialog,
                // while a missing "experience" object or enabled false shares the item directly.
                if (optJSONObject.optBoolean("enabled")) {
                    optBoolean = true;
                }
                else {
                    optBoolean = false;
                }
            }
            if (optBoolean) {
                // Each action maps to a variant string (full to "portrait", small to "oneminute",
                // HD to "hd", small square to "oneminuteinstagram", square to "instagram"), and
                // all of them start with a null state, so each download begins with fresh
                // counters.
                DialogUtils.showVideoActions(this.getContext(), new DialogUtils.VideoActionListener() {
                    @Override
                    public void onDownloadFullVideo() {
                        BaseFragment.this.requestAndDownload(jsonObject, "portrait", null);
                    }

                    @Override
                    public void onDownloadSmallVideo() {
                        BaseFragment.this.requestAndDownload(jsonObject, "oneminute", null);
                    }

                    @Override
                    public void onShare() {
                        ShareUtils.shareCraftItemFile(BaseFragment.this.getActivity(), jsonObject, null);
                    }

                    @Override
                    public void onShareHdVideo() {
                        BaseFragment.this.requestAndDownload(jsonObject, "hd", null);
                    }

                    @Override
                    public void onShareSmallSquare() {
                        BaseFragment.this.requestAndDownload(jsonObject, "oneminuteinstagram", null);
                    }

                    @Override
                    public void onShareSquare() {
                        BaseFragment.this.requestAndDownload(jsonObject, "instagram", null);
                    }
                });
            }
            else {
                // Shares with a null URI, so no file is attached by this path.
                ShareUtils.shareCraftItemFile(this.getActivity(), jsonObject, null);
            }
        }
    }

    /**
     * The download starts only if every requested storage permission is granted; a denial ends the
     * request silently. Retries come back through here, so permission is checked again on each
     * attempt.
     */
    public void requestAndDownload(final JSONObject jsonObject, final String s, final DownloadState downloadState) {
        PermissionUtils.requestStoragePermissions(this.getActivity(), permissionResult -> {
            if (permissionResult.isAllGranted()) {
                BaseFragment.this.downloadImage(jsonObject, s, downloadState);
            }
        });
    }

    public void downloadImage(final JSONObject jsonObject, final String s, final DownloadState downloadState) {
        if (jsonObject == null) {
            return;
        }
        // For example, variant "hd" and id 42 give the cache key "hd_42"; a missing id reads as 0.
        final String string = s + "_" + jsonObject.optLong("id");
        Uri uri = this.uriCache.get(string);
        File cacheVideoExperience;
        if (uri == null) {
            // The language comes from the item's "languageTag" when present, otherwise from the
            // default locale.
            cacheVideoExperience = FileUtils.getExperienceVideoFile(jsonObject, jsonObject.optString("languageTag", LocaleInfo.getDefault().getLanguageTag()), s);
            if (FileUtils.fileExists(cacheVideoExperience)) {
                // A file already on disk is shared at once but is not added to uriCache.
                uri = FileUtils.getShareableUri(this.getActivity(), cacheVideoExperience);
            }
        }
        else {
            // On a cache hit the file is not needed, because the item is shared directly below.
            cacheVideoExperience = null;
        }
        final File file = cacheVideoExperience;
        if (uri != null) {
            ShareUtils.shareCraftItemFile(this.getActivity(), jsonObject, uri);
        }
        else {
            final DownloadState downloadState2;
            // Reusing the caller's state keeps retryCount across attempts; progress restarts at 0
            // each time.
            if (downloadState != null) {
                downloadState2 = downloadState;
            }
            else {
                downloadState2 = new DownloadState();
            }
            if (downloadState2 != null) {
                downloadState2.progress = 0;
            }
            // Progress reported by the request is saved in the state and pushed to the overlay on
            // the UI thread while the fragment is attached.
            final ApiCall submitAsync = Api.getWithHandler(AppTextUtils.buildLocalizedExperienceUrl(jsonObject, s), false, new ProgressListener() {
                @Override
                public void onProgress(final int progress) {
                    if (downloadState2 != null) {
                        downloadState2.progress = progress;
                    }
                    BaseFragment.this.runIfActive(new Runnable() {
                        @Override
                        public void run() {
                            if (BaseFragment.this.isAttached()) {
                                BaseFragment.this.getProgressHelper().setProgress(progress);
                            }
                        }
                    });
                }

                @Override
                public void onProgressBytes(final long n, final long n2) {
                }
            }, new Object[0]);
            submitAsync.submitAsync(new HttpCallback() {
                @Override
                public void onComplete(ApiResponse apiResponse) {
                    // Counting from a fresh state, onComplete allows two retries: 0 becomes 1 and
                    // retries, 1 becomes 2 and retries, and at 2 the response error is shown
                    // instead.
                    if (downloadState2.retryCount == 2) {
                        BaseFragment.this.runIfActive(() -> showErrorMessage(apiResponse));
                    } else {
                        ++downloadState2.retryCount;
                        BaseFragment.this.runIfActive(() -> resumeDownload(jsonObject, s, downloadState2));
                    }
                }

                private void showErrorMessage(ApiResponse apiResponse) {
                    if (BaseFragment.this.isAttached()) {
                        ToastUtils.showErrorToast(BaseFragment.this.getActivity(), apiResponse.getError());
                    }
                }

                private void resumeDownload(JSONObject jsonObject1, String s1, DownloadState downloadState1) {
                    if (BaseFragment.this.isAttached()) {
                        BaseFragment.this.requestAndDownload(jsonObject1, s1, downloadState1);
                    }
                }

                @Override
                public void onRequest(ApiRequest apiRequest) {
                    BaseFragment.this.runIfActive(() -> dismissProgress());
                }

                private void dismissProgress() {
                    if (BaseFragment.this.isAttached()) {
                        BaseFragment.this.getProgressHelper().dismiss();
                    }
                }

                @Override
                public void onResponse(ApiResponse apiResponse) {
                    // Nothing happens if the fragment has detached or the user has cancelled
                    // through the overlay.
                    final boolean attached = BaseFragment.this.isAttached();
                    if (attached) {
                        try {
                            if (!BaseFragment.this.downloadCancelled) {
                                BaseFragment.this.runIfActive(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shows a toast such as "Progress: 100" on the UI thread.
                                        updateProgress(downloadState2);
                                    }
                                });
                                final InputStream stream = apiResponse.getStream();
                                // The file comes from the earlier disk lookup; this branch runs
                                // only after a cache miss, so that lookup ran.
                                FileUtils.writeStream(file, stream);
                                final Uri shareUri = FileUtils.getShareableUri(BaseFragment.this.getActivity(), file);
                                // Only a download whose last reported progress was exactly 100 is
                                // cached and shared; anything less retries or fails using the same
                                // counter as onComplete.
                                if (downloadState2.progress == 100) {
                                    BaseFragment.this.uriCache.put(string, shareUri);
                                    BaseFragment.this.runIfActive(new Runnable() {
                                        @Override
                                        public void run() {
                                            shareDownloaded(jsonObject, shareUri);
                                        }
                                    });
                                }
                                else if (downloadState2.retryCount == 2) {
                                    BaseFragment.this.runIfActive(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDownloadError();
                                        }
                                    });
                                }
                                else {
                                    ++downloadState2.retryCount;
                                    BaseFragment.this.runIfActive(new Runnable() {
                                        @Override
                                        public void run() {
                                            retryDownload(jsonObject, s, downloadState2);
                                        }
                                    });
                                }
                            }
                        }
                        catch (Exception ex) {
                            // A write or URI failure is logged and reported with the generic error
                            // toast.
                            ErrorLogger.log(ex);
                            BaseFragment.this.runIfActive(() -> showDownloadError());
                        }
                    }
                }

                private void updateProgress(final DownloadState state) {
                    if (BaseFragment.this.isAttached()) {
                        ToastUtils.showToast(BaseFragment.this.getContext(), "Progress: " + state.progress);
                    }
                }

                void shareDownloaded(final JSONObject jsonObject, final Uri uri) {
                    if (BaseFragment.this.isAttached()) {
                        ShareUtils.shareCraftItemFile(BaseFragment.this.getActivity(), jsonObject, uri);
                    }
                }

                void showDownloadError() {
                    if (BaseFragment.this.isAttached()) {
                        ToastUtils.showToastRes(BaseFragment.this.getContext(), R.string.error_message_favorite);
                    }
                }

                 void retryDownload(JSONObject jsonObject1, String s1, DownloadState downloadState1) {
                    if (BaseFragment.this.isAttached()) {
                        BaseFragment.this.requestAndDownload(jsonObject1, s1, downloadState1);
                    }
                }
            });
            // The overlay shows after the call has been submitted; cancelling it sets
            // downloadCancelled and cancels the call, so a late onResponse writes nothing.
            this.getProgressHelper().show(dialogInterface -> {
                BaseFragment.this.downloadCancelled = true;
                submitAsync.cancel();
            });
        }
    }

    /**
     * Only under a HomeActivity. Each call adds the bar height again, so calling it twice on one
     * view pads it twice. For example, a bottom padding of 16 px with a 56 px bar becomes 72 px.
     */
    public void applyBottomBarPadding(final View view) {
        if (this.getActivity() != null && this.getActivity() instanceof HomeActivity) {
            if (view == null) {
                return;
            }
            if (view instanceof FloatingActionButton) {
                // Layout params that are not MarginLayoutParams throw a ClassCastException, which
                // is logged and skipped.
                try {
                    if (view.getLayoutParams() != null) {
                        ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).bottomMargin += this.getBottomBarHeight();
                    }
                }
                catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
            else {
                // Turning off clipToPadding lets list content scroll into the added bottom padding
                // instead of being cut off above the bar.
                if (view instanceof RecyclerView) {
                    ((RecyclerView)view).setClipToPadding(false);
                }
                else if (view instanceof SwipeRefreshLayout) {
                    ((SwipeRefreshLayout)view).setClipToPadding(false);
                }
                ViewCompat.setPaddingRelative(view, ViewCompat.getPaddingStart(view), view.getPaddingTop(), ViewCompat.getPaddingEnd(view),
                        view.getPaddingBottom() + this.getBottomBarHeight());
            }
        }
    }

    public boolean isTabFragment() {
        if (this.isTabFlag == null) {
            // Computed on first call only; if it is called before the fragment is nested under a
            // CommunityFragment, it stays false.
            this.isTabFlag = this.getParentFragment() != null && this.getParentFragment() instanceof CommunityFragment;
        }
        return this.isTabFlag;
    }

    public void openObjectInSection(JSONObject userObj, String section) {
        NavigationFragment fragment = this.getContentFragment();
        // Craft items are opened by vertical first; other objects are dispatched by their "type"
        // when a navigation host exists, and by intent otherwise.
        boolean isCraftItem = CraftItemUtils2.isCraftItem(userObj);
        if (isCraftItem) {
            this.openVertical(userObj);
        } else if (userObj != null) {
            if (fragment != null) {
                String objType = userObj.optString("type");
                if ("collection_folder".equals(objType)) {
                    // For example, a folder with id 12 gets the tag "collectionFolder12".
                    String tag = "collectionFolder" + userObj.opt("id");
                    fragment.replaceFragment(CollectionItemsFragment.newInstance(userObj), tag);
                } else if ("user".equals(objType)) {
                    // isCraftItem is false in this branch, so the profile opens with showHeader
                    // false and id -1.
                    this.openUser(userObj, section, -1, isCraftItem);
                } else {
                    // Types other than collection_folder, user and search_query are ignored when a
                    // navigation host exists.
                    boolean isSearch = "search_query".equals(objType);
                    if (isSearch) {
                        String query = userObj.optString("query");
                        // For example, query "oak" gives the tag "searchResultsoak", and the
                        // results fragment receives true for the search flag.
                        String tag = "searchResults" + query;
                        fragment.replaceFragment(SearchResultsFragment.newInstance(query, isSearch), tag);
                    }
                }
            } else {
                IntentLauncher.openByType(this, userObj);
            }
        }
    }

    public void openObject(JSONObject userObj) {
        openObjectInSection(userObj, null);
    }


    /**
     * With a navigation host, userObj must be non-null, and the profile is pushed with a tag such
     * as "user7"; without one, an intent opens the object instead.
     */
    public void openUser(final JSONObject userObj, final String section, final int id, final boolean showHeader) {
        NavigationFragment activity = getContentFragment();
        if (activity != null) {
            activity.replaceFragment(ProfileFragment.newInstance(userObj, section, id, showHeader), "user" + userObj.opt("id"));
        } else {
            IntentLauncher.openByType(this, userObj);
        }
    }


    public void openVertical(final JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // Only "woodwork" on Lollipop or later can open inside the navigation stack; every other
        // vertical goes through IntentLauncher.openVerticalObject.
        final String optString = jsonObject.optString("vertical");
        boolean originIsProfile;
        if (this.getParentFragment() != null) {
            originIsProfile = ProfileFragment.class.isInstance(this.getParentFragment());
        }
        else {
            originIsProfile = false;
        }
        if (optString != null) {
            final boolean equals = "woodwork".equals(optString);
            if (equals && AndroidVersions.lollipopOrLater) {
                final NavigationFragment contentFragment = this.getContentFragment();
                if (contentFragment != null) {
                    // When the item has a positive id and the parent is a ProfileFragment,
                    // "_forceRefresh" is set to true on the caller's own JSON object before the
                    // item screen is built from it.
                    if (jsonObject.optLong("id", -1L) > 0L && originIsProfile) {
                        try {
                            jsonObject.put("_forceRefresh", equals);
                        }
                        catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                    this.replaceWithCraftItem(contentFragment, jsonObject);
                }
                else {
                    IntentLauncher.openVerticalObject(this.getSelf(), jsonObject);
                }
            }
            else {
                IntentLauncher.openVerticalObject(this.getSelf(), jsonObject);
            }
        }
    }

    private void replaceWithCraftItem(final NavigationFragment navigationFragment, final JSONObject jsonObject) {
        // The tag is "item" plus the id, for example "item42".
        navigationFragment.replaceFragment(CraftItemFragment.newInstanceFromJson(jsonObject), "item" + jsonObject.opt("id"));
    }

    /**
     * Mutable per-download state shared across retries: the progress callback writes progress (0
     * to 100), and both response paths read and increment retryCount, showing an error once it
     * reaches 2.
     */
    static class DownloadState
    {
        public int progress;
        public int retryCount;

        DownloadState() {
            this.progress = 0;
            this.retryCount = 0;
        }
    }
}
