/*
 * Builds and keeps current the scrolling page of one craft item from its JSON: loadItemInternal
 * resets the media of the previous draw and then binds the cover, texts, reactions, materials,
 * direction steps and comments in that order. Rows of materials and directions come from reusable
 * containers that bind asynchronously, so each binder first checks a sequence taken when the bind
 * began and hides its row when that sequence is no longer current. Every direction medium lands in
 * imageViews and mediaList, and each video also lands in playbackItems, which onParentScrolled
 * walks to play what sits inside the viewport and pause the rest. pausePlayback, onResume and
 * runCoverDelayed share the paused flag and one pending Runnable, and the broadcast receiver
 * redraws reactions or comments only when an event names this page's item.
 */
package com.garralix.android.views.components;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.ImagePreviewActivity;
import com.garralix.android.common.AsyncLayoutInflater;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ReactionManager;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.TextViewUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.EmojiconDialog;
import com.garralix.android.views.ListItemHolder;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.ReusableListLinearLayout;
import com.garralix.android.views.actions.CollectionPicker;
import com.garralix.android.views.popup.AttachmentSearchPopup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scrolling page of one craft item: cover media, title and description, reactions, materials,
 * the direction steps and the comments. Its host (CraftItemFragment) drives it through
 * CraftItemPageListener: scroll offsets come in through onParentScrolled, and media playback,
 * layout and clicks go out through the listener.
 */
public class CraftItemPageView extends FrameLayout implements CollectionPicker.CollectionPickerListener {

    /**
     * What the page needs from its host, and what it reports back.
     */
    public interface CraftItemPageListener {
        /**
         * Called after each full draw with the page's own playbackItems list, the same list object
         * that resetState later clears.
         */
        void onPlaybackItemsChanged(CraftItemPageView pageView, List<CraftItemFragment.ScrollTarget> scrollTargets);

        void onCommentClicked(JSONObject comment, CommentView commentView, CraftItemPageView pageView);

        /**
         * top is the page's own top and descriptionHeight is the bottom of the description
         * container, or 0 when that container is absent; sent once per draw, after the next layout
         * pass.
         */
        void onLayoutChanged(CraftItemPageView pageView, int top, int descriptionHeight);

        /**
         * The page always passes null for deferredId from its favorite button.
         */
        void onFavoriteClicked(JSONObject item, String deferredId, CraftItemPageView pageView);

        void onChildItemSelected(JSONObject item, JSONObject parent, int position);

        void openItem(JSONObject item);

        void setToolbarTitle(String title);

        /**
         * Returning null makes the page fall back to a 4:3 size across its own width.
         */
        ViewUtils.Size getDirectionSizeValue();

        ObservableScrollView getScrollView();

        CollectionPicker getCollectionsPopup();

        EmojiconDialog getEmojiconDialog();

        Handler getHandler();

        int getCurrentScrollY();
    }

    /**
     * May be null; every call through it below is guarded except the emoji dialog lookup.
     */
    CraftItemPageListener listener;
    /**
     * The item being shown; compared by reference in bindItem and loadItemInternal, so an equal
     * but new object still counts as a different item.
     */
    JSONObject itemJson;
    boolean isCover;
    boolean viewTracked;
    /**
     * True once attachToActivity ran; loadItemInternal overwrites it with the value it is given.
     */
    boolean started;
    /**
     * While true, onParentScrolled only moves the cover and starts or pauses no direction video.
     */
    boolean paused;
    BaseActivity activity;
    BaseFragment hostFragment;
    AsyncLayoutInflater asyncLayoutInflater;
    LayoutInflater defaultLayoutInflater;
    /**
     * Every direction media of the page, in order, as the gallery shows them: id, directionNumber,
     * description and media. mediaCount is the next index into it.
     */
    JSONArray mediaList = new JSONArray();
    int mediaCount;
    /**
     * Every direction image view bound since the last resetState, videos included, so
     * pausePlayback and resetState can reach them all.
     */
    List<CustomImageView> imageViews = new ArrayList<>();
    /**
     * Only the direction videos; these are the entries onParentScrolled measures and plays.
     */
    List<CraftItemFragment.ScrollTarget> playbackItems = new ArrayList<>();
    /**
     * Read once in init and used as the gap above each attachment row after the first.
     */
    int halfInsetSpacing;
    /**
     * Runs the delayed pause of runCoverDelayed. A newer call replaces a pending one.
     */
    Handler handler = new Handler();
    /**
     * One shared instance, so removeCallbacks in onResume, runCoverDelayed and resetState can
     * cancel exactly what was posted.
     */
    Runnable pauseRunnable = this::pausePlayback;
    /**
     * Counts open attachment requests; the loading view shows while any is open.
     */
    int openMenus;

    private View toolbarSpace;
    private CustomImageView coverMediaImageView;
    private View titleArea;
    private TextView titleTextView;
    private View descriptionContainer;
    private TextView descriptionTextView;
    private ReactionsContainerView reactionsContainerView;
    private ViewGroup contentContainerLayout;
    private ReusableListLinearLayout materialsContainer;
    private ReusableListLinearLayout directionsContainer;
    private LinearLayout commentsContainer;
    private View loadingView;

