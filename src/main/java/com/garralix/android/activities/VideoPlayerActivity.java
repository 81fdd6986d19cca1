/*
 * Full-screen player for one craft item's rendered video. It takes the item from the intent or
 * saved state, then either adopts a player handed over through the static sharedImageView or loads
 * the item's video URL itself. It drives play/pause, seeking, mute, skipping through
 * HomeAdapter.cachedItems, and top and bottom bars that follow the system UI visibility. When
 * playback ends it shows a share overlay whose actions download a rendered format to a file and
 * share it. It also fetches the item's audio tracks and themes, prefetches track files on a small
 * pool, and previews them in a song picker. A chosen track or theme is saved by queueing a
 * SaveCraftJob, deferred through the item-update broadcast while the item is syncing.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.language.LanguageDialogs;
import com.garralix.android.exception.CraftItemNullException;
import com.garralix.android.fragments.VideoEditorFragment;
import com.garralix.android.http.AssetProgressListener;
import com.garralix.android.http.ProgressListener;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.jobqueue.SaveCraftJob;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.CraftItemUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ExperienceUtils;
import com.garralix.android.util.FollowManager;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ShareUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.util.media.BaseVideoPlayer;
import com.garralix.android.util.media.MediaCallback;
import com.garralix.android.views.AudioTrack;
import com.garralix.android.views.HomeAdapter;
import com.garralix.android.views.actions.CollectionPicker;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popup.ItemPickerPopup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Implements CollectionPicker.CollectionPickerListener so bookmark picker results refresh the
 * bookmark icon. Implements ItemPickerPopup.ItemCallback so this activity renders, and handles
 * clicks on, the song rows of songPicker.
 */
