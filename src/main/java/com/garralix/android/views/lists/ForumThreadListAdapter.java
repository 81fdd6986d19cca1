/*
 * Shows one forum's threads in a RecyclerView, loaded from the forum thread list endpoint with a
 * size of 20 and paging turned off, and lets the user vote on each thread from its row. Each
 * refresh sets a flag so that the next loaded response puts a subscribe switch row at the top,
 * built from that response's "subscribed" field. Inserts and comment-count updates that arrive
 * while a load is running are queued and replayed in order once the page has loaded. A thread
 * row's holder changes the vote and vote sum locally at once and sends the vote on a shared
 * background thread. If the request fails, the holder reverses the same arithmetic and rebinds on
 * the main thread.
 */
package com.garralix.android.views.lists;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.FontProvider;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.MainThreadExecutor;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.SubscribeViewHolder;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumThreadListAdapter extends RemoteListAdapter {

    /**
     * Static and single-threaded, so vote requests from every adapter instance run one at a time,
     * in the order they were submitted.
     */
    public static Executor executor = Executors.newSingleThreadExecutor();
    // Changes requested while loading; run by runPendingActions
    LinkedList<Runnable> pendingActions = new LinkedList<>();

    /**
     * threadType is handed to every thread holder, which uses it as its locale tag; forumId
     * selects the list and the subscription target.
     */
    String threadType; long forumId;
    /**
     * -1 means the color has not been read from resources yet; updateVoteColors fills it on first
     * use and all holders share it afterwards.
     */
    static int selectedArrowColor = -1;

    static int arrowColor = -1;

    /**
     * The first load starts straight from the constructor, so the fields are set before refresh()
     * runs.
     */
    public ForumThreadListAdapter(RecyclerView emptyReplacement, SwipeRefreshLayout refreshLayout, Long forumId, String type) {
        super(emptyReplacement, refreshLayout, false);
        this.forumId = forumId; this.threadType = type;

        refresh();
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int type) {
        // Only row type 2 gets a thread holder here; any other type falls through to null.
        switch (type) {
            case 2:
                return createThreadHolder(parent, threadType);
        }

        return null;
    }

    @Override
    public int getStatus() {
        return 4;
    }

    @Override
    public boolean isPagingEnabled() {
        return false;
    }

    @Override
    public ApiCall createRequest() {
        // The flag argument comes from isLoadingStateFour(); the query asks for 20 threads of this
        // forum.
        return Api.getWithFlag("/api/forum/thread/list.json", isLoadingStateFour(),
                "size", "20",
                "forumId", forumId
        );
    }

    /**
     * Set on every refresh and cleared by the first non-null loaded response, so each refresh adds
     * exactly one subscribe switch row.
     */
    boolean awaitingSubscribeState;

    private static final int TYPE_SUBSCRIBE = 26;

    /**
     * Subscription state from the last response that carried the switch, passed to the switch
     * holder when it is created.
     */
    boolean subscribed;

    @Override
    public int getRowType(int position) {
        // Checks the bounds first so that positions past the loaded items, such as footer rows, go
        // to the superclass.
        if (getItems().size() > 0 && position < getItems().size()) {
            JSONObject item = (JSONObject) getItems().get(position);
            if (item != null && "subscribe_switch".equals(item.optString("type"))) {
                return TYPE_SUBSCRIBE;
            }


        }
        return super.getRowType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (type == TYPE_SUBSCRIBE) {
            String hint = LocalizedStrings.getLocalizedString(CraftApplication.requireInstance().getCurrentLocale(), R.string.notify_about_new_discussions);
            // The switch holder gets the current subscription state and a hint in the app's
            // current locale, with "forum" as the subscription kind.
            return SubscribeViewHolder.create(parent, forumId, "forum", subscribed, hint);
        }

        return super.onCreateViewHolder(parent, type);
    }

    @Override
    public void refresh(boolean left) {
        // Sets the flag before the superclass starts the reload, so the response that follows will
        // insert a new switch row.
        awaitingSubscribeState = true;
        super.refresh(left);
    }

    @Override
    public void onItemLoaded(JSONObject items) {
        // The superclass handles the response first; the switch is then inserted at index 0, ahead
        // of the loaded threads.
        super.onItemLoaded(items);

        try {
            if (items != null && awaitingSubscribeState) {
                awaitingSubscribeState = false;

                // A missing "subscribed" field counts as not subscribed.
                subscribed = items.optBoolean("subscribed", false);
                getItems().add(0, JsonResponseUtils.createSubscribeSwitch(subscribed));
                notifyDataSetChanged();
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    @Override
    public void onItemInserted(JSONObject item, int position) {
        // Unread threads have their id recorded with SessionManager before the item is added.
        if (isUnread(item)) {
            SessionManager.addPendingLongId(item.optLong("id"));
        }

        // The item is appended to the end of the list, and the change is then signalled for the
        // given position.
        getItems().add(item);
        notifyItemChanged(position);
    }

    @Override
    public void onPageLoaded(JSONObject items) {
        super.onPageLoaded(items);

        // Drains the queue under the same lock that insertThread and updateCommentStats use to add
        // to it, running the queued actions in the order they were added.
        synchronized (pendingActions) {
            while (!pendingActions.isEmpty()) {
                pendingActions.poll().run();
            }
        }
    }

    public ThreadViewHolder createThreadHolder(ViewGroup parent, String type) {
        View threadView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_forum_thread, parent, false);
        ThreadViewHolder holder = new ForumThreadListAdapter.ThreadViewHolder(threadView);
        holder.threadType = type;
        return holder;
    }

    public boolean isUnread(JSONObject thread) {
        // A thread with no "read" field counts as unread.
        return !thread.optBoolean("read", false);
    }

    public void insertThread(JSONObject thread, int index) {
        // While a load is running the insert is deferred until onPageLoaded, so it applies to the
        // list that results from the load rather than the one being replaced.
        if (loading) {
            synchronized (pendingActions) {
                pendingActions.add(() -> insertNow(thread, index));
            }
        } else {
            addThreadAt(thread, index);
        }
    }

    private void insertNow(JSONObject thread, int index) {
        addThreadAt(thread, index);
    }

    private void addThreadAt(JSONObject thread, int index) {
        // The index must lie between 0 and the current size, or List.add throws.
        items.add(index, thread);
        notifyDataSetChanged();
    }

    public void updateCommentStats(long threadId, long lastCommentedValue) {
        // Same deferral as insertThread: while a load is running the update waits in
        // pendingActions until the page has loaded.
        if (loading) {
            synchronized (pendingActions) {
                pendingActions.add(() -> updateCommentStatsNow(threadId, lastCommentedValue));
            }
        } else {
            applyCommentStats(threadId, lastCommentedValue);
        }
    }

    private void updateCommentStatsNow(long threadId, long lastCommentedValue) {
        applyCommentStats(threadId, lastCommentedValue);
    }

    private void applyCommentStats(long threadId, long lastCommentedValue) {
        int updateIndex = -1;
        int i = 0;

        // Linear scan that stops at the first "forum_thread" item with the matching id; any other
        // row type is skipped even if its id matches.
        while (i < items.size()) {
            JSONObject existing = items.get(i);
            String type = existing.optString("type");
            long id = existing.optLong("id", -1);
            if ("forum_thread".equals(type) && id == threadId) {
                updateIndex = i;

                try {
                    // Stores the new last-comment value and adds one to the comment count.
                    // Example: a commentCount of 4 becomes 5; a missing count becomes 0 + 1 = 1.
                    existing.put("lastCommented", lastCommentedValue);
                    existing.put("commentCount", existing.optLong("commentCount", 0) + 1);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                break;
            }
            i++;
        }

        // Nothing is signalled when no thread matches.
        if (updateIndex != -1) {
            notifyItemChanged(updateIndex);
        }
    }

    public void updateThreadInfo(long threadId, JSONObject changeInfo, String username) {
        if (items != null && items.size() > 0) {
            int count = items.size();
            // Matches on id only, without checking the item type, and updates only the first
            // match.
            for (int i = 0; i < count; i++) {
                JSONObject item = items.get(i);
                if (threadId == item.optLong("id")) {
                    JsonResponseUtils.setReactions(item, changeInfo, username);
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    private SubscribeViewHolder.SubscribeResultListener pendingHolder;

    public void setPendingHolder(SubscribeViewHolder.SubscribeResultListener holder) {
        this.pendingHolder = holder;
    }

    /**
     * An inner, non-static class, so each holder can reach its adapter's isUnread and
     * notifyItemChanged.
     */
    public class ThreadViewHolder extends BaseItemViewHolder {

        TextView titleView;
        TextView countsView;

        IconTextView invisibleIcon;
        ViewGroup voteContainer;
        AppCompatImageView upArrow, downArrow;
        TextView voteCountView;

        UserAvatarImageView authorAvatar;
        LinearLayout lastUserAvatars;

        /**
         * Number of avatar slots built once per holder and reused on every bind; it also caps how
         * many recent commenters are shown.
         */
        int maxAvatars = 10;

        JSONObject thread;
        private int position;
        private BaseRecyclerAdapter.OnItemClickListener listener;

        String threadType;

        /**
         * When true, the counts line shows only replies; otherwise it shows the view and comment
         * counts.
         */
        boolean useReplyLabel;

        public ThreadViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title_text_view);
            countsView = (TextView) itemView.findViewById(R.id.counts_text_view);
            invisibleIcon = (IconTextView) itemView.findViewById(R.id.invisible_icon);

            voteContainer = itemView.findViewById(R.id.user_vote_container);

            // Voting rows wire up the arrow buttons; without voting, the vote box is hidden and
            // the author's avatar is shown in its place.
            boolean votingEnabled = isVotingEnabled();
            if (votingEnabled) {
                upArrow = itemView.findViewById(R.id.icon_vote_arrow_up);
                downArrow = itemView.findViewById(R.id.icon_vote_arrow_down);
                voteCountView = itemView.findViewById(R.id.text_view_vote_count);

                upArrow.setOnClickListener(view -> onUpClick(view));
                downArrow.setOnClickListener(view -> onDownClick(view));
            } else {
                voteContainer.setVisibility(View.GONE);
                authorAvatar = itemView.findViewById(R.id.thread_author_profile_picture);
                authorAvatar.setVisibility(View.VISIBLE);
                authorAvatar.removeTouchFeedback();
            }

            lastUserAvatars = itemView.findViewById(R.id.thread_last_user_avatars);

            int avatarSizePx = ScreenUtils.dpToPx(itemView.getContext(), 20);
            int avatarSpacingPx = ScreenUtils.dpToPx(itemView.getContext(), 5);

            // Builds every avatar view up front: 20dp squares with 5dp to the right, hidden until
            // bind fills them.
            for (int i = 0; i < maxAvatars; i++) {
                CustomImageView avatar = new CustomImageView(itemView.getContext());
                avatar.setClickable(false); avatar.removeTouchFeedback();
                avatar.setBackgroundResource(R.drawable.rounded_picture_background_placeholder);
                avatar.setVisibility(View.GONE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(avatarSizePx, avatarSizePx);
                params.rightMargin = avatarSpacingPx;
                lastUserAvatars.addView(avatar, params);
            }

        }

        private void onUpClick(View view) {
            // A missing "vote" reads as Integer.MAX_VALUE. With org.json, putting null removes the
            // key, so a cleared vote also reads as missing.
            Integer vote = thread.optInt("vote", Integer.MAX_VALUE);

            // No vote or a down vote becomes an up vote; an existing up vote is cleared. Example:
            // sum 5 with a down vote gives 5 + 1 + 1 = 7, and sum 5 with an up vote gives 5 - 1 =
            // 4.
            if (vote == Integer.MAX_VALUE || vote < 0) {
                Integer adjustment = vote < 0 ? 1 : null;
                applyVote(1, thread, adjustment);

            } else {
                applyVote(null, thread, null);
            }
        }

        private void onDownClick(View view) {
            Integer vote = thread.optInt("vote", Integer.MAX_VALUE);

            if (vote == Integer.MAX_VALUE || vote > 0) {
                // Mirror of onUpClick: from an up vote (not the missing-vote Integer.MAX_VALUE) the
                // extra -1 removes it. Example: sum 5 becomes 5 - 1 - 1 = 3.
                Integer adjustment = vote > 0 && vote != Integer.MAX_VALUE ? -1 : null;
                applyVote(-1, thread, adjustment);

            } else {
                applyVote(null, thread, null);
            }
        }

        public void applyTypeface(boolean unread) {
            // Unread threads get bold title and counts; read threads use the regular face.
            if (unread) {
                titleView.setTypeface(FontProvider.getArialBoldTypeface(itemView.getContext()));
                countsView.setTypeface(FontProvider.getArialBoldTypeface(itemView.getContext()));

            } else {
                titleView.setTypeface(FontProvider.getArialTypeface(itemView.getContext()));
                countsView.setTypeface(FontProvider.getArialTypeface(itemView.getContext()));

            }
        }

        public void applyVote(Integer applyingVote, JSONObject obj, Integer voteSumPending) {

            final long id = obj.optLong("id", 0);
            // Previous vote, with 0 when none, kept so a failed request can restore it (0 as no
            // vote) and so clearing a vote takes back exactly what it had added.
            int targetVote = obj.optInt("vote", 0);

            try {
                // A null vote removes the "vote" key, which updateVoteColors and the click
                // handlers then read as no vote.
                obj.put("vote", applyingVote);
                int voteSum = obj.optInt("voteSum", 0);

                // A new vote adds its value to the sum. Clearing a vote subtracts the earlier
                // vote. The adjustment is then added on top to undo an earlier opposite vote.
                if (applyingVote != null) {
                    voteSum += applyingVote;

                } else if (targetVote != 0) {
                    voteSum -= targetVote;

                }

                if (voteSumPending != null) {
                    voteSum += voteSumPending;

                }
                obj.put("voteSum", voteSum);
                updateVoteColors(obj);

            } catch (Exception e) {
                ErrorLogger.log(e);

            }

            // The local change always shows, but an id that is missing or not positive sends no
            // request.
            if (id > 0) {
                executor.execute(() -> sendVote(id, applyingVote, obj, targetVote, voteSumPending));
            }
        }

        /**
         * Runs on the shared executor thread and blocks there until the request returns.
         */
        private void sendVote(long id, Integer applyingVote, JSONObject obj, int targetVote, Integer voteSumPending) {
            try {

                ApiResponse response = Api.getUncached("/api/secure/forum/thread/vote.json", "threadId", id, "vote", applyingVote).execute();
                // Each step below reverses applyVote's arithmetic. Example: after an up vote
                // replaced a down vote, 7 - 1 - 1 = 5, and the vote goes back to -1.
                if (response.getJson() == null || response.getError() != null) { // parsing sets a refusal's failure
                    // Undo the change made locally before the request
                    obj.put("vote", targetVote != 0 ? targetVote : null);

                    int voteSum = obj.optInt("voteSum", 0);

                    if (applyingVote != null) {
                        voteSum -= applyingVote;

                    } else if (targetVote != 0) {
                        voteSum += targetVote;

                    }

                    if (voteSumPending != null) {
                        voteSum -= voteSumPending;

                    }

                    obj.put("voteSum", voteSum);

                    // The holder may have been rebound to another thread while the request ran, so
                    // it only redraws if it still shows this thread; the redraw is posted to the
                    // main thread.
                    if (JsonResponseUtils.isSameId(obj, thread)) {
                        MainThreadExecutor.mainHandler.post(() -> refreshAfterVoteFailure());
                    }

                } else {
                    JSONObject result = response.getResult();
                    if (result != null) {
                        // On success the server's result fields overwrite the local copy, which
                        // may correct the locally computed sum.
                        JsonResponseUtils.copyFields(result, obj);

                        if (JsonResponseUtils.isSameId(obj, thread)) {
                            MainThreadExecutor.mainHandler.post(() -> refreshAfterVote());
                        }
                    }

                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        private void refreshAfterVote() {
            rebind();

        }

        private void refreshAfterVoteFailure() {
            rebind();

        }

        protected void rebind() {
            // Binds again with the thread, position and listener saved by the last bind.
            bind(thread, position, listener);

        }

        @Override
        public void bind(final JSONObject thread, final int pos, final BaseRecyclerAdapter.OnItemClickListener listener) {
            this.thread = thread;
            this.position = pos;
            this.listener = listener;

            // Each row is tagged with the adapter's thread type.
            setLocaleTag(threadType);

            String title = thread.optString("title", "");
            titleView.setText(title);
            updateCountsText(thread);

            applyTypeface(isUnread(thread));

            invisibleIcon.setVisibility(thread.optBoolean("invisible") ? View.VISIBLE : View.GONE);
            // The author avatar is cleared before loading so that a reused holder does not show
            // the previous thread's picture.
            if (isVotingEnabled()) {
                updateVoteColors(thread);
            } else {
                authorAvatar.clearAvatar();
                JSONObject user = thread.optJSONObject("user");
                authorAvatar.loadUser(user, true).clearImageListener();
            }

            // Hides all slots first, so a thread with fewer commenters than the last one bound
            // leaves no stale avatars.
            for (int i = 0; i < maxAvatars; i++) {
                CustomImageView av = (CustomImageView) lastUserAvatars.getChildAt(i);
                av.clearMedia();
                av.setVisibility(View.GONE);
            }

            JSONArray lastCommentedBy = thread.optJSONArray("lastCommentedBy");
            if (lastCommentedBy != null) {
                int count = lastCommentedBy.length();
                // Shows at most maxAvatars commenters, filling slots in the array's order at the
                // size set in the constructor.
                for (int i = 0; i < count && i < maxAvatars; i++) {
                    JSONObject obj = lastCommentedBy.optJSONObject(i);

                    CustomImageView av = (CustomImageView) lastUserAvatars.getChildAt(i);

                    av.setVisibility(View.VISIBLE);

                    AvatarUtils.loadAvatar(av, obj, av.getLayoutParams().width, av.getLayoutParams().height, true);

                }
            }

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The view count is raised locally right away; a missing count becomes 1.
                        long viewCount = thread.optLong("viewCount");
                        thread.put("viewCount", viewCount + 1);
                        updateCountsText(thread);

                    } catch (Exception e) {
                        Log.e("craft", "error incrementing " + thread, e);
                    }

                    if (listener != null) {
                        listener.onItemClick(thread, pos, ThreadViewHolder.this);
                    }

                    // Marking the thread read and signalling its position rebinds the row in the
                    // regular typeface.
                    try {
                        thread.put("read", true);
                        notifyItemChanged(pos);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }

                }
            });
        }

        /**
         * Always true here, so the constructor and bind always take the voting branch.
         */
        public boolean isVotingEnabled() {
            return true;
        }

        private void updateVoteColors(JSONObject thread) {
            if (thread != null) {
                // Colors are read from resources once and then kept in the static fields.
                if (arrowColor == -1) {
                    arrowColor = ResourceUtils.getColor(R.color.vote_arrow_color);
                }

                int voteSum = thread.optInt("voteSum", 0);
                voteCountView.setText(String.valueOf(voteSum));

                int vote = thread.optInt("vote", Integer.MAX_VALUE);
                // No vote leaves both arrows plain; a negative vote highlights the down arrow, and
                // zero or a positive vote highlights the up arrow.
                if (vote == Integer.MAX_VALUE) {
                    upArrow.setColorFilter(arrowColor);
                    downArrow.setColorFilter(arrowColor);

                } else {
                    if (selectedArrowColor == -1) {
                        selectedArrowColor = ResourceUtils.getColor(R.color.vote_arrow_color_selected);
                    }

                    if (vote < 0) {
                        upArrow.setColorFilter(arrowColor);
                        downArrow.setColorFilter(selectedArrowColor);

                    } else {
                        upArrow.setColorFilter(selectedArrowColor);
                        downArrow.setColorFilter(arrowColor);

                    }
                }
            }

        }

        public void updateCountsText(JSONObject thread) {
            String s;
            if (useReplyLabel) {
                // Reply label mode: the comment count followed by the lower-cased replies string,
                // for example "3 replies".
                s = thread.optLong("commentCount", 0) + " " + LocalizedStrings.getString(R.string.replies).toLowerCase();
            } else {
                // The view count is the first format argument and the comment count the second;
                // either becomes 0 when missing.
                s = LocalizedStrings.getString(R.string.forum_thread_counts, thread.optLong("viewCount"), thread.optLong("commentCount"));
            }

            countsView.setText(s);
        }
    }
}