    /**
     * Handed out through getCraftBroadcastReceiver; this class never registers it itself, so it
     * hears nothing until the host registers it.
     */
    private final BroadcastManagerHelper.ActionReceiver craftBroadcastReceiver = new BroadcastManagerHelper.ActionReceiver(
            BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE,
            BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_CREATE,
            BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_UPDATE,
            BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_DELETE,
            BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_REACTION) {
        @Override
        public void onCommentCreate(long craftItemOnlineId, JSONObject forumComment) {
            // Create, update and delete all lead to the same full redraw of the comments row.
            onCommentsChanged(craftItemOnlineId);
        }

        @Override
        public void onCommentUpdate(long craftItemOnlineId, JSONObject forumComment) {
            onCommentsChanged(craftItemOnlineId);
        }

        @Override
        public void onCommentDelete(long craftItemOnlineId, JSONObject forumComment) {
            onCommentsChanged(craftItemOnlineId);
        }

        @Override
        public void onToggleReaction(android.content.Intent intent, JSONObject subjectJson, String emojionePng, boolean isDeleted) {
            // Only a reaction on this page's item redraws the reactions row.
            if (itemJson != null && subjectJson != null && subjectJson.optLong("id") == itemJson.optLong("id")) {
                // Matched on the item's "id", whereas item updates below are matched on "rootId".
                bindReactions();
            }
        }

        @Override
        public void onItemUpdate(android.content.Intent intent, long id, long rootId, long offlineId, long parentRootId) {
            // The host reloads the item; this page only drops its cached playback of the old one.
            if (itemJson != null && rootId == itemJson.optLong("rootId")) {
                // Sets paused, so scroll events stop starting direction videos until onResume.
                pausePlayback();
            }
        }
    };

    public CraftItemPageView(Context context) {
        super(context);
        // All three constructors share init, so the inflaters and spacing exist before
        // onFinishInflate runs.
        init();
    }

    public CraftItemPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CraftItemPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The async inflater made here is also the sequence source that row binders use to tell a
     * current bind from a stale one.
     */
    private void init() {
        defaultLayoutInflater = LayoutInflater.from(getContext());
        asyncLayoutInflater = new AsyncLayoutInflater(getContext());
        halfInsetSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
    }

    @Override
    protected void onFinishInflate() {
        // Any of these lookups can return null when a layout lacks the id, which is why the
        // binders and getters check each view before use.
        super.onFinishInflate();
        toolbarSpace = findViewById(R.id.toolbar_space);
        coverMediaImageView = (CustomImageView) findViewById(R.id.cover_photo);
        titleArea = findViewById(R.id.title_area);
        titleTextView = (TextView) findViewById(R.id.text_view_title);
        descriptionContainer = findViewById(R.id.description_container);
        descriptionTextView = (TextView) findViewById(R.id.description_text_view);
        reactionsContainerView = (ReactionsContainerView) findViewById(R.id.reactions_container);
        contentContainerLayout = (ViewGroup) findViewById(R.id.content_container);
        materialsContainer = (ReusableListLinearLayout) findViewById(R.id.materials_container);
        directionsContainer = (ReusableListLinearLayout) findViewById(R.id.directions_container);
        commentsContainer = (LinearLayout) findViewById(R.id.comments_container);
        loadingView = findViewById(R.id.loading_view);
    }