public class VideoPlayerActivity extends BaseActivity implements CollectionPicker.CollectionPickerListener, ItemPickerPopup.ItemCallback<JSONObject> {
    /**
     * Set by the launching screen before start() when its player should carry over. onCreate
     * adopts that player, then sets this field back to null, so a later launch without a
     * handed-over view builds its own player.
     */
    public static CustomImageView sharedImageView;
    /**
     * Shared by all instances and only ever 1.0 or 0.0 here. onCreate restores it from the mute
     * preference, the sound button flips it, and isMuted/updateVolumeIcon compare against these
     * exact values.
     */
    static float volume = 1.0f;
    static String PREF_VIDEO_PLAYER_MUTE = "video_player_mute";
    /**
     * Separate from the video player and used only for song previews. prepareAudio creates a new
     * one per preview, and releaseMediaPlayer stops, releases and nulls it.
     */
    MediaPlayer audioPreviewPlayer;
    JSONObject craftItem;
    Toolbar toolbar;
    RelativeLayout mainLayout;
    View touchFeedbackView;
    CustomImageView playerView;
    View blackMask;
    View loadingContainer;
    View toolbarContainer;
    String mediaUrl;
    LoadingOverlay loadingOverlay;
    JSONObject experience;
    View shareButton;
    /**
     * The song row whose preview is active, with its adapter position and JSON. They are used to
     * clear the old row's "playing" flag and refresh it when another row starts, and onItemClick
     * resets all three.
     */
    ItemPickerPopup.PickerViewHolder playingHolder;
    int playingPosition;
    JSONObject playingTrack;
    /**
     * Set by playTrack while the item is syncing. itemUpdateReceiver runs it once when the update
     * broadcast for this item arrives, and saveExperienceSelection clears it.
     */
    Runnable pendingSave;
    /**
     * Filled from the automations response. themeLabels is built from it lazily, only the first
     * time the theme dialog opens.
     */
    List<JSONObject> themes;
    String[] themeLabels;
    /**
     * Set when the download overlay is cancelled. The response handler checks it, so a late
     * response is not written to disk or shared.
     */
    boolean downloadCanceled;
    /**
     * While true, onPause skips recording state and onResume calls restartPlayback instead of
     * resuming. The render callback's onReady clears it.
     */
    boolean pendingRestart;
    private View userArea;
    private View shareContainer;
    private View shareInnerContainer;
    private String iconPlay;
    private String iconPause;
    private String iconReplay;
    /**
     * Position of craftItem in HomeAdapter.cachedItems, or -1 when the item is not in that list.
     * In that case skip-next is hidden and skip-previous restarts the current video instead of
     * navigating.
     */
    private int itemIndex;
    private View skipNextButton;
    private TextView loadingProgressText;
    /**
     * True while the user drags the seek bar, so progress callbacks stop moving the thumb under
     * their finger.
     */
    private boolean seeking;
    private boolean centerControlsVisible;
    private IconTextView toolbarBookmarkButton;
    private View toolbarShareButton;
    private View toolbarViewButton;
    private AnimatorSet loadingAnimator;
    View bookmarkButton;
    AppCompatImageView bookmarkIcon;
    CustomImageView authorAvatar;
    TextView authorName;
    Button followButton;
    CollectionPicker collectionPicker;
    TextView positionText;
    TextView durationText;
    AppCompatSeekBar seekBar;
    View playbackToolbar;
    int orientation;
    int navigationBarPosition;
    IconTextView playPauseButton;
    View skipPreviousButton;
    View centerControls;
    IconTextView soundButton;
    String languageTag;
    ItemPickerPopup<JSONObject> songPicker;
    private MenuItem languageMenuItem;
    private boolean fromCraftItemActivity;
    /**
     * Read from the item's "isPlayingCover" key, defaulting to true. restartPlayback uses it to
     * choose between starting playback at once and showing the video paused with center controls.
     * It is then forced to true, so later restarts always autoplay.
     */
    private boolean playingCover;
    private ArrayList<JSONObject> audioTracks;
    private AudioTrack selectedTrack;
    private ViewGroup musicPickerContainer;
    private String themeId;
    private String audioTrackId;
    /**
     * Listens for item-update broadcasts and ignores those for other item ids. For this item it
     * either runs a deferred selection save and stops there, or reloads the item from CacheManager
     * and rebuilds playback from scratch.
     */
    BroadcastManagerHelper.ActionReceiver itemUpdateReceiver = new BroadcastManagerHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE") {
        @Override
        public void onItemUpdate(Intent intent, long itemId, long secondaryId, long reactionTypeId, long userId) {
            super.onItemUpdate(intent, itemId, secondaryId, reactionTypeId, userId);
            if (itemId == VideoPlayerActivity.this.craftItem.optLong("id")) {
                // A waiting save takes priority. The broadcast that signals the end of syncing is
                // spent running it, without reloading the item or restarting playback.
                if (VideoPlayerActivity.this.pendingSave != null) {
                    VideoPlayerActivity.this.pendingSave.run();
                    VideoPlayerActivity.this.pendingSave = null;
                    return;
                }
                // The refreshed item is read from CacheManager under the item id as a string.
                VideoPlayerActivity.this.craftItem = (JSONObject) CacheManager.getInstance().get(String.valueOf(itemId));
                if (VideoPlayerActivity.this.playerView != null) {
                    if (VideoPlayerActivity.this.shareOverlayVisible) {
                        VideoPlayerActivity.this.hideShareOverlay();
                    }
                    // Cleared so resetPlayback loads the new URL instead of treating the player as
                    // an already-attached shared one.
                    VideoPlayerActivity.this.reusingPlayer = false;
                    VideoPlayerActivity.this.bindItem(VideoPlayerActivity.this.craftItem);
                    // The old render callback is removed before stopping. resetPlayback then
                    // installs a new one with a fresh retry count.
                    VideoPlayerActivity.this.playerView.getPlayer().setRenderCallback((MediaCallback) null);
                    VideoPlayerActivity.this.playerView.stopPlayback();
                    VideoPlayerActivity.this.resetPlayback();
                    VideoPlayerActivity.this.restartPlayback();
                }
            }
        }
    };
    /**
     * Main-thread handler for the delayed auto-hide. Many paths call
     * removeCallbacksAndMessages(null) on it, which cancels any pending hide.
     */
    Handler handler = new Handler();
    /**
     * Enters immersive mode. scheduleControlsHide posts it after AppConstants.CONTROLS_HIDE_DELAY,
     * and resetPlayback posts it after 3000 ms.
     */
    Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            VideoPlayerActivity.this.setImmersiveMode(true);
        }
    };
    /**
     * True while the black mask is faded in. showBlackMask acts only when this is true and fades
     * the mask out, and hideBlackMask fades it back in.
     */
    boolean blackMaskShown = true;
    boolean topBarVisible = true;
    boolean bottomBarVisible = true;
    /**
     * True while the loading container is up. showLoading acts only when this is true, fading
     * loading out and the center controls in, and hideLoadingAnimated does the reverse. The system
     * UI listener shows or hides controls only when this is false.
     */
    boolean loadingShown = true;
    boolean systemUiHidden = true;
    boolean wasPlaying = false;
    /**
     * True while playing through a player borrowed from the launching screen. onPause and
     * onDestroy then avoid pausing or releasing it, and navigateItem converts it into an owned
     * player.
     */
    boolean usingSharedPlayer = false;
    boolean shareOverlayVisible = false;
    /**
     * Resolved lazily by setBookmarkState, where 0 means not yet resolved.
     */
    int bookmarkOnColor = 0;
    int bookmarkOffColor = 0;
    private int spacingInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
    private int controlsBottomPadding = ResourceUtils.getDimensionPixelSize(R.dimen.player_controls_container_bottom_padding);
    private int toolbarPaddingTop = ResourceUtils.getDimensionPixelSize(R.dimen.player_controls_toolbar_padding_top);
    /**
     * Recomputed in onConfigurationChanged from the navigation bar side, then applied by
     * applyPadding.
     */
    int toolbarPaddingLeft = 0;
    int toolbarPaddingRight = 0;
    int controlsPaddingLeft = 0;
    int controlsPaddingRight = 0;
    /**
     * Playback position in milliseconds to restore, taken from the item's "currentVideoPosition".
     * -1 means none, and onPrepared consumes it once.
     */
    private long resumePosition = -1;
    /**
     * True only when onCreate adopted a shared player. restartPlayback clears it at its end, so
     * only the first reset treats the player as already loaded.
     */
    boolean reusingPlayer = false;
    /**
     * Filled by loadAudioTracks with one AudioTrack per track id. onBindItem and onItemClick look
     * tracks up here.
     */
    private HashMap<String, AudioTrack> tracksById = new HashMap<>();
    /**
     * At most three track files download at once. onDestroy calls shutdownNow, which interrupts
     * running downloads.
     */
    ExecutorService downloadExecutor = Executors.newFixedThreadPool(3);
    /**
     * Offline id to save under. 0 means none, in which case saveExperienceSelection uses the
     * current time, and navigateItem resets it to 0 for the new item.
     */
    long offlineId = 0L;
    /**
     * Only cleared, on reset, restart and destroy, so nothing queued on it outlives a playback
     * change.
     */
    private Handler playbackHandler = new Handler();

    /**
     * Stores the item as JSON text plus its id. Any exception is logged rather than thrown, so
     * super.onSaveInstanceState is always reached.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            if (this.craftItem != null) {
                Long id = Long.valueOf(this.craftItem.optLong("id"));
                outState.putString("craftItem", this.craftItem.toString());
                outState.putLong("craftItemId", id.longValue());
            }
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Same as the four-argument form with offlineId 0, meaning no offline copy.
     */
    public static void start(Context context, JSONObject craftItem, ActivityOptionsCompat options) {
        start(context, craftItem, options, 0);
    }

    /**
     * The item travels through CraftDataStore and the offline id as an extra. onCreate reads both
     * back with the same key.
     */
    public static void start(Context context, JSONObject craftItem, ActivityOptionsCompat options, long offlineId) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.addFlags(65536);
        CraftDataStore.putItemInIntent(intent, craftItem);
        intent.putExtra("offlineId", offlineId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long j;
        // Both colours are set before super.onCreate and setContentView: a fully transparent
        // status bar and a translucent black navigation bar.
        ViewUtils.setStatusBarColor2(this, Color.parseColor("#00000000"));
        ViewUtils.setNavigationBarColor2(this, Color.parseColor("#CC000000"));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // The starting orientation and display rotation are recorded, and onConfigurationChanged
        // later replaces the orientation.
        this.orientation = getResources().getConfiguration().orientation;
        this.navigationBarPosition = getDisplayRotation();
        this.loadingOverlay = new LoadingOverlay(this);
        getWindow().addFlags(128);
        this.skipNextButton = findViewById(R.id.btn_skip_next);
        // Comes from the intent, or from the saved bundle after recreation. With neither, the
        // screen shows a toast and closes before any view is wired.
        this.craftItem = CraftDataStore.getItemFromIntent(getIntent(), savedInstanceState);
        if (this.craftItem == null) {
            ToastUtils.showToastRes(this, R.string.item_not_found);
            finish();
            return;
        }
        this.offlineId = getIntent().getLongExtra("offlineId", 0);
        // An outdated item is swapped for its updated form, which may be null, hence the second
        // null check below.
        if (ExperienceUtils.isOutdated(this.craftItem)) {
            this.craftItem = ExperienceUtils.getUpdated(this.craftItem);
        }
        if (this.craftItem == null) {
            ToastUtils.showToastRes(getApplicationContext(), R.string.item_not_found);
            // Picks an id only for the error report, from the intent first and then the saved
            // bundle, or -1 when neither is available.
            if (getIntent() != null) {
                j = getIntent().getLongExtra("craftItemId", -1);
            } else if (savedInstanceState != null) {
                j = (long) savedInstanceState.getInt("craftItemId", -1);
            } else {
                j = -1;
            }
            ErrorLogger.log(new CraftItemNullException("id " + j + " craft item object is null"));
            finish();
            return;
        }
        // These keys are the ones onPause writes into the item when it came from the detail
        // screen.
        this.fromCraftItemActivity = this.craftItem.optBoolean("fromCraftItemActivity", false);
        this.resumePosition = this.craftItem.optLong("currentVideoPosition", -1);
        this.playingCover = this.craftItem.optBoolean("isPlayingCover", true);
        // Once read, the position is reset to -1 and "fromCraftItemActivity" is removed, since
        // org.json's put with null removes the key. Opening again with this same object therefore
        // does not resume the old position.
        if (this.resumePosition != -1) {
            try {
                this.craftItem.put("currentVideoPosition", -1);
                this.craftItem.put("fromCraftItemActivity", null);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        this.languageTag = this.craftItem.optString("languageTag");
        this.experience = this.craftItem.optJSONObject("experience");
        // indexOf matches by reference here, because JSONObject does not override equals. Only the
        // very object taken from the cached list is found; an equal copy gives -1.
        this.itemIndex = HomeAdapter.cachedItems.indexOf(this.craftItem);
        if (this.itemIndex == -1) {
            this.skipNextButton.setVisibility(View.GONE);
        }
        // Every playback URL is built from "experience", so without it the screen cannot play and
        // closes.
        if (this.experience == null) {
            ToastUtils.showToastRes(this, R.string.error_message_favorite);
            finish();
            return;
        }
        this.toolbarShareButton = findViewById(R.id.toolbar_playback_btn_share);
        this.toolbarShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerActivity.this.showShareOptions();
            }
        });
        this.toolbarBookmarkButton = (IconTextView) findViewById(R.id.toolbar_playback_btn_bookmark);
        // The toolbar bookmark button opens the collection picker through openFullscreen, like the
        // in-overlay bookmark button.
        this.toolbarBookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPlayerActivity.this.openFullscreen();
            }
        });
        this.toolbarViewButton = findViewById(R.id.toolbar_playback_btn_view);
        this.toolbarViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.openVerticalObject(VideoPlayerActivity.this.getSelf(), VideoPlayerActivity.this.craftItem);
            }
        });
        this.soundButton = (IconTextView) findViewById(R.id.toolbar_playback_btn_sound);
        // Flips volume between exactly 1 and 0 and persists the choice as the mute preference. The
        // new volume is applied at once and the icon updated.
        this.soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (VideoPlayerActivity.volume == 1.0f) {
                    VideoPlayerActivity.volume = 0.0f;
                    SessionManager.getInstance().setBooleanPref(true, VideoPlayerActivity.PREF_VIDEO_PLAYER_MUTE);
                } else {
                    VideoPlayerActivity.volume = 1.0f;
                    SessionManager.getInstance().setBooleanPref(false, VideoPlayerActivity.PREF_VIDEO_PLAYER_MUTE);
                }
                VideoPlayerActivity.this.playerView.setVolume(VideoPlayerActivity.volume);
                VideoPlayerActivity.this.updateVolumeIcon();
            }
        });
        this.centerControls = findViewById(R.id.center_controls_container);
        this.playPauseButton = (IconTextView) findViewById(R.id.btn_play_pause);
        this.skipPreviousButton = findViewById(R.id.btn_skip_previous);
        // These glyphs are shown as text on IconTextView. The play/pause button switches between
        // them to reflect state.
        this.iconPlay = LocalizedStrings.getString(R.string.icon_play, new Object[0]);
        this.iconPause = LocalizedStrings.getString(R.string.icon_pause, new Object[0]);
        this.iconReplay = LocalizedStrings.getString(R.string.icon_replay, new Object[0]);
        findViewById(R.id.btn_play_pause_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerActivity.this.togglePlayPause(true);
            }
        });
        this.skipNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerActivity.this.navigateItem(false);
            }
        });
        // When the item is not in the cached list there is nothing to go back to. The share
        // overlay is closed and the video is rewound to 0 and played.
        this.skipPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (VideoPlayerActivity.this.itemIndex == -1) {
                    if (VideoPlayerActivity.this.shareOverlayVisible) {
                        VideoPlayerActivity.this.hideShareOverlay();
                    }
                    VideoPlayerActivity.this.setImmersiveMode(true);
                    VideoPlayerActivity.this.seekBar.setProgress(0);
                    VideoPlayerActivity.this.positionText.setText("00:00");
                    VideoPlayerActivity.this.playerView.seekTo(0);
                    VideoPlayerActivity.this.resumeAudio();
                    return;
                }
                VideoPlayerActivity.this.navigateItem(true);
            }
        });
        this.playbackToolbar = findViewById(R.id.toolbar_playback);
        boolean bottomNavEnabled = ScreenUtils.hasOnScreenNavigationBar(this);
        // Without an on-screen navigation bar, the playback toolbar's bottom padding is removed.
        if (!bottomNavEnabled) {
            this.playbackToolbar.setPadding(this.playbackToolbar.getPaddingLeft(), this.playbackToolbar.getPaddingTop(), this.playbackToolbar.getPaddingRight(), 0);
        }
        this.seekBar = (AppCompatSeekBar) findViewById(R.id.toolbar_playback_seek_bar);
        // Only the end of a drag seeks. onStopTrackingTouch passes the bar's progress value to
        // seekToFrame, and onProgress below keeps the bar as a 0–100 percentage.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                VideoPlayerActivity.this.seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                VideoPlayerActivity.this.seeking = false;
                VideoPlayerActivity.this.playerView.seekToFrame(seekBar.getProgress());
            }
        });
        this.positionText = (TextView) findViewById(R.id.toolbar_playback_text_view_position);
        this.durationText = (TextView) findViewById(R.id.toolbar_playback_text_view_duration);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbarContainer = findViewById(R.id.toolbar_container);
        this.mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        this.touchFeedbackView = findViewById(R.id.main_image_view_container_touch_feedback);
        this.blackMask = findViewById(R.id.black_mask);
        // The static volume is restored from the preference before configureVideoView applies it
        // to the player.
        volume = SessionManager.getInstance().getBooleanPref(PREF_VIDEO_PLAYER_MUTE) ? 0.0f : 1.0f;
        this.playerView = (CustomImageView) findViewById(R.id.image_view);
        // Adopts the launching screen's player. Release-on-detach is turned off on both views, so
        // neither frees the player when its window goes. The player is attached to this screen's
        // video surface only once onSurfaceReady reports it.
        if (sharedImageView != null) {
            ErrorLogger.log("VideoPlayerActivity Debug - " + sharedImageView);
            if (sharedImageView != null) {
                ErrorLogger.log("VideoPlayerActivity Debug - " + sharedImageView.getPlayer());
                ErrorLogger.log("VideoPlayerActivity Debug - " + sharedImageView.getPlayer().isReady());
                ErrorLogger.log("VideoPlayerActivity Debug - " + sharedImageView.getPlayer().getState());
            }
            this.usingSharedPlayer = true;
            final BaseVideoPlayer sharedPlayer = sharedImageView.getPlayer();
            sharedImageView.setShouldReleaseOnDetachedFromWindow(false);
            SessionManager.getInstance().getBooleanPref("video_player_mute");
            this.playerView.setCustomPlayer(sharedPlayer);
            this.playerView.applyVideoLoop(false, false);
            this.playerView.setPlaying(sharedPlayer.isPlaying());
            this.playerView.attachDelegateListener();
            View videoView = this.playerView.getVideoView();
            // When the video view is a container, its first child is the view handed to
            // attachView.
            if (videoView instanceof ViewGroup) {
                videoView = ((ViewGroup) videoView).getChildAt(0);
            }
            final View sharedView = videoView;
            ViewUtils.addSurfaceCallback(videoView, new ViewUtils.SurfaceCallback() {
                @Override
                public void onSurfaceReady() {
                    sharedPlayer.attachView(sharedView);
                }

                @Override
                public void onSurfaceResized() {
                }
            });
            this.playerView.setShouldReleaseOnDetachedFromWindow(false);
            this.reusingPlayer = true;
        }
        sharedImageView = null;
        this.playerView.setBackgroundResource(R.color.video_background);
        this.playerView.setPlayIconVisible(false);
        this.playerView.getImageView().setBackgroundResource(R.color.video_background);
        configureVideoView();
        this.playerView.setShowToggleSoundButton(false);
        this.loadingContainer = findViewById(R.id.loading_container);
        this.loadingProgressText = (TextView) findViewById(R.id.loading_container_progress_text_view);
        // The loading container stays up unless an adopted player is already ready. In that case
        // loadingShown is set false so later show/hide calls start from the right state.
        if (!this.reusingPlayer || !this.playerView.getPlayer().isReady()) {
            this.loadingContainer.setVisibility(View.VISIBLE);
        } else {
            this.loadingShown = false;
            this.loadingContainer.setVisibility(View.GONE);
        }
        updateVolumeIcon();
        ViewCompat.setElevation(this.toolbar, 0.0f);
        Toolbar toolbar = this.toolbar;
        JSONObject item = this.craftItem;
        setupToolbar(toolbar, item != null ? item.optString("title") : "", true);
        this.playerView.setReusableViewResizeMode(1);
        // Taps on the video toggle fullscreen, except while the share overlay is up.
        this.touchFeedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!VideoPlayerActivity.this.shareOverlayVisible) {
                    VideoPlayerActivity.this.toggleFullscreen();
                }
            }
        });
        // Keeps the app bars in step with the system bars. When the fullscreen flag is clear, the
        // top bar returns, bringing the bottom bar. When it is set, both bars leave and another
        // auto-hide is scheduled. Center controls follow only while loadingShown is false.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            VideoPlayerActivity.this.showTopBar();
                            VideoPlayerActivity.this.systemUiHidden = false;
                            if (!VideoPlayerActivity.this.loadingShown) {
                                VideoPlayerActivity.this.showPlaybackControls();
                            }
                        } else {
                            VideoPlayerActivity.this.hideTopBar();
                            VideoPlayerActivity.this.systemUiHidden = true;
                            if (!VideoPlayerActivity.this.loadingShown) {
                                VideoPlayerActivity.this.hidePlaybackControls();
                            }
                            VideoPlayerActivity.this.scheduleControlsHide();
                        }
                    }
                });
        this.shareButton = findViewById(R.id.btn_share);
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerActivity.this.showShareOptions();
            }
        });
        this.bookmarkButton = findViewById(R.id.btn_bookmark);
        this.bookmarkIcon = (AppCompatImageView) findViewById(R.id.icon_bookmark);
        this.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerActivity.this.openFullscreen();
            }
        });
        this.shareContainer = findViewById(R.id.share_container);
        this.shareInnerContainer = findViewById(R.id.share_inner_container);
        this.shareContainer.setVisibility(View.GONE);
        this.shareContainer.setAlpha(0.0f);
        this.userArea = findViewById(R.id.user_area);
        this.authorAvatar = (CustomImageView) findViewById(R.id.share_user_avatar);
        this.authorName = (TextView) findViewById(R.id.share_user_name);
        this.followButton = (Button) findViewById(R.id.share_user_follow_btn);
        // The follow button is bound only for someone else's item whose author is not yet
        // followed. For the viewer's own item, or a followed author, it is hidden. With no author
        // the whole user area is hidden.
        JSONObject author = this.craftItem.optJSONObject("author");
        if (author != null) {
            AvatarUtils.loadAvatar(this.authorAvatar, author);
            String authorByline = LocalizedStrings.getString(R.string.by_user, new Object[]{author.optString("name")});
            if (authorByline != null) {
                this.authorName.setText(AppTextUtils.fromHtml(authorByline));
            } else {
                this.authorName.setText("");
            }
            long authorId = author.optLong("id");
            if (SessionManager.getInstance().getUserId() != authorId) {
                boolean following = FollowManager.isUserFollowed(Long.valueOf(authorId));
                if (!following) {
                    FollowManager.bindFollowButton(this, this.followButton, Long.valueOf(authorId), following, true);
                } else {
                    this.followButton.setVisibility(View.GONE);
                }
            } else {
                this.followButton.setVisibility(View.GONE);
            }
        } else {
            this.userArea.setVisibility(View.GONE);
        }
        // Updates the time labels and seek bar each tick. For example, position 30000 and duration
        // 120000 put the bar at 25. In the last 3000 ms the volume is scaled by the time left:
        // 1500 ms left at volume 1 gives 0.5, and a muted volume stays 0.
        this.playerView.getPlayer().setProgressListener(new BaseVideoPlayer.ProgressCallback() {
            @Override
            public void onProgress(long position, long duration, int bufferPercent, long sizeInKb, long speedInKbps, int durationInSec) {
                VideoPlayerActivity.this.positionText.setText(AppTextUtils.formatDuration(position));
                VideoPlayerActivity.this.durationText.setText(AppTextUtils.formatDuration(duration));
                if (!VideoPlayerActivity.this.seeking && position > 0 && duration > 0) {
                    VideoPlayerActivity.this.seekBar.setProgress((int) ((((float) position) / ((float) duration)) * 100.0f));
                }
                float timeLeftToEnd = (float) (duration - position);
                // fade the sound out during the last three seconds
                if (position > 0 && timeLeftToEnd <= 3000.0f) {
                    VideoPlayerActivity.this.playerView.setVolume(VideoPlayerActivity.volume * timeLeftToEnd / 3000.0f);
                }
            }
        });
        // On completion the share overlay opens and immersive mode ends. The player seeks to 150
        // ms and pauses, and the button shows the replay glyph, so the next press replays from
        // near the start.
        this.playerView.getPlayer().setCompletionCallback(new BaseVideoPlayer.PlaybackListener() {
            @Override
            public void onStarted() {
                VideoPlayerActivity.this.playerView.applyMute(VideoPlayerActivity.this.isMuted(), false);
                VideoPlayerActivity.this.playerView.hideProgressBottom();
            }

            @Override
            public void onCompleted() {
                VideoPlayerActivity.this.showShareOverlay();
                VideoPlayerActivity.this.setImmersiveMode(false);
                VideoPlayerActivity.this.playerView.getPlayer().seekTo(150L);
                VideoPlayerActivity.this.pauseAudio();
                VideoPlayerActivity.this.playPauseButton.setText(VideoPlayerActivity.this.iconReplay);
            }
        });
        // Created before setImmersiveMode and restartPlayback because later paths, such as
        // openFullscreen, rely on it.
        this.collectionPicker = new CollectionPicker(this, findViewById(R.id.main_content), this, true);
        setImmersiveMode(false);
        restartPlayback();
        showItem(this.craftItem);
        BroadcastManagerHelper.ActionReceiver actionReceiver = this.itemUpdateReceiver;
        // Registered with the receiver's own action list and unregistered in onDestroy.
        BroadcastManagerHelper.registerReceiver(this, actionReceiver, actionReceiver.getActions());
        this.musicPickerContainer = (ViewGroup) findViewById(R.id.music_picker_view_container);
        // Runs last because the song picker it builds needs musicPickerContainer, found just
        // above.
        loadAudioTracks();
    }

    /**
     * Looping is off so completion can trigger the share overlay. Mute is controlled through the
     * volume value rather than the mute flag.
     */
    private void configureVideoView() {
        this.playerView.setVideoLoop(false);
        this.playerView.applyMute(false, false);
        this.playerView.setVolume(volume);
    }

    /**
     * Only an exact 1.0 shows the volume-up glyph, and any other value shows volume-off.
     */
    public void updateVolumeIcon() {
        if (volume == 1.0f) {
            this.soundButton.setText(R.string.icon_volume_up);
        } else {
            this.soundButton.setText(R.string.icon_volume_off);
        }
    }

    /**
     * Pauses a playing video and enters immersive mode, then shows the collection picker for this
     * item tagged with the source "video_player_fullscreen".
     */
    private void openFullscreen() {
        if (this.playerView.isPlaying()) {
            pauseAudio();
        }
        setImmersiveMode(true);
        this.collectionPicker.showFromSource(this.craftItem, "video_player_fullscreen");
    }

    /**
     * While the share overlay is up, a press replays. While playing with the system UI hidden, the
     * first press only reveals controls and schedules their hide. A press with controls visible
     * pauses. When paused, it enters immersive mode, prepares and starts playback, and shows the
     * pause glyph.
     */
    private void togglePlayPause(boolean showOverlay) {
        if (this.shareOverlayVisible) {
            replay();
        } else if (this.playerView.isPlaying()) {
            if (this.systemUiHidden) {
                setImmersiveMode(false);
                scheduleControlsHide();
            } else if (showOverlay) {
                pauseAudio();
            }
        } else if (showOverlay) {
            setImmersiveMode(showOverlay);
            this.playerView.prepare();
            this.playerView.setPlaying(showOverlay);
            this.playPauseButton.setText(this.iconPause);
        }
    }

    /**
     * Runs only on the first call. Pending auto-hides are dropped so the overlay is not covered by
     * immersive mode. The inner card starts 100 dp lower and slides up while the container fades
     * in. The bottom bar is hidden and center controls shown.
     */
    private void showShareOverlay() {
        if (!this.shareOverlayVisible) {
            this.shareOverlayVisible = true;
            this.handler.removeCallbacksAndMessages(null);
            this.shareInnerContainer.setTranslationY((float) ScreenUtils.dpToPx(this, 100));
            this.shareContainer.setAlpha(0.0f);
            this.shareContainer.setVisibility(View.VISIBLE);
            this.shareContainer.animate().alpha(1.0f).setDuration(300);
            this.shareInnerContainer.animate().setInterpolator(new DecelerateInterpolator()).translationY(0.0f).setDuration(400);
            hideBottomBar();
            showPlaybackControls();
        }
    }

    /**
     * Fades the overlay out and then hides the center controls. hidePlaybackControls only takes
     * effect because the flag is cleared first.
     */
    private void hideShareOverlay() {
        if (this.shareOverlayVisible) {
            this.shareOverlayVisible = false;
            ViewAnimations.fadeOut(this.shareContainer);
            hidePlaybackControls();
        }
    }

    /**
     * Switches the screen to another item. Unlike onCreate it sets the user area visible again,
     * since an earlier item may have hidden it. It then refreshes title and bookmark state through
     * showItem.
     */
    void bindItem(JSONObject item) {
        this.craftItem = item;
        this.experience = item.optJSONObject("experience");
        JSONObject author = item.optJSONObject("author");
        if (author != null) {
            this.userArea.setVisibility(View.VISIBLE);
            AvatarUtils.loadAvatar(this.authorAvatar, author);
            String authorByline = LocalizedStrings.getString(R.string.by_user, new Object[]{author.optString("name")});
            if (authorByline != null) {
                this.authorName.setText(AppTextUtils.fromHtml(authorByline));
            } else {
                this.authorName.setText("");
            }
            long authorId = author.optLong("id");
            if (SessionManager.getInstance().getUserId() == authorId) {
                this.followButton.setVisibility(View.GONE);
            } else {
                boolean following = FollowManager.isUserFollowed(Long.valueOf(authorId));
                if (!following) {
                    FollowManager.bindFollowButton(this, this.followButton, Long.valueOf(authorId), following, true);
                } else {
                    this.followButton.setVisibility(View.GONE);
                }
            }
        } else {
            this.userArea.setVisibility(View.GONE);
        }
        showItem(item);
    }

    /**
     * When softPlayback is true, the loading container fades out with the center controls in, and
     * the black mask fades out. Immersive mode then follows playing. If the player is not playing,
     * its render callback is removed.
     */
    private void prepareForPlayback(boolean playing, boolean softPlayback) {
        if (softPlayback) {
            showLoading();
            showBlackMask();
        }
        setImmersiveMode(playing);
        if (!playerView.isPlaying()) {
            this.playerView.getPlayer().setRenderCallback((MediaCallback) null);
        }
    }

    /**
     * Built from the item's experience with the "portrait" format and the current language tag.
     * showShareOptions and the URL fallback in resetPlayback use it.
     */
    public String getPortraitUrl() {
        return AppTextUtils.buildExperienceUrlWith(this.craftItem.optJSONObject("experience"), "portrait", this.languageTag);
    }

    /**
     * Prefers the "inapp" rendition and falls back to portrait when that URL is empty. An owned
     * player loads the URL. An adopted player keeps its content: the video view is shown, and if
     * already ready the controls appear and hide after 3000 ms. A new render callback is then
     * installed in either case.
     */
    private void resetPlayback() {
        this.playbackHandler.removeCallbacksAndMessages(null);
        this.positionText.setText("00:00");
        this.durationText.setText("00:00");
        this.seekBar.setProgress(0);
        String url = AppTextUtils.buildExperienceUrlWith(this.craftItem.optJSONObject("experience"), "inapp", this.languageTag);
        if (TextUtils.isEmpty(url)) {
            url = getPortraitUrl();
        }
        showCreatingVideo();
        boolean reusing = this.reusingPlayer;
        if (!reusing) {
            this.mediaUrl = url;
            this.playerView.loadImage(url);
        } else {
            this.playerView.getVideoView().setVisibility(View.VISIBLE);
            this.playerView.getImageView().setVisibility(View.GONE);
            if (this.playerView.getPlayer().isReady()) {
                prepareForPlayback(false, reusing);
                this.centerControlsVisible = reusing;
                ViewAnimations.fadeIn(this.centerControls);
                this.handler.postDelayed(this.hideControlsRunnable, 3000L);
            }
        }
        final String videoUrl = url;
        this.playerView.getPlayer().setRenderCallback(new MediaCallback() {
            // Each error consumes one retry. It deletes the cached file for this URL, resets the
            // view and reloads and plays. The third error shows the message as a toast instead.
            int retriesLeft = 2;

            @Override
            public void onPrepared() {
                VideoPlayerActivity.this.prepareForPlayback(true, true);
                VideoPlayerActivity.this.showLoading();
                VideoPlayerActivity.this.showBlackMask();
                // On legacy devices the saved position is not applied here. restartPlayback has
                // already set it to -1 for them.
                if (!AndroidVersions.isLegacyDevice()) {
                    if (VideoPlayerActivity.this.resumePosition != -1) {
                        VideoPlayerActivity.this.playerView.seekTo((int) VideoPlayerActivity.this.resumePosition);
                    }
                    VideoPlayerActivity.this.resumePosition = -1;
                }
            }

            @Override
            public void onError(Throwable error, Uri uri) {
                if (this.retriesLeft > 0) {
                    this.retriesLeft--;
                    CraftApplication.getInstance(VideoPlayerActivity.this.getSelf()).deleteCachedFile(videoUrl);
                    VideoPlayerActivity.this.playerView.reset(false);
                    VideoPlayerActivity.this.playerView.releaseVideo();
                    VideoPlayerActivity.this.playerView.setPlaying(false);
                    VideoPlayerActivity.this.playerView.loadImage(videoUrl).play();
                    return;
                }
                ToastUtils.showToast(VideoPlayerActivity.this.getSelf(), error.getLocalizedMessage());
            }

            // Applies the current mute state, clears pendingRestart and pauses if already playing.
            // It then removes itself, so later readiness events from the same player do not run it
            // again.
            @Override
            public void onReady() {
                VideoPlayerActivity.this.playerView.applyMute(VideoPlayerActivity.this.isMuted(), false);
                VideoPlayerActivity.this.pendingRestart = false;
                if (VideoPlayerActivity.this.playerView.isPlaying()) {
                    VideoPlayerActivity.this.pauseAudio();
                }
                VideoPlayerActivity.this.playerView.getPlayer().setRenderCallback((MediaCallback) null);
            }

            @Override
            public void onBufferUpdate(int percent) {
                // A zero percent keeps the "creating video" text set by showCreatingVideo.
                if (percent > 0) {
                    VideoPlayerActivity.this.loadingProgressText.setText(percent + "%");
                }
            }

            @Override
            public void onBuffering() {
            }

            @Override
            public void onStopped() {
            }
        });
    }

    /**
     * Calls resetPlayback, then, if not playing, re-applies the volume. With playingCover set,
     * playback starts (an adopted player is already loaded, so play is skipped) and the pause
     * glyph shows. Otherwise the video view appears paused with center controls. reusingPlayer is
     * cleared before the final prepare so later resets load URLs themselves.
     */
    private void restartPlayback() {
        this.playbackHandler.removeCallbacksAndMessages(null);
        if (this.pendingRestart) {
            this.playerView.setReusableViewResizeMode(1);
        }
        resetPlayback();
        boolean playing = playerView.isPlaying();
        if (!playing) {
            this.playerView.setVolume(volume);
            if (AndroidVersions.isLegacyDevice()) {
                this.resumePosition = -1;
            }
            if (this.playingCover) {
                if (!this.reusingPlayer) {
                    this.playerView.play();
                }
                this.playPauseButton.setText(this.iconPause);
                this.pendingRestart = playing;
            } else {
                this.playerView.getVideoView().setVisibility(View.VISIBLE);
                this.playerView.getImageView().setVisibility(View.GONE);
                if (!this.reusingPlayer) {
                    pauseAudio();
                }
                prepareForPlayback(playing, true);
                this.centerControlsVisible = true;
                ViewAnimations.fadeIn(this.centerControls);
            }
            this.playingCover = true;
        }
        this.reusingPlayer = false;
        this.playerView.getPlayer().prepare();
    }

    /**
     * Showing the top bar also brings back the bottom bar, and both slide over 200 ms.
     */
    void showTopBar() {
        if (!this.topBarVisible) {
            this.topBarVisible = true;
            this.toolbarContainer.animate().translationY(0.0f).setDuration(200);
            showBottomBar();
        }
    }

    /**
     * Slides the toolbar up by its measured height plus 10 dp so it fully clears the screen, and
     * hides the bottom bar too.
     */
    void hideTopBar() {
        if (this.topBarVisible) {
            this.topBarVisible = false;
            int offset = this.toolbar.getMeasuredHeight() + ScreenUtils.dpToPx(getSelf(), 10);
            this.toolbarContainer.animate().translationY((float) (-offset)).setDuration(200);
            hideBottomBar();
        }
    }

    /**
     * Refuses while the share overlay is up, which keeps the playback toolbar out of the way of
     * the overlay.
     */
    void showBottomBar() {
        if (!this.bottomBarVisible && !this.shareOverlayVisible) {
            this.bottomBarVisible = true;
            this.playbackToolbar.animate().translationY(0.0f).setDuration(200);
        }
    }

    /**
     * Slides the playback toolbar down by its measured height plus 80 dp.
     */
    void hideBottomBar() {
        if (this.bottomBarVisible) {
            this.bottomBarVisible = false;
            int offset = this.playbackToolbar.getMeasuredHeight() + ScreenUtils.dpToPx(getSelf(), 80);
            this.playbackToolbar.animate().translationY((float) offset).setDuration(200);
        }
    }

    /**
     * Unless a restart is pending, it records whether video was playing for onResume. For launches
     * from the detail screen, it writes the position and play state into the item under the keys
     * onCreate reads. Playback pauses in every case except finishing with a borrowed player, which
     * is left running.
     */
    @Override
    protected void onPause() {
        getSelf().overridePendingTransition(0, 0);
        if (!this.pendingRestart) {
            this.wasPlaying = this.playerView.isPlaying();
            if (this.fromCraftItemActivity) {
                try {
                    long position = this.playerView.getPlayer().getPosition();
                    this.craftItem.put("currentVideoPosition", position);
                    this.craftItem.put("isPlayingCover", this.playerView.isPlaying());
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            boolean finishing = getSelf().isFinishing();
            if (!finishing || (finishing && !this.usingSharedPlayer)) {
                pauseAudio();
            }
        }
        super.onPause();
    }

    /**
     * Resumes only when the video was playing at onPause, and clears the flag so a later resume
     * does not restart it. With a restart pending it rebuilds playback instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!this.pendingRestart) {
            if (this.wasPlaying) {
                this.wasPlaying = false;
                resumeAudio();
            }
        } else {
            restartPlayback();
        }
    }

    /**
     * Stops both handlers and the broadcast receiver and interrupts track downloads. Everything
     * runs inside a try, so a failure is logged and super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            if (this.playerView != null) {
                this.playerView.setCustomImageViewDelegate(null);
                // Only a player this screen owns is released, reset and has its video view
                // removed. A borrowed one only has the delegate released.
                if (!this.usingSharedPlayer) {
                    this.playerView.getPlayer().release();
                    this.playerView.reset(false);
                    View v = this.playerView.getVideoView();
                    if (v != null) {
                        int indexOfView = this.playerView.indexOfChild(v);
                        if (indexOfView != -1) {
                            this.playerView.removeViewAt(indexOfView);
                        }
                    }
                } else {
                    this.playerView.releaseDelegate();
                }
            }
            this.playbackHandler.removeCallbacksAndMessages(null);
            this.handler.removeCallbacksAndMessages(null);
            BroadcastManagerHelper.unregisterReceiver(this, this.itemUpdateReceiver);
            this.downloadExecutor.shutdownNow();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu id 4 is the change-language entry, kept in the overflow rather than shown as an
        // action.
        this.languageMenuItem = menu.add(0, 4, 0, R.string.change_language);
        this.languageMenuItem.setShowAsAction(0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 3 pauses the video, cancels auto-hide and offers theme or song changes. Id 4 opens
        // the translation picker, whose choice leaves immersive mode and reloads in that language.
        if (item.getItemId() == 3) {
            try {
                this.handler.removeCallbacksAndMessages(null);
                pauseAudio();
                DialogUtils.showListDialog(this, null, (dialog, which) -> onOptionsChoice(dialog, which), new String[]{LocalizedStrings.getString(R.string.change_theme, new Object[0]), LocalizedStrings.getString(R.string.change_song, new Object[0])});
            } catch (Exception e) {
                ToastUtils.showToast(getApplicationContext(), e.getLocalizedMessage());
                ErrorLogger.log(e);
            }
        } else if (item.getItemId() == 4) {
            LanguageDialogs.showTranslationPicker(this, new LanguageDialogs.LanguageSelectedListener() {
                @Override
                public void onLanguagesSelected(LocaleInfo selectedLocale) {
                    VideoPlayerActivity.this.handler.removeCallbacksAndMessages(null);
                    VideoPlayerActivity.this.setImmersiveMode(false);
                    VideoPlayerActivity.this.changeLanguage(selectedLocale.getLanguageTag());
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Choice 0 is the theme list and any other choice opens the song picker. Both do nothing until
     * loadAudioTracks has supplied themes or built the picker.
     */
    private void onOptionsChoice(DialogInterface dialog, int which) {
        if (which == 0) {
            if (this.themes != null) {
                if (this.themeLabels == null) {
                    this.themeLabels = new String[this.themes.size()];
                    int i = 0;
                    for (JSONObject theme : this.themes) {
                        this.themeLabels[i] = theme.optString("label");
                        i++;
                    }
                }
                DialogUtils.showListDialog(getSelf(), null, (themeDialog, themeIndex) -> onThemeSelected(themeDialog, themeIndex), this.themeLabels);
            }
        } else if (this.songPicker != null) {
            this.songPicker.show();
        }
    }

    /**
     * Stops the video and brings up the loading state. It then saves the chosen theme with a null
     * track, so saveExperienceSelection keeps the last known track id.
     */
    private void onThemeSelected(DialogInterface dialog, int which) {
        this.playerView.stopPlayback();
        setImmersiveMode(false);
        this.handler.removeCallbacksAndMessages(null);
        hideBlackMask();
        hideLoadingAnimated(true);
        playTrack((String) null, this.themes.get(which).optString("id"));
    }

    /**
     * Opens only when a portrait URL exists. Each action except plain share maps to a format
     * string that picks which rendition downloadAndShare fetches.
     */
    private void showShareOptions() {
        if (!TextUtils.isEmpty(getPortraitUrl())) {
            DialogUtils.showVideoActions(this, new DialogUtils.VideoActionListener() {
                @Override
                public void onShare() {
                    ShareUtils.shareCraftItem(VideoPlayerActivity.this.getSelf(), VideoPlayerActivity.this.craftItem);
                }

                @Override
                public void onShareSquare() {
                    VideoPlayerActivity.this.shareFormat("instagram");
                }

                @Override
                public void onDownloadFullVideo() {
                    VideoPlayerActivity.this.shareFormat("portrait");
                }

                @Override
                public void onShareSmallSquare() {
                    VideoPlayerActivity.this.shareFormat("oneminuteinstagram");
                }

                @Override
                public void onDownloadSmallVideo() {
                    VideoPlayerActivity.this.shareFormat("oneminute");
                }

                @Override
                public void onShareHdVideo() {
                    VideoPlayerActivity.this.shareFormat("hd");
                }
            });
        }
    }

    /**
     * Storage permission is requested first. Only when every requested permission is granted does
     * the download start.
     */
    public void shareFormat(String format) {
        PermissionUtils.requestStoragePermissions(this, permissionResult -> shareFormatWithPermission(format, permissionResult));
    }

    private void shareFormatWithPermission(String format, PermissionUtils.PermissionResult permissionResult) {
        if (permissionResult.isAllGranted()) {
            downloadAndShare(format);
        }
    }

    /**
     * The file path depends on item, language tag and format, so a file already on disk is shared
     * without downloading. Otherwise the format URL is fetched with a cancellable progress
     * overlay. Cancelling flags the download, cancels the call and restarts playback.
     */
    public void downloadAndShare(String format) {
        this.downloadCanceled = false;
        File file = FileUtils.getExperienceVideoFile(this.craftItem, this.languageTag, format);
        boolean cached = FileUtils.fileExists(file);
        if (cached) {
            shareFile(file);
            return;
        }
        this.downloadCanceled = false;
        if (this.shareOverlayVisible && cached) {
            shareFile(file);
            return;
        }
        final ApiCall call = Api.getWithHandler(AppTextUtils.buildExperienceUrlWith(this.craftItem.optJSONObject("experience"), format, this.languageTag), Boolean.valueOf(cached), new ProgressListener() {
            @Override
            public void onProgress(final int progress) {
                // Progress arrives through the listener and is moved onto the UI thread before
                // touching the overlay.
                VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoPlayerActivity.this.loadingOverlay.setProgress(progress);
                    }
                });
            }

            @Override
            public void onProgressBytes(long totalSize, long downloadedSize) {
            }
        }, new Object[0]);
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                VideoPlayerActivity.this.downloadCanceled = true;
                call.cancel();
                VideoPlayerActivity.this.restartPlayback();
            }
        };
        this.loadingOverlay.show(cancelListener);
        call.submitAsync(new HttpCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                try {
                    // The body is written to the target file and only then shared. A response
                    // arriving after cancel just resets the flag for the next download.
                    if (!VideoPlayerActivity.this.downloadCanceled) {
                        InputStream inputStream = response.getStream();
                        FileUtils.writeStream(file, inputStream);
                        VideoPlayerActivity.this.shareFile(file);
                        return;
                    }
                    VideoPlayerActivity.this.downloadCanceled = false;
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }

            // Dismisses the overlay on the UI thread and passes response.getError() to the error
            // toast.
            @Override
            public void onComplete(final ApiResponse response) {
                VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoPlayerActivity.this.loadingOverlay.dismiss();
                        ToastUtils.showErrorToast(VideoPlayerActivity.this.getSelf(), response.getError());
                    }
                });
            }

            @Override
            public void onRequest(ApiRequest request) {
                VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoPlayerActivity.this.loadingOverlay.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Records a share analytics event with item id, title, root id and language, then shares the
     * file through a shareable URI.
     */
    private void shareFile(File cachedFile) {
        AnalyticsHelper.trackEventAsync("Share Experience", new Object[]{"Item ID", Long.valueOf(this.craftItem.optLong("id")), "Item Title", this.craftItem.optString("title"), "Item Root ID", Long.valueOf(this.craftItem.optLong("rootId")), "Language", this.craftItem.optString("languageTag")});
        ShareUtils.shareCraftItemFile(getSelf(), this.craftItem, FileUtils.getShareableUri(getSelf(), cachedFile));
    }

    public void hideLoading() {
        hideLoadingAnimated(false);
    }

    /**
     * Acts only while loadingShown is false, and sets it true. The text shows "creating video" or
     * is cleared. Center controls cross-fade to 0 and the loading container to 1. The end listener
     * removes itself before hiding the controls, so the reused animator does not repeat that step
     * later.
     */
    public void hideLoadingAnimated(boolean hideImageView) {
        if (!this.loadingShown) {
            this.loadingShown = true;
            this.centerControlsVisible = false;
            if (hideImageView) {
                showCreatingVideo();
            } else {
                this.loadingProgressText.setText("");
            }
            this.centerControls.setVisibility(View.VISIBLE);
            this.loadingContainer.setVisibility(View.VISIBLE);
            this.loadingAnimator = ViewAnimations.animateAlphaPairs(this.loadingAnimator, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    VideoPlayerActivity.this.loadingAnimator.removeListener(this);
                    VideoPlayerActivity.this.centerControls.setVisibility(View.GONE);
                }
            }, this.centerControls, Float.valueOf(0.0f), this.loadingContainer, Float.valueOf(1.0f));
            this.loadingAnimator.start();
        }
    }

    /**
     * Mirror of hideLoadingAnimated: acts only while loadingShown is true. It fades controls to 1
     * and loading to 0, then sets the loading container GONE at the end.
     */
    public void showLoading() {
        if (this.loadingShown) {
            this.loadingShown = false;
            this.centerControlsVisible = true;
            this.centerControls.setVisibility(View.VISIBLE);
            this.loadingContainer.setVisibility(View.VISIBLE);
            this.loadingAnimator = ViewAnimations.animateAlphaPairs(this.loadingAnimator, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    VideoPlayerActivity.this.loadingAnimator.removeListener(this);
                    VideoPlayerActivity.this.loadingContainer.setVisibility(View.GONE);
                }
            }, this.centerControls, Float.valueOf(1.0f), this.loadingContainer, Float.valueOf(0.0f));
            this.loadingAnimator.start();
        }
    }

    /**
     * Moves padding to the side the navigation bar sits on. In landscape, rotation 1 pads the
     * right and rotation 3 the left. Anything else gives no toolbar inset and symmetric spacing.
     * For example, landscape, rotation 1, inset 48 and spacing 16 give toolbar right 48, controls
     * right 64, controls left 16.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int navBarPosition = getDisplayRotation();
        boolean isLandscape = newConfig.orientation == 2;
        int leftNavSize = ScreenUtils.getNavigationBarInset(this);
        // in right-to-left layouts the navigation bar side is mirrored
        if (getLocale().isRtl() && navBarPosition == 1) {
            navBarPosition = 2;
        } else if (getLocale().isRtl() && navBarPosition == 2) {
            navBarPosition = 1;
        }
        if (!isLandscape || navBarPosition != 1) {
            if (!isLandscape || navBarPosition != 3) {
                this.toolbarPaddingRight = 0;
                this.toolbarPaddingLeft = 0;
                this.controlsPaddingLeft = this.spacingInset;
                this.controlsPaddingRight = this.spacingInset;
            } else {
                this.toolbarPaddingLeft = leftNavSize;
                this.toolbarPaddingRight = 0;
                this.controlsPaddingLeft = leftNavSize + this.spacingInset;
                this.controlsPaddingRight = this.spacingInset;
            }
        } else {
            this.toolbarPaddingRight = leftNavSize;
            this.toolbarPaddingLeft = 0;
            this.controlsPaddingRight = leftNavSize + this.spacingInset;
            this.controlsPaddingLeft = this.spacingInset;
        }
        this.orientation = newConfig.orientation;
        applyPadding(newConfig.orientation);
    }

    /**
     * In landscape the playback toolbar gets no bottom padding. In portrait it keeps
     * controlsBottomPadding below the controls.
     */
    public void applyPadding(int orientation) {
        if (orientation == 2) {
            this.toolbarContainer.setPadding(this.toolbarPaddingLeft, this.toolbarPaddingTop, this.toolbarPaddingRight, 0);
            this.playbackToolbar.setPadding(this.controlsPaddingLeft, this.spacingInset, this.controlsPaddingRight, 0);
            return;
        }
        this.toolbarContainer.setPadding(this.toolbarPaddingLeft, this.toolbarPaddingTop, this.toolbarPaddingRight, 0);
        this.playbackToolbar.setPadding(this.controlsPaddingLeft, this.spacingInset, this.controlsPaddingRight, this.controlsBottomPadding);
    }

    /**
     * Delegates to the base activity's setFullscreen. Many callers use it to enter or leave
     * immersive mode.
     */
    public void setImmersiveMode(boolean enabled) {
        setFullscreen(enabled);
    }

    /**
     * Acts only while blackMaskShown is false, sets it true and fades the mask in.
     */
    public void hideBlackMask() {
        if (!this.blackMaskShown) {
            this.blackMaskShown = true;
            ViewAnimations.fadeIn(this.blackMask);
        }
    }

    /**
     * Acts only while blackMaskShown is true, sets it false and fades the mask out.
     */
    public void showBlackMask() {
        if (this.blackMaskShown) {
            this.blackMaskShown = false;
            ViewAnimations.fadeOut(this.blackMask);
        }
    }

    /**
     * After the collection picker changes or selects an item, the icon reflects whether it is now
     * in a collection, and immersive mode ends.
     */
    @Override
    public void onItemChanged(JSONObject itemToChange, JSONObject itemReference, int itemPosition) {
        setBookmarkState(CollectionCache.isCollection(itemToChange));
        setImmersiveMode(false);
    }

    @Override
    public void onSelected(JSONObject selectedItem) {
        setBookmarkState(CollectionCache.isCollection(selectedItem));
        setImmersiveMode(false);
    }

    /**
     * Moves through HomeAdapter.cachedItems with wrap-around: false steps up and true steps down.
     * For example, with 5 items at index 4, false goes to 0, and at index 0, true goes to 4. A
     * null or not-ready entry is skipped by recursing in the same direction. A borrowed player is
     * paused and detached and becomes this screen's own, releasing on detach. An owned one is
     * stopped.
     */
    public JSONObject navigateItem(boolean nextItem) {
        int cachedItemLastIndex = HomeAdapter.cachedItems.size() - 1;
        if (this.itemIndex == 0) {
            if (nextItem) {
                this.itemIndex = cachedItemLastIndex;
            } else {
                this.itemIndex++;
            }
        } else if (this.itemIndex == cachedItemLastIndex) {
            if (nextItem) {
                this.itemIndex -= nextItem ? 1 : 0;
            } else {
                this.itemIndex = 0;
            }
        } else if (nextItem) {
            this.itemIndex -= nextItem ? 1 : 0;
        } else {
            this.itemIndex++;
        }
        JSONObject nextItemObject = HomeAdapter.cachedItems.get(this.itemIndex);
        if (nextItemObject != null) {
            boolean experienceReady = ExperienceUtils.isExperienceReady(nextItemObject);
            if (experienceReady) {
                if (nextItemObject != null) {
                    this.offlineId = 0;
                    if (this.shareOverlayVisible) {
                        hideShareOverlay();
                    }
                    if (this.usingSharedPlayer) {
                        this.playerView.pausePlayback();
                        this.playerView.releaseDelegate();
                        this.playerView.getVideoView();
                        configureVideoView();
                        this.playerView.setShouldReleaseOnDetachedFromWindow(experienceReady);
                        this.usingSharedPlayer = false;
                    } else {
                        this.playerView.stopPlayback();
                    }
                    hideBlackMask();
                    hideLoading();
                    bindItem(nextItemObject);
                    restartPlayback();
                } else {
                    DialogUtils.showMessageRes(getSelf(), R.string.error_message_favorite);
                }
                return nextItemObject;
            }
            return navigateItem(nextItem);
        }
        return navigateItem(nextItem);
    }

    /**
     * Refreshes the title and bookmark state for the item, then calls resetItemState.
     */
    public void showItem(JSONObject item) {
        setActionBarTitle(item.optString("title"));
        setBookmarkState(CollectionCache.isCollection(item));
        resetItemState(item);
    }

    /**
     * Updates both bookmark controls together, the overlay icon and the toolbar glyph, so they
     * always agree. The colours are resolved once and cached.
     */
    public void setBookmarkState(boolean bookmarked) {
        if (bookmarked) {
            if (this.bookmarkOnColor == 0) {
                this.bookmarkOnColor = ResourceUtils.getColor(R.color.favorite_on);
            }
            this.bookmarkIcon.setImageResource(R.drawable.ic_bookmark_on);
            this.bookmarkIcon.setColorFilter(this.bookmarkOnColor);
            this.toolbarBookmarkButton.setText(R.string.icon_favorite_on);
            this.toolbarBookmarkButton.setTextColor(this.bookmarkOnColor);
            return;
        }
        if (this.bookmarkOffColor == 0) {
            this.bookmarkOffColor = -1;
        }
        this.bookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline);
        this.bookmarkIcon.setColorFilter(this.bookmarkOffColor);
        this.toolbarBookmarkButton.setText(R.string.icon_favorite_off);
        this.toolbarBookmarkButton.setTextColor(this.bookmarkOffColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allPermissionsGranted = PermissionUtils.allGranted(grantResults);
        if (allPermissionsGranted) {
            for (String permission : permissions) {
                if (!"android.permission.READ_EXTERNAL_STORAGE".equals(permission) && !"android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) {
                }
            }
        }
    }

    /**
     * Acts only when paused. It re-applies the stored volume, which also undoes any end-of-video
     * fade, before playing, then hides the bottom progress and shows the pause glyph.
     */
    private void resumeAudio() {
        if (!playerView.isPlaying()) {
            this.playerView.setVolume(volume);
            this.playerView.play();
            this.playerView.setPlaying(true);
            this.playerView.hideProgressBottom();
            this.playPauseButton.setText(this.iconPause);
        }
    }

    /**
     * Cancels the pending auto-hide so immersive mode does not kick in while paused, then pauses
     * the video player, not the song preview.
     */
    private void pauseAudio() {
        this.handler.removeCallbacksAndMessages(null);
        this.playerView.getPlayer().pause();
        this.playerView.setPlaying(false);
        this.playPauseButton.setText(this.iconPlay);
    }

    /**
     * Fades the controls in when hidden. While the share overlay is up it fades them in even if
     * already marked visible.
     */
    protected void showPlaybackControls() {
        if (!this.centerControlsVisible || this.shareOverlayVisible) {
            this.centerControlsVisible = true;
            ViewAnimations.fadeIn(this.centerControls);
        }
    }

    /**
     * Controls stay on screen while the share overlay is up.
     */
    protected void hidePlaybackControls() {
        if (this.centerControlsVisible) {
            if (!this.shareOverlayVisible) {
                this.centerControlsVisible = false;
                ViewAnimations.fadeOut(this.centerControls);
            }
        }
    }

    /**
     * Closes the overlay, resumes from the position set at completion and goes immersive, then
     * records a "Replay" play event.
     */
    protected void replay() {
        hideShareOverlay();
        resumeAudio();
        setImmersiveMode(true);
        AnalyticsHelper.trackEventAsync("Experience Play", new Object[]{"From", "Replay"});
    }

    /**
     * Removing first ensures only one hide is pending at a time.
     */
    protected void scheduleControlsHide() {
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(this.hideControlsRunnable, AppConstants.CONTROLS_HIDE_DELAY);
    }

    /**
     * The new tag feeds the URL builders in resetPlayback, so restartPlayback loads that
     * language's rendition.
     */
    protected void changeLanguage(String newLanguageTag) {
        this.languageTag = newLanguageTag;
        this.playerView.stopPlayback();
        hideShareOverlay();
        hideBlackMask();
        hideLoading();
        restartPlayback();
    }

    public boolean isMuted() {
        return volume == 0.0f;
    }

    /**
     * Back first closes the song picker, then the collection picker, and only then leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (this.songPicker == null || !this.songPicker.isShown()) {
            if (this.collectionPicker.isVisible()) {
                this.collectionPicker.hide();
            } else {
                super.onBackPressed();
            }
        } else {
            this.songPicker.hide();
        }
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
     */
    public void releaseMediaPlayer() {
        if (this.audioPreviewPlayer != null) {
            this.audioPreviewPlayer.stop();
            this.audioPreviewPlayer.release();
            this.audioPreviewPlayer = null;
        }
    }

    /**
     * Row layout inflated for each song in songPicker.
     */
    @Override
    public int getLayoutRes() {
        return R.layout.list_item_picker_view_audio;
    }

    /**
     * Binds a song row. Tapping plays a preview, once the file has downloaded, through
     * audioPreviewPlayer. While a preview plays, the picture's click handler pauses it and swaps
     * the glyphs back. The row's "playing" flag decides which handler and glyph a freshly bound
     * row starts with.
     */
    @Override
    public void onBindItem(final ItemPickerPopup.PickerViewHolder holder, final JSONObject item, final int position) {
        final CustomImageView picture = (CustomImageView) holder.findView(R.id.picture);
        final IconTextView playIcon = (IconTextView) holder.findView(R.id.play_icon);
        final IconTextView pauseIcon = (IconTextView) holder.findView(R.id.pause_icon);
        final View.OnClickListener playAudioClicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A new preview starts when another track was chosen or no preview player
                    // exists. Tapping the same track with a player still present just starts that
                    // player again; pauseAudioPreview rewound it to 0.
                    if (!item.equals(VideoPlayerActivity.this.playingTrack) || VideoPlayerActivity.this.audioPreviewPlayer == null) {
                        String trackId = item.optString("id");
                        final AudioTrack audioTrack = VideoPlayerActivity.this.tracksById.get(trackId);
                        // The file is set by the download task in loadAudioTracks once it has
                        // finished.
                        boolean ready = audioTrack.file != null;
                        final ItemPickerPopup.PickerViewHolder previousHolder = VideoPlayerActivity.this.playingHolder;
                        final Runnable resetPlayIcon = new Runnable() {
                            @Override
                            public void run() {
                                if (previousHolder != null) {
                                    ViewUtils.showOneHideOther((IconTextView) previousHolder.findView(R.id.play_icon), (IconTextView) previousHolder.findView(R.id.pause_icon));
                                }
                            }
                        };
                        // The old track's flag is cleared and its row refreshed before the new
                        // track is marked. Only one row shows the pause glyph.
                        if (VideoPlayerActivity.this.playingTrack != null) {
                            VideoPlayerActivity.this.playingTrack.put("playing", false);
                            if (VideoPlayerActivity.this.songPicker != null) {
                                VideoPlayerActivity.this.songPicker.refreshItem(VideoPlayerActivity.this.playingPosition);
                            }
                        }
                        item.put("playing", true);
                        VideoPlayerActivity.this.playingTrack = item;
                        VideoPlayerActivity.this.playingHolder = holder;
                        VideoPlayerActivity.this.playingPosition = position;
                        VideoPlayerActivity.this.releaseMediaPlayer();
                        if (ready) {
                            resetPlayIcon.run();
                            prepareAudio(audioTrack.file);
                            playButton();
                        } else {
                            // A background thread waits for the download so the UI thread never
                            // blocks. Back on the UI thread, the preview starts only if this track
                            // is still the chosen one. Otherwise just the play glyph returns.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ViewAnimations.fadeOut(playIcon);
                                            }
                                        });
                                        // Set before waiting so download progress updates, which
                                        // check this field each time, draw on this row's picture.
                                        audioTrack.imageView = picture;
                                        // Blocks until the track's download finishes. A failed
                                        // download throws here and is logged by the catch below.
                                        audioTrack.future.get();
                                        VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    audioTrack.imageView.hideProgress();
                                                    if (item.equals(VideoPlayerActivity.this.playingTrack)) {
                                                        resetPlayIcon.run();
                                                        prepareAudio(audioTrack.file);
                                                        playButton();
                                                        return;
                                                    }
                                                    ViewAnimations.fadeIn(playIcon);
                                                } catch (IOException ex) {
                                                    ErrorLogger.log(ex);
                                                }
                                            }
                                        });
                                    } catch (Exception ex2) {
                                        ErrorLogger.log(ex2);
                                    }
                                }
                            }).start();
                        }
                    } else {
                        VideoPlayerActivity.this.audioPreviewPlayer.start();
                        playButton();
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            // Each call creates a fresh player, prepared asynchronously. It starts once prepared,
            // and the listener is removed first so it fires only once.
            private void prepareAudio(File file) throws IOException {
                VideoPlayerActivity.this.audioPreviewPlayer = new MediaPlayer();
                VideoPlayerActivity.this.audioPreviewPlayer.setDataSource(VideoPlayerActivity.this.getSelf(), Uri.parse(file.getAbsolutePath()));
                VideoPlayerActivity.this.audioPreviewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        VideoPlayerActivity.this.audioPreviewPlayer.setOnPreparedListener(null);
                        VideoPlayerActivity.this.audioPreviewPlayer.start();
                    }
                });
                VideoPlayerActivity.this.audioPreviewPlayer.prepareAsync();
            }

            // Swaps the picture's click handler to one that pauses and then restores this
            // listener, so the next tap plays again. It then shows the pause glyph.
            private void playButton() {
                final View.OnClickListener originalClicker = this;
                picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            VideoPlayerActivity.this.pauseAudioPreview();
                            picture.setOnClickListener(originalClicker);
                            ViewUtils.showOneHideOther(playIcon, pauseIcon);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                });
                ViewUtils.showOneHideOther(pauseIcon, playIcon);
            }
        };
        // Used for rows bound while their track is already playing. A tap pauses and hands the
        // click back to the play handler.
        final View.OnClickListener pauseAudioClicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    VideoPlayerActivity.this.pauseAudioPreview();
                    picture.setOnClickListener(playAudioClicker);
                    ViewUtils.showOneHideOther(playIcon, pauseIcon);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        };
        // refreshItem rebinds rows, so the glyph and handler come from the JSON flag, not from
        // earlier view state.
        if (item.optBoolean("playing")) {
            ViewUtils.showOneHideOther(pauseIcon, playIcon);
            picture.setOnClickListener(pauseAudioClicker);
        } else {
            ViewUtils.showOneHideOther(playIcon, pauseIcon);
            picture.setOnClickListener(playAudioClicker);
        }
        // Each text line appears only when its key is present, otherwise it is hidden.
        holder.findView(R.id.name).setVisibility(item.has("name") ? 0 : 8);
        ((TextView) holder.findView(R.id.name)).setText(item.optString("name", ""));
        holder.findView(R.id.album).setVisibility(item.has("releaseName") ? 0 : 8);
        ((TextView) holder.findView(R.id.album)).setText(item.optString("releaseName", ""));
        holder.findView(R.id.performer).setVisibility(item.has("performer") ? 0 : 8);
        ((TextView) holder.findView(R.id.performer)).setText(item.optString("performer", ""));
        View selectedTextView = holder.findView(R.id.selected_text_view);
        AudioTrack track = this.selectedTrack;
        String trackId = track != null ? track.id : "";
        // Marks the row whose id matches selectedTrack, the track the automations response named
        // as current.
        if (item == null || !item.optString("id").equals(trackId)) {
            selectedTextView.setVisibility(View.GONE);
        } else {
            selectedTextView.setVisibility(View.VISIBLE);
        }
        // The row's picture is reset before loading so it does not show the previous image.
        picture.reset(false);
        picture.loadImage(item.optString("imageUrl")).loadWithCallback(null);
    }

    private void resetItemState(JSONObject item) {
    }

    /**
     * Clears preview state first. Without a connection it stops with a timeout message and leaves
     * the picker open. Otherwise it hides the picker, shows the loading state once the hide
     * animation ends, stops the video and saves the track with a null theme.
     */
    @Override
    public void onItemClick(ItemPickerPopup.PickerViewHolder holder, final JSONObject item, int position) {
        try {
            if (this.playingTrack != null) {
                this.playingTrack.put("playing", false);
                this.songPicker.refreshItem(this.playingPosition);
            }
            this.playingTrack = null;
            this.playingHolder = null;
            this.playingPosition = 0;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        if (!isConnected()) {
            DialogUtils.showMessageRes(this, R.string.timeout_error_message);
            return;
        }
        this.handler.removeCallbacksAndMessages(null);
        this.songPicker.hideAnimated(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                VideoPlayerActivity.this.hideBlackMask();
                VideoPlayerActivity.this.hideLoadingAnimated(true);
            }
        });
        this.playerView.stopPlayback();
        playTrack(this.tracksById.get(item.optString("id")).id, (String) null);
    }

    /**
     * A null trackId or themeId means keep the current one; saveExperienceSelection fills it from
     * the last known value.
     */
    public void playTrack(final String trackId, final String themeId) {
        // while the item is still being saved, apply the change once the update broadcast arrives
        if (CraftItemUtils.isSyncing(this.craftItem)) {
            this.pendingSave = new Runnable() {
                @Override
                public void run() {
                    VideoPlayerActivity.this.saveExperienceSelection(trackId, themeId);
                }
            };
        } else {
            saveExperienceSelection(trackId, themeId);
        }
    }

    /**
     * Empty arguments fall back to the last known ids. For example, playTrack(null, "t2") keeps
     * audioTrackId and sets themeId to "t2". When this.offlineId is 0, the current time in
     * milliseconds is used as the offline id for this save. The item is stored as an offline item,
     * then a SaveCraftJob is queued.
     */
    public void saveExperienceSelection(String newAtId, String newThemeId) {
        try {
            this.pendingSave = null;
            if (!TextUtils.isEmpty(newAtId)) {
                this.audioTrackId = newAtId;
                this.experience.put("audioTrackId", newAtId);
            } else {
                this.experience.put("audioTrackId", this.audioTrackId);
            }
            if (!TextUtils.isEmpty(newThemeId)) {
                this.themeId = newThemeId;
                this.experience.put("themeId", newThemeId);
            } else {
                this.experience.put("themeId", this.themeId);
            }
            long offlineId = this.offlineId != 0 ? this.offlineId : System.currentTimeMillis();
            this.craftItem.put("experience", this.experience);
            this.craftItem.put("offlineId", offlineId);
            SessionManager.getInstance().putOfflineItem(this.craftItem);
            CraftApplication.requireInstance().getJobManager().addJobInBackground(new SaveCraftJob(this.craftItem, CraftItemUtils.toOfflineId(offlineId), false));
        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    public boolean useDefaultLayout() {
        return false;
    }

    /**
     * Also used as the placeholder text before buffer percentages arrive.
     */
    public void showCreatingVideo() {
        this.loadingProgressText.setText(R.string.creating_video);
    }

    /**
     * Clears the prepared listener so a preview still preparing does not start after the pause.
     * Rewinding to 0 makes the next start replay from the beginning.
     */
    private void pauseAudioPreview() {
        if (this.audioPreviewPlayer != null) {
            this.audioPreviewPlayer.setOnPreparedListener(null);
            this.audioPreviewPlayer.pause();
            this.audioPreviewPlayer.seekTo(0);
        }
    }

    /**
     * Calling again first removes the previous picker's views. It then fetches the item's
     * automations without cache, which give the current track and theme ids and the lists of
     * tracks and themes. Every track's file download is queued at once, and the song picker is
     * built on the UI thread if the screen is not finishing.
     */
    private void loadAudioTracks() {
        if (this.songPicker != null) {
            this.musicPickerContainer.removeAllViews();
        }
        Api.getUncached("/api/video/editor/create-automations-simple.json", "craftItemId", Long.valueOf(this.craftItem.optLong("id")), "optimizeFor", "editor").submitAsync(new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                JSONObject videoAutomations = response.getJson().optJSONObject("result");
                VideoPlayerActivity.this.audioTrackId = videoAutomations.optString("audioTrackId");
                VideoPlayerActivity.this.themeId = videoAutomations.optString("themeId");
                VideoPlayerActivity.this.audioTracks = JsonResponseUtils.toJsonObjectList(videoAutomations.optJSONArray("audioTracks"));
                VideoPlayerActivity.this.themes = JsonResponseUtils.toJsonObjectList(videoAutomations.optJSONArray("themes"));
                if (VideoPlayerActivity.this.audioTracks != null) {
                    int count = VideoPlayerActivity.this.audioTracks.size();
                    for (int i = 0; i < count; i++) {
                        final JSONObject audioTrack = VideoPlayerActivity.this.audioTracks.get(i);
                        if (audioTrack != null) {
                            final AudioTrack track = new AudioTrack();
                            track.json = audioTrack;
                            track.id = audioTrack.optString("id");
                            // Queued immediately so files are often ready before the user opens
                            // the picker. The future lets onBindItem wait for the ones still
                            // downloading.
                            track.future = VideoPlayerActivity.this.downloadExecutor.submit(new Callable<File>() {
                                @Override
                                public File call() throws Exception {
                                    return downloadAsset();
                                }

                                public File downloadAsset() throws Exception {
                                    // imageView is set only when the user taps a track before its
                                    // download finishes. Otherwise no progress is drawn.
                                    if (track.imageView != null) {
                                        VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                track.imageView.showProgress();
                                            }
                                        });
                                    }
                                    ApiCall assetCall = Api.getWithTagAndListener("video-asset", audioTrack.optString("url"), new AssetProgressListener() {
                                        @Override
                                        public void onProgress(final int progress) {
                                            VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (track.imageView != null) {
                                                        track.imageView.setProgress(progress);
                                                    }
                                                }
                                            });
                                        }
                                    }, new Object[0]);
                                    // Runs synchronously on the executor thread that owns this
                                    // download.
                                    ApiResponse assetResponse = assetCall.execute();
                                    // A failed download is logged and reported in a toast if the
                                    // screen is still open. It then throws, so waiting on the
                                    // future fails and the preview never starts.
                                    if (assetResponse.getError() != null) {
                                        ErrorLogger.log(new VideoEditorFragment.VideoAssetNotFoundException("Failure trying to get "
                                                + track.id + " - [" + assetResponse.getError().toString() + "]"));
                                        if (VideoPlayerActivity.this.getSelf() != null
                                                && !VideoPlayerActivity.this.getSelf().isFinishing()) {
                                            ToastUtils.showErrorToast(VideoPlayerActivity.this.getSelf(), assetResponse.getError());
                                        }
                                        throw new IOException("Failure trying to get " + track.id);
                                    }
                                    File file = assetCall.getCacheFile();
                                    track.file = file;
                                    track.json.put("filePath", "file://" + file.getPath());
                                    return file;
                                }
                            });
                            String trackId = audioTrack.optString("id");
                            // The track whose id matches the current audioTrackId becomes
                            // selectedTrack, which onBindItem labels as selected.
                            if (VideoPlayerActivity.this.audioTrackId != null && trackId.equals(VideoPlayerActivity.this.audioTrackId)) {
                                VideoPlayerActivity.this.selectedTrack = track;
                            }
                            VideoPlayerActivity.this.tracksById.put(audioTrack.optString("id"), track);
                        }
                    }
                }
                VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (VideoPlayerActivity.this.getSelf() != null && !VideoPlayerActivity.this.getSelf().isFinishing()) {
                            VideoPlayerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Opening the picker enters immersive mode and pauses the
                                    // video. Closing it leaves immersive mode and releases the
                                    // preview player, so previews never outlive the picker.
                                    ItemPickerPopup.PickerBuilder<JSONObject> pickerBuilder = new ItemPickerPopup.PickerBuilder<JSONObject>(VideoPlayerActivity.this.getSelf(), VideoPlayerActivity.this.musicPickerContainer)
                                            .setTitle(LocalizedStrings.getString(R.string.song_picker_title, new Object[0]))
                                            .setTitleColor(ResourceUtils.getColor(R.color.white))
                                            .setListener(new ItemPickerPopup.PickerListener() {
                                                @Override
                                                public void onHidden() {
                                                    VideoPlayerActivity.this.setImmersiveMode(false);
                                                    VideoPlayerActivity.this.releaseMediaPlayer();
                                                }

                                                @Override
                                                public void onShown() {
                                                    VideoPlayerActivity.this.setImmersiveMode(true);
                                                    VideoPlayerActivity.this.pauseAudio();
                                                }
                                            })
                                            .setItems(VideoPlayerActivity.this.audioTracks)
                                            .setItemCallback(VideoPlayerActivity.this);
                                    VideoPlayerActivity.this.songPicker = pickerBuilder.build();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * White toolbar title over the dark video background.
     */
    @Override
    public int getToolbarTitleColor() {
        return ResourceUtils.getColor(R.color.core_white);
    }
}