    public void setCraftItemPageViewListener(CraftItemPageListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the item to show. The title shows at once; the rest is drawn by loadItemInternal once
     * the page is attached. With showCover the cover media starts loading as well.
     */
    public void bindItem(JSONObject item, boolean isRefreshing, boolean showCover, boolean isEditing) {
        // A null item leaves the page showing whatever it had.
        if (item == null) {
            return;
        }
        // Only a different object resets the media state; re-binding the same object keeps the
        // registered videos and gallery list.
        if (itemJson != item) {
            resetState();
        }
        itemJson = item;
        TextViewUtils.setText(titleTextView, item.optString("title"));
        if (showCover) {
            // The cover can load here before the page is attached; everything else waits for
            // loadItemInternal.
            bindCover();
        }
    }

    public void setIsCoverCraftItemPageView(boolean isCover) {
        this.isCover = isCover;
    }

    public boolean isCoverMode() {
        return isCover;
    }

    /**
     * Attaches the page to its screen and draws the item. Later binds go straight to
     * loadItemInternal, since isStarted() is then true.
     */
    public void attachToActivity(BaseActivity activity, BaseFragment hostFragment, Bundle savedInstanceState) {
        // savedInstanceState is not read by this method.
        this.activity = activity;
        this.hostFragment = hostFragment;
        started = true;
        if (itemJson != null) {
            // The rest of the flags are false: no refresh, so the media of an earlier bind of the
            // same object is kept.
            loadItemInternal(itemJson, false, true, false, false);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void setViewTracked(boolean viewTracked) {
        this.viewTracked = viewTracked;
    }

    public boolean isViewTracked() {
        return viewTracked;
    }

    /**
     * Records one view of the item, once per page.
     */
    public void trackView() {
        // The flag is set before the event is sent, so a second call records nothing until
        // setViewTracked(false) clears it.
        if (viewTracked || itemJson == null) {
            return;
        }
        viewTracked = true;
        EventTracker.trackEvent("craft_item_view", "id", itemJson.optLong("id"), "rootId", itemJson.optLong("rootId"));
    }

    public void setToolbarSpaceVisibility(int visibility) {
        if (toolbarSpace != null) {
            toolbarSpace.setVisibility(visibility);
        }
    }

    public CustomImageView getCoverMediaImageView() {
        return coverMediaImageView;
    }

    public View getTitleArea() {
        return titleArea;
    }

    public ViewGroup getContentContainerLayout() {
        return contentContainerLayout;
    }

    public ReactionsContainerView getReactionsContainerView() {
        return reactionsContainerView;
    }

    public BroadcastManagerHelper.ActionReceiver getCraftBroadcastReceiver() {
        return craftBroadcastReceiver;
    }

    /**
     * Returns 0 when the container is missing or not yet laid out.
     */
    public int getDescriptionContainerViewBottom() {
        return descriptionContainer != null ? descriptionContainer.getBottom() : 0;
    }

    public int getCoverPhotoImageViewBottom() {
        return coverMediaImageView != null ? coverMediaImageView.getBottom() : 0;
    }

    /**
     * Draws the whole item: cover, texts, reactions, materials, directions and comments. The media
     * of the previous draw is dropped first, and the host hears about the new playback items and
     * the new layout once it is measured.
     */
    public void loadItemInternal(JSONObject item, boolean isRefreshing, boolean started, boolean animate, boolean refreshPendingData) {
        // A null item is ignored and the current content stays.
        if (item == null) {
            return;
        }
        this.started = started;
        // A refresh of the same object still resets, so mediaCount starts again at 0 and gallery
        // indexes match the new draw.
        if (isRefreshing || itemJson != item) {
            resetState();
        }
        itemJson = item;
        TextViewUtils.setText(titleTextView, item.optString("title"));
        String description = item.optString("description");
        if (descriptionTextView != null) {
            TextViewUtils.setText(descriptionTextView, description);
            // An empty or missing description hides the text view instead of leaving an empty gap.
            descriptionTextView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        }
        // Order matters: bindDirections fills playbackItems, which must be complete before the
        // host is told about them below.
        bindCover();
        bindReactions();
        bindMaterials();
        bindDirections();
        bindComments();
        if (listener != null) {
            listener.onPlaybackItemsChanged(this, playbackItems);
        }
        // The listener removes itself on its first call, so each draw reports its layout exactly
        // once even though global layout fires often.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewUtils.removeGlobalLayoutListener(CraftItemPageView.this, this);
                if (listener != null) {
                    listener.onLayoutChanged(CraftItemPageView.this, getTop(), getDescriptionContainerViewBottom());
                }
            }
        });
    }

    /**
     * Redraws the parts that change while the item is shown: reactions and comments.
     */
    public void loadItemInternalRefresh() {
        // Nothing has been drawn yet, so there is nothing to refresh.
        if (itemJson == null) {
            return;
        }
        // Cover, texts, materials and directions are left as they are, so media playback is not
        // disturbed.
        bindReactions();
        bindComments();
    }

    /**
     * The cover scrolls at half speed, and playback follows what is on screen.
     */
    public void onParentScrolled(int scrollY, int dy, int scrollBaseHeight, int toolbarTranslation) {
        if (coverMediaImageView != null) {
            // Negative overscroll is clamped to 0; for example scrollY 600 moves the cover down
            // 300 px while the content moves up 600, giving the half-speed effect.
            coverMediaImageView.setTranslationY(Math.max(0, scrollY) / 2f);
        }
        if (paused) {
            return;
        }
        // The viewport is stretched upward by the toolbar offset; for example scrollY 1000,
        // toolbarTranslation 100 and scrollBaseHeight 800 give a viewport from 900 to 1800.
        int viewportTop = scrollY - toolbarTranslation;
        int viewportBottom = scrollY + scrollBaseHeight;
        for (CraftItemFragment.ScrollTarget target : playbackItems) {
            CustomImageView mediaView = target.mediaView;
            if (mediaView == null) {
                continue;
            }
            // Positions are taken relative to this page, so they share the coordinate space of
            // scrollY.
            int top = ViewUtils.getAbsoluteTop(mediaView) - ViewUtils.getAbsoluteTop(this);
            target.top = top;
            target.bottom = top + mediaView.getHeight();
            // A video plays while at least half of it is inside the viewport.
            float middle = (target.top + target.bottom) / 2f;
            // distance is only stored on the target here; with the viewport 900 to 1800, a video
            // from 1500 to 1900 has middle 1700, distance 350, and plays.
            target.distance = Math.abs(middle - (viewportTop + viewportBottom) / 2f);
            boolean visible = middle >= viewportTop && middle <= viewportBottom;
            if (visible) {
                playPlaybackItem(target);
            } else {
                // Videos whose middle has left the viewport pause, so at most the videos near the
                // screen play at once.
                mediaView.pausePlayback();
            }
        }
    }

    public void onResume() {
        paused = false;
        // Resuming does not start a video itself; the next onParentScrolled does that.
        handler.removeCallbacks(pauseRunnable);
    }

    public void pausePlayback() {
        paused = true;
        // Every direction view is paused, not just the videos in playbackItems, which also covers
        // a video removed after an error.
        for (CustomImageView imageView : imageViews) {
            imageView.pausePlayback();
        }
        if (coverMediaImageView != null) {
            coverMediaImageView.pausePlayback();
        }
    }

    /**
     * Pauses playback after delayMs, unless the page resumes first.
     */
    public void runCoverDelayed(long delayMs) {
        // Cancelling first means only the newest delay counts; two calls of 500 and 2000 ms pause
        // once, after 2000 ms.
        handler.removeCallbacks(pauseRunnable);
        handler.postDelayed(pauseRunnable, delayMs);
    }

    /**
     * Stops and forgets every media of the page, so the next draw starts from index 0.
     */
    public void resetState() {
        // A pending delayed pause is dropped so it cannot fire on the next item's media.
        handler.removeCallbacks(pauseRunnable);
        for (CustomImageView imageView : imageViews) {
            // Stopped rather than paused, since these views are about to be forgotten or rebound.
            imageView.stopPlayback();
        }
        imageViews.clear();
        playbackItems.clear();
        // A new array rather than clearing the old one, so a gallery already started with the old
        // list keeps its own.
        mediaList = new JSONArray();
        mediaCount = 0;
    }

    public AsyncLayoutInflater getAsyncLayoutInflater() {
        return asyncLayoutInflater;
    }

    public LayoutInflater getDefaultLayoutInflater() {
        return defaultLayoutInflater;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The width of a direction's media: the page width less the content padding.
     */
    public int getDirectionWidth() {
        // Takes the width from getDirectionSize, so it is the host's width when the host supplies
        // one and otherwise the page or screen width.
        return getDirectionSize().width;
    }

    public ViewUtils.Size getDirectionSize() {
        if (listener != null) {
            // The host's size wins whenever it is non-null.
            ViewUtils.Size size = listener.getDirectionSizeValue();
            if (size != null) {
                return size;
            }
        }
        // Before the first layout getWidth() is 0, so the display width stands in; 1080 px then
        // gives a 4:3 height of 810 px.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        // Without a size from the host, media are 4:3 across the page.
        return new ViewUtils.Size(width, Math.round(width * 3 / 4f));
    }

    /**
     * Registers a direction video for scroll-driven playback.
     */
    public CraftItemFragment.ScrollTarget addPlaybackItem(CustomImageView mediaView) {
        CraftItemFragment.ScrollTarget target = new CraftItemFragment.ScrollTarget();
        target.mediaView = mediaView;
        // Only videos are registered here; top, bottom and distance are filled in later by
        // onParentScrolled.
        target.isVideo = true;
        playbackItems.add(target);
        return target;
    }

    /**
     * Makes a media zoomable through the host.
     */
    public void addMediaRegion(CustomImageView mediaView, boolean isLeftAligned, boolean isVideo) {
        // With any other listener type the media simply gets no zoom handling.
        if (listener instanceof CraftItemFragment) {
            ((CraftItemFragment) listener).addZoomTarget(mediaView, isLeftAligned, isVideo);
        }
    }

    public void playPlaybackItem(CraftItemFragment.ScrollTarget target) {
        // Skipping a view already playing keeps repeated scroll events from restarting it.
        if (target != null && target.mediaView != null && !target.mediaView.isPlaying()) {
            target.mediaView.play();
        }
    }

    /**
     * A tap on a direction video pauses it while it plays, and plays it otherwise.
     */
    private void onVideoClicked(CraftItemFragment.ScrollTarget target) {
        if (target == null || target.mediaView == null) {
            return;
        }
        // Toggles on the current playing state, so a second tap undoes the first.
        if (target.mediaView.isPlaying()) {
            target.mediaView.pausePlayback();
        } else {
            playPlaybackItem(target);
        }
    }

    /**
     * A video that fails is logged and taken out of scroll playback; its retry button plays it
     * again.
     */
    private void onVideoError(Throwable t, CraftItemFragment.ScrollTarget target) {
        ErrorLogger.log(t);
        // Out of playbackItems, scrolling no longer restarts the failing video, yet it stays in
        // imageViews so pause and reset still reach it.
        playbackItems.remove(target);
        if (target != null && target.mediaView != null) {
            target.mediaView.pausePlayback();
        }
    }

    /**
     * Shows the loading view while an attachment opens; closeMenu hides it again.
     */
    public void openMenu() {
        // A counter rather than a flag, so two attachments opening at once keep the loading view
        // until both finish.
        openMenus++;
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void closeMenu() {
        // Clamped at zero, so extra closes never make the count negative; after two opens and one
        // close the loading view still shows.
        if (openMenus > 0) {
            openMenus--;
        }
        if (openMenus == 0 && loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    private void bindCover() {
        if (coverMediaImageView == null || itemJson == null) {
            return;
        }
        // An item without "coverMedia" hides the cover view entirely.
        JSONObject coverMedia = itemJson.optJSONObject("coverMedia");
        if (coverMedia == null) {
            coverMediaImageView.setVisibility(View.GONE);
            return;
        }
        coverMediaImageView.setVisibility(View.VISIBLE);
        ViewUtils.Size size = getDirectionSize();
        // The cover loops, unlike the step videos, which are also set to loop but only play when
        // scrolled into view.
        coverMediaImageView.setVideoLoop(true);
        // Loaded at the direction size, so the cover matches the width of the step media.
        coverMediaImageView.loadJsonSized(coverMedia, size.width, size.height).clearLoadCallback();
    }

    private void bindReactions() {
        if (reactionsContainerView == null || itemJson == null) {
            return;
        }
        // The current user id lets the row show which reactions are the user's own.
        reactionsContainerView.bindReactions(itemJson, SessionManager.getInstance().getUserId());
        // A fresh listener is set on every bind, so it always acts on the current itemJson.
        reactionsContainerView.setReactionsContainerViewListener(new ReactionsContainerView.ReactionsContainerViewListener() {
            @Override
            public void onShareClicked(View v) {
                if (listener instanceof CraftItemFragment) {
                    ((CraftItemFragment) listener).checkExperience(itemJson);
                }
            }

            @Override
            public void onReactionSelected(View v, String reaction) {
                activity.runWhenLoggedIn(() -> {
                    // The reaction is applied to the local JSON and redrawn before the server
                    // call, so the row updates at once; remove records whether this tap took the
                    // reaction away.
                    boolean remove = ReactionManager.applyReaction(itemJson, SessionManager.getInstance().getUserId(), reaction);
                    bindReactions();
                    // The request runs on the shared single-thread executor, off the UI thread,
                    // and its result is not read here.
                    CraftApplication.singleExecutor.submit(() -> Api.reactFromJson(itemJson, reaction, remove).execute());
                });
            }

            @Override
            public void onFavoriteClicked(View v) {
                if (listener != null) {
                    listener.onFavoriteClicked(itemJson, null, CraftItemPageView.this);
                }
            }

            @Override
            public void onAddReactionClicked(View v) {
                EmojiconDialog dialog = listener.getEmojiconDialog();
                // The dialog is shared through the host, so its listener is replaced on every
                // open.
                dialog.setListener(emoji -> {
                    dialog.dismiss();
                    activity.runWhenLoggedIn(() -> {
                        ReactionManager.setCurrentReaction(itemJson, emoji.getEmoji());
                        // Reuses the tap path, so a picked emoji is applied, redrawn and sent the
                        // same way as a tapped one.
                        onReactionSelected(v, emoji.getEmoji());
                    });
                });
                dialog.show();
            }
        });
    }

    /**
     * One text row per material, across all material groups.
     */
    private void bindMaterials() {
        if (materialsContainer == null) {
            return;
        }
        // Each row binder keeps this generation and hides its row when the sequence is no longer
        // current, so a later bind wins over rows still inflating for an earlier one.
        final int generation = asyncLayoutInflater.nextSequence();
        int count = 0;
        // itemJson is already set by loadItemInternal, the only caller; missing levels of the path
        // simply give zero rows.
        JSONObject verticalDetail = itemJson.optJSONObject("verticalDetail");
        JSONObject ingredientGroups = verticalDetail != null ? verticalDetail.optJSONObject("ingredientGroups") : null;
        JSONArray groups = ingredientGroups != null ? ingredientGroups.optJSONArray("list") : null;
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                JSONArray ingredients = group != null ? group.optJSONArray("ingredients") : null;
                if (ingredients == null) {
                    continue;
                }
                // count runs across all groups, so two groups of 3 and 2 materials fill rows 0 to
                // 4.
                for (int j = 0; j < ingredients.length(); j++) {
                    JSONObject ingredient = ingredients.optJSONObject(j);
                    if (ingredient == null) {
                        continue;
                    }
                    final String text = ingredient.optString("text");
                    materialsContainer.addItem(count, asyncLayoutInflater, R.layout.text_view_ingredient_description, new ReusableListLinearLayout.ItemBinder() {
                        @Override
                        public void onBind(ListItemHolder holder, View convertView, int position) {
                            if (!asyncLayoutInflater.isCurrentSequence(generation)) {
                                convertView.setVisibility(View.GONE);
                                return;
                            }
                            TextViewUtils.setText((TextView) holder.rootView, text);
                        }
                    });
                    // Null entries are skipped without taking a row index, so rows stay
                    // contiguous.
                    count++;
                }
            }
        }
        // Rows left from a longer earlier item are hidden; with 5 materials this hides from row 5
        // on.
        materialsContainer.hideFrom(count);
        materialsContainer.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * One row per direction step, numbered across all direction groups.
     */
    private void bindDirections() {
        if (directionsContainer == null) {
            return;
        }
        // This value is what each direction binder passes to isCurrentSequence before filling its
        // row.
        final int asyncLayoutId = asyncLayoutInflater.getActiveCount();
        int directionNumber = 0;
        JSONObject verticalDetail = itemJson.optJSONObject("verticalDetail");
        JSONObject directionGroups = verticalDetail != null ? verticalDetail.optJSONObject("directionGroups") : null;
        JSONArray groups = directionGroups != null ? directionGroups.optJSONArray("list") : null;
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                JSONArray directions = group != null ? group.optJSONArray("directions") : null;
                if (directions == null) {
                    continue;
                }
                for (int j = 0; j < directions.length(); j++) {
                    JSONObject direction = directions.optJSONObject(j);
                    if (direction == null) {
                        continue;
                    }
                    JSONArray medias = direction.optJSONArray("medias");
                    // Steps are numbered from 1 across all groups, so groups of 2 and 3 steps show
                    // numbers 1 to 5 in rows 0 to 4.
                    addDirectionRow(directionNumber, asyncLayoutId, directionNumber + 1, R.layout.view_direction, direction,
                            direction.optString("text"), direction.optString("title"), medias != null ? medias.length() : 0, medias);
                    directionNumber++;
                }
            }
        }
        // Hides direction rows left over from a longer earlier item.
        directionsContainer.hideFrom(directionNumber);
    }

    private void addDirectionRow(int index, final int asyncLayoutId, final int directionNumber, final int layoutId, final JSONObject direction,
                                 final String description, final String title, final int imageCount, final JSONArray mediaArray) {
        directionsContainer.addItem(index, asyncLayoutInflater, layoutId, new ReusableListLinearLayout.ItemBinder() {
            @Override
            public void onBind(ListItemHolder holder, View rootView, int pos)
            {
                // A binder from an outdated sequence hides its row and binds nothing.
                boolean layoutLoaded = getAsyncLayoutInflater().isCurrentSequence(asyncLayoutId);
                if (!layoutLoaded) {
                    rootView.setVisibility(View.GONE);
                    return;
                }
                TextView numberView = (TextView)holder.findCachedView(com.garralix.android.R.id.text_view_direction_number);
                TextViewUtils.setText(numberView, Integer.toString(directionNumber));
                // The extras (title, description, attachments, divider) are only touched for the
                // standard step layout.
                boolean hasExtrasContainer = layoutLoaded && layoutId == com.garralix.android.R.layout.view_direction;
                if (hasExtrasContainer)
                {
                    View lastStepView = holder.viewCache.get(com.garralix.android.R.id.last_step_view);
                    if (lastStepView != null)
                        lastStepView.setVisibility(View.GONE);
                    holder.findCachedView(com.garralix.android.R.id.extras_container).setVisibility(View.VISIBLE);
                    // The first step hides its top divider but keeps its space, so every row lines
                    // up the same.
                    if (directionNumber == 1)
                        holder.findCachedView(com.garralix.android.R.id.top_divider_view).setVisibility(View.INVISIBLE);
                    TextView descriptionView = (TextView)holder.findCachedView(com.garralix.android.R.id.text_view_direction_description);
                    boolean hasDescription = TextUtils.isEmpty(description) ^ true;
                    if (!hasDescription)
                    {
                        descriptionView.setVisibility(View.GONE);
                    } else
                    {
                        TextViewUtils.setText(descriptionView, description);
                        // 0 is View.VISIBLE, so this branch always shows the description.
                        descriptionView.setVisibility(hasDescription ? 0 : View.GONE);
                    }
                    TextView titleView = (TextView)holder.findCachedView(com.garralix.android.R.id.text_view_direction_title);
                    boolean hasTitle = TextUtils.isEmpty(title) ^ true;
                    if (!hasTitle)
                    {
                        titleView.setVisibility(View.GONE);
                    } else
                    {
                        TextViewUtils.setText(titleView, title);
                        // As above, 0 is View.VISIBLE.
                        titleView.setVisibility(hasTitle ? 0 : View.GONE);
                    }
                }
                ReusableListLinearLayout mediaContainer = (ReusableListLinearLayout)holder.findCachedView(com.garralix.android.R.id.direction_media_container);
                if (imageCount > 0)
                {
                    mediaContainer.setVisibility(View.VISIBLE);
                    // The same width that getDirectionSize returns, so layout width and preview
                    // width agree.
                    int screenWidth = getDirectionWidth();
                    final int marginBottom = ResourceUtils.getDimensionPixelSize(com.garralix.android.R.dimen.spacing_inset_half);
                    for (int i = 0; i < imageCount; i++)
                    {
                        JSONObject object = mediaArray.optJSONObject(i);
                        if (object != null)
                        {
                            // The gallery index is read before the increment, so the first medium
                            // of the page is index 0 in mediaList.
                            int mediaIndex = mediaCount;
                            try
                            {
                                // Each gallery entry carries the step's id, number and description
                                // next to the media, so the preview can label it.
                                JSONObject item = new JSONObject();
                                item.putOpt("id", direction.optLong("id"));
                                item.putOpt("directionNumber", Integer.valueOf(directionNumber));
                                item.putOpt("description", description);
                                item.putOpt("media", object);
                                mediaList.put(item);
                                mediaCount++;
                            }
                            catch (Exception e)
                            {
                                ErrorLogger.log(e);
                            }
                            final boolean isVideo = object.optBoolean("isVideo", false);
                            // "p" is the width-to-height ratio: at width 1080 and p 1.5 the view
                            // gets height 720.
                            float aspectRatio = (float)object.optDouble("p", -1D);
                            int height = Math.round(screenWidth / aspectRatio);
                            final Activity activity = getActivity();
                            // Without an activity, binding stops here, leaving the remaining media
                            // and this step's attachments unbound.
                            if (activity == null)
                                return;
                            if (activity.getApplicationContext() == null)
                                return;
                            final String imageUrl = object.optString("url");
                            final int index = i;
                            // obtainView reuses the child at this index when one exists, so
                            // rebinding does not pile up image views.
                            ListItemHolder imageViewHolder = mediaContainer.obtainView(index, getDefaultLayoutInflater(), com.garralix.android.R.layout.view_direction_image_view);
                            final CustomImageView imageView = (CustomImageView)imageViewHolder.rootView;
                            // Step media are muted and prepared only on demand; playback is
                            // started by scrolling or by a tap.
                            imageView.setAudioEnabled(false);
                            imageView.setAutoPrepareVideo(false);
                            imageView.setVideoLoop(true);
                            // Added on every bind of the row, which is how pausePlayback and
                            // resetState find this view.
                            imageViews.add(imageView);
                            final CraftItemFragment.ScrollTarget target;
                            if (isVideo)
                            {
                                // Only videos join scroll-driven playback; images keep a null
                                // target.
                                target = addPlaybackItem(imageView);
                                imageView.setOnErrorListener(new CustomImageView.ErrorListener() {
                                    @Override
                                    public void onError(Throwable t) {
                                        onVideoError(t, target);
                                    }

                                    @Override
                                    public void onRetry(View view) {
                                        // Retry calls play directly, since the failed video is no
                                        // longer in playbackItems.
                                        playPlaybackItem(target);
                                    }
                                });
                            } else
                            {
                                target = null;
                            }
                            addMediaRegion(imageView, false, isVideo);
                            ViewUtils.Size size = getDirectionSize();
                            final int width = size.width;
                            final int height2 = size.height;
                            // The layout height uses the aspect ratio, while width and height2
                            // below keep the plain direction size for the preview.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, height);
                            params.setMargins(0, 0, 0, marginBottom);
                            imageView.setLayoutParams(params);
                            int previewWidth = size.width;
                            int previewHeight = Math.round((float)size.width / aspectRatio);
                            // Captures the gallery index and direction size of this medium, so a
                            // tap opens the right slot.
                            imageView.setOnClickListener(view -> showImagePreview(isVideo, target, imageUrl, mediaIndex, width, height2, view));
                            imageView.loadJsonSized(object, previewWidth, previewHeight).loadWithCallback(new CustomImageView.LoadCallback() {
                                @Override
                                public void onLoaded() {
                                    // do nothing
                                }

                                @Override
                                public void onFailed() {
                                    // do nothing
                                }
                            });
                        }
                    }
                    // Hides media views left from a step that had more media before.
                    mediaContainer.hideFrom(imageCount);
                } else
                {
                    // A step without media collapses its media area.
                    mediaContainer.setVisibility(View.GONE);
                }
                if (hasExtrasContainer)
                {
                    JSONArray attachmentsArray = direction.optJSONArray("attachments");
                    final ReusableListLinearLayout container = (ReusableListLinearLayout)holder.findCachedView(com.garralix.android.R.id.attachments_container);
                    if (attachmentsArray != null && attachmentsArray.length() > 0)
                    {
                        container.setVisibility(View.VISIBLE);
                        int count = attachmentsArray.length();
                        for (int i = 0; i < count; i++)
                        {
                            final JSONObject attachment = attachmentsArray.optJSONObject(i);
                            if (attachment != null)
                            {
                                ListItemHolder viewHolder = container.obtainView(i, getDefaultLayoutInflater(), com.garralix.android.R.layout.list_item_attachment_editor);
                                // The image size is applied once per holder; the bound flag keeps
                                // reused rows from doing it again.
                                if (!viewHolder.bound)
                                {
                                    AttachmentSearchPopup.applyImageSize(viewHolder.rootView);
                                    viewHolder.bound = true;
                                }
                                AttachmentSearchPopup.bindItemView(getContext(), viewHolder.rootView, attachment);
                                // The clear button of the shared attachment layout is hidden,
                                // since attachments here can only be opened.
                                viewHolder.rootView.findViewById(com.garralix.android.R.id.btn_clear_container).setVisibility(View.GONE);
                                viewHolder.rootView.findViewById(com.garralix.android.R.id.touch_feedback_view).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Shown before the request starts; either callback hides
                                        // it again through closeMenu.
                                        openMenu();
                                        IntentLauncher.openCraftItemWithCallback(getContext(), attachment, new ApiCallback() {
                                            @Override
                                            public void onComplete(ApiResponse response) {
                                                closeMenu();
                                            }

                                            @Override
                                            public void onResponse(ApiResponse response) {
                                                closeMenu();
                                            }
                                        });
                                    }
                                });
                                // MATCH_PARENT width and WRAP_CONTENT height; only attachments
                                // after the first get the half-inset top gap.
                                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-1, -2);
                                if (i > 0)
                                    param.topMargin = halfInsetSpacing;
                                viewHolder.rootView.setLayoutParams(param);
                            }
                        }

                        // Hides attachment rows from a previous bind that had more.
                        container.hideFrom(count);
                    } else
                    {
                        container.setVisibility(View.GONE);
                    }
                    final View divider = holder.findCachedView(com.garralix.android.R.id.number_divider_vertical);
                    // Reset to 0 first so a reused row does not keep the taller height of its
                    // previous step while measuring.
                    divider.setMinimumHeight(0);
                    // After layout the vertical divider is stretched to the row's full measured
                    // height, and the listener removes itself after that one call.
                    holder.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewUtils.removeGlobalLayoutListener(holder.rootView, this);
                            int totalHeight = holder.rootView.getMeasuredHeight();
                            divider.setMinimumHeight(totalHeight);
                        }
                    });
                }
            }

            private void showImagePreview(boolean isVideo, CraftItemFragment.ScrollTarget target, String imageUrl, int index, int width, int height, View selectedImageView)
            {
                if (getActivity() == null)
                    return;
                // A tap on a video toggles playback instead of opening the preview.
                if (isVideo)
                {
                    onVideoClicked(target);
                    return;
                }
                if (mediaList != null && mediaList.length() > 0)
                {
                    // With the direction size 1080 by 810 the gallery gets a ratio of 1.333 and
                    // opens at this medium's index in mediaList.
                    float aspectRatio = (float)width / (float)height;
                    ImagePreviewActivity.startGallery(getActivity(), imageUrl, index, mediaList, aspectRatio, width, height, null, true);
                    return;
                } else
                {
                    // Reached only when mediaList is empty, and then the single image opens alone.
                    ImagePreviewActivity.startWithSize(getActivity(), imageUrl, width, height, null, true);
                    return;
                }
            }
        });
    }

    /**
     * The item was saved to a collection from the favorite button: the reactions row shows the new
     * state.
     */
    @Override
    public void onSelected(JSONObject item) {
        // The item JSON passed in is not read; the row is redrawn from itemJson.
        bindReactions();
    }

    @Override
    public void onItemChanged(JSONObject oldValue, JSONObject newValue, int position) {
        if (listener != null) {
            // newValue goes to the host as the item and oldValue as its parent, with the position
            // unchanged.
            listener.onChildItemSelected(newValue, oldValue, position);
        }
    }

    /**
     * One CommentView per top-level comment of the item's thread. A tap goes to the host.
     */
    private void bindComments() {
        if (commentsContainer == null) {
            return;
        }
        // The comments are rebuilt from scratch each time, so no view from an earlier bind
        // survives.
        commentsContainer.removeAllViews();
        JSONObject threadReference = itemJson.optJSONObject("threadReference");
        JSONArray comments = threadReference != null ? threadReference.optJSONArray("comments") : null;
        // No thread, no comment array or an empty one hides the whole comments section.
        if (comments == null || comments.length() == 0) {
            commentsContainer.setVisibility(View.GONE);
            return;
        }
        commentsContainer.setVisibility(View.VISIBLE);
        // Read once for the whole list, so every comment is drawn against the same user.
        long userId = SessionManager.getInstance().getUserId();
        for (int i = 0; i < comments.length(); i++) {
            final JSONObject comment = comments.optJSONObject(i);
            // Null entries are skipped and leave no gap.
            if (comment == null) {
                continue;
            }
            final CommentView commentView = new CommentView(getContext(), true);
            commentView.bindComment(comment, new ArrayList<>(), userId, null);
            // Each listener captures its own comment and view, so the host learns which row was
            // tapped.
            commentView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCommentClicked(comment, commentView, CraftItemPageView.this);
                }
            });
            commentsContainer.addView(commentView);
        }
    }

    /**
     * A comment change on this page's item redraws the comments.
     */
    private void onCommentsChanged(long craftItemOnlineId) {
        // Matched on "id", the online id of the item, like the reaction events.
        if (itemJson != null && craftItemOnlineId == itemJson.optLong("id")) {
            bindComments();
        }
    }
}
