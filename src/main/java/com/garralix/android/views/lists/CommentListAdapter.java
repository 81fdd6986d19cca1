/*
 * Shows a forum thread's comments as rows in a RecyclerView, fetched from the thread comment list
 * endpoint into the inherited items list of JSONObjects. Each item's "type" string picks its row
 * type, and each row type has its own holder. As comments arrive, onItemInserted adds date headers
 * between days and, at most once per refresh, a "new messages" header before the first comment
 * newer than the notification timestamp. On the first load the adapter inserts a subscribe switch
 * row at the top when the thread is not subscribed. A comment posted locally goes in through
 * addPendingComment, with its images held in pendingUploads until it has an id.
 * updateOrRemoveComment and addOrRemoveSubComment later patch rows in place.
 */
package com.garralix.android.views.lists;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.DateUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.AvatarItem;
import com.garralix.android.views.components.CommentView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.HorizontalImageListView;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;
import com.garralix.android.views.holders.SubscribeViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter for comment views
 */
public class CommentListAdapter extends RemoteListAdapter {
    /**
     * Listeners below start null; each is set later by its setter and checked for null before
     * every call.
     */
    private CommentView.CommentRowListener commentRowListener;
    private CommentView.SubCommentClickListener subCommentClickListener;
    private ErrorRetryListener errorRetryListener;
    private SubscribeViewHolder.SubscribeResultListener subscribeSwitchListener;
    /**
     * Raw "subject" object from the localized thread data; its type decides whether comment rows
     * show reply placeholders.
     */
    private JSONObject subjectObject;
    /**
     * Locale tag from the thread data; each comment holder applies it before binding when it is
     * not empty.
     */
    private String languageTag;

    // Reply click listener
    private ReplyClickListener replyClickListener;
    // Pending comments and their images
    private Map<JSONObject, List<AvatarItem>> pendingUploads = new HashMap<>();
    // parentId passed to the API
    private long parentId;
    // The thread subject shown in the list
    private JSONObject subject = null;
    /**
     * Page size sent with each request; onRefresh raises it to 20000, and it stays at that value
     * for every later request.
     */
    private int pageSize = 20;
    /**
     * Result of CraftItemUtils2.isAuthor on the subject object; it enables the user reply
     * placeholder on comment rows of a craft item thread.
     */
    private boolean isCraftItemSubject;

    /**
     * True once onDetach has appended the subject to the items; hasFooter returns this flag, and
     * onAttach clears it.
     */
    private boolean subjectAdded = false;
    private long threadId; // Thread ID of the message
    private boolean showSubject;
    /**
     * Ensures only one "new messages" header is added per refresh; refresh() clears it.
     */
    boolean newMessagesAdded = false;
    /**
     * Comments whose "created" value is greater than this get the "new messages" separator; 0 or
     * less turns the separator off.
     */
    private long newMessagesTimestamp;
    int firstCommentIndex = 0; // 1 when the list starts with an item that is not a comment
    /**
     * Index of the "new messages" header, looked up again after each insert so the headers added
     * before it are counted; 0 makes scrollToNewMessagesOrBottom go to the bottom instead.
     */
    private int newMessagesPosition;
    JSONObject newMessagesHeader = null;
    private int toolbarSize;
    /**
     * One-shot flag. onItemLoaded reads the subscription state only while it is true and then
     * clears it; refresh(boolean) sets it again.
     */
    boolean subscribeStateLoaded = true;
    boolean subscribed;
    private ImageClickListener imageClickListener;
    /**
     * Read once when the adapter is built and passed to every comment row bind.
     */
    private long currentUserId = SessionManager.getInstance().getUserId();

    public CommentListAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout, long threadId, JSONObject localized,
                              boolean showSubject, long newMessagesTimestamp, long parentId) {
        // The false flag is passed to RemoteListAdapter; what it controls is decided there.
        super(recyclerView, swipeRefreshLayout, false);

        this.parentId = parentId;
        this.threadId = threadId;
        this.showSubject = showSubject;
        this.newMessagesTimestamp = newMessagesTimestamp; // Set notification timestamp
        // optString returns an empty string rather than null for a missing key, so languageTag is
        // null only when localized is null.
        languageTag = localized != null ? localized.optString("languageTag") : null;

        toolbarSize = ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size);
        if (localized != null) {
            try {
                // Only used as a test: when there is no subject object, a thread message that is
                // not empty makes the thread data itself become the subject.
                String readMore = localized.optString("message");
                subjectObject = localized.optJSONObject("subject");
                if (subjectObject != null && SessionManager.getInstance() != null) {
                    isCraftItemSubject = CraftItemUtils2.isAuthor(subjectObject);
                }
                // With showSubject false, subject stays null. getRowType then maps every
                // non-header type except the subscribe switch to a comment row, and the skip of
                // index 0 in the update searches does not apply.
                if (this.showSubject) {
                    if (subjectObject != null) {
                        subject = subjectObject;
                    } else if (!TextUtils.isEmpty(readMore)) {
                        setSubject(localized);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    @Override
    public void onDetach() {
        // The subject is appended to the end of items, so it follows the loaded comments; calling
        // this more than once appends the same object again.
        addSubjectToList();
    }

    private void addSubjectToList() {
        if (subject != null) {
            items.add(subject);
            subjectAdded = true;
        }
    }

    @Override
    public void onAttach() {
        // Clears only the footer flag; a subject appended earlier stays in the list.
        subjectAdded = false;
    }

    @Override
    public boolean hasFooter() {
        return subjectAdded;
    }

    @Override
    public int getStatus() {
        return 4;
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // The view types here match the numbers returned by getRowType. Type 26 never reaches this
        // method because onCreateViewHolder handles it first, and any unknown type returns null.
        if (viewType == 9) {
            CommentView cv = new CommentView(getContext2());
            return new CommentViewHolder(cv, languageTag);
        } else if (viewType == 2) {
            return CollectionHolderFactory.create(parent, false, getHelper(), "forum_comment_list");
        } else if (viewType == 10) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header_collection_item, parent, false);
            return new CollectionViewHolder(v);
        } else if (viewType == 6) {
            return HeaderViewHolder.createDateHeader(parent);
        } else if (viewType == 990) {
            return HeaderViewHolder.createNewMessagesHeader(parent);
        }

        return null;
    }

    @Override
    public int getRowType(int position) {
        // craft_item and collection_item rows get their own holders only while a subject is set;
        // otherwise those types fall through to a comment row (9).
        if (subject != null) {
            String type = items.get(position).optString("type");
            if ("craft_item".equals(type)) {
                return 2;
            } else if ("collection_item".equals(type)) {
                return 10;
            }
        }

        // Header and switch types are checked for every item, with or without a subject. Example:
        // "headerDate" gives 6, and an item without a type gives 9.
        String type = items.get(position).optString("type");
        if ("subscribe_switch".equals(type)) {
            return 26;
        } else if ("headerDate".equals(type)) {
            return 6;
        } else if ("headerNewMessages".equals(type)) {
            return 990;
        }

        return 9;
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        return null;
    }

    @Override
    public boolean isPagingEnabled() {
        return false;
    }

    public void setListener(ImageClickListener listener) {
        this.imageClickListener = listener;
    }

    @Override
    public ApiCall createRequest() {
        // Pass thread id to fetch comments for
        return Api.getWithFlag("/api/forum/thread/comment/list.json", isLoadingStateFour(),
                "size", pageSize,
                "threadId", threadId,
                "parentId", (parentId > 0) ? parentId : null);
    }

    public void onRefresh() {
        // The large page size applies to the refresh that follows and to every later request,
        // since nothing lowers it again.
        pageSize = 20000;
        refresh();
    }

    /**
     * Scroll to the bottom
     */
    public void scrollToBottom() {
        if (items.size() > 0) {
            getRecyclerView().scrollToPosition(items.size() - 1);
        }
    }

    public void scrollToNewMessagesOrBottom() {
        if (items.size() > 0) {
            // Position 0 counts as unset because the header is never the first row once
            // newMessagesPosition is updated.
            if (newMessagesPosition > 0) {
                ((LinearLayoutManager) getRecyclerView().getLayoutManager()).scrollToPositionWithOffset(newMessagesPosition, 0);
            } else {
                scrollToBottom();
            }
        }
    }

    /**
     * Scroll to the given comment ID
     */
    public void scrollToComment(long commentId) {
        // -1 is the value callers use to mean no target comment.
        if (commentId == -1) {
            return; // No need to scroll anywhere
        }

        int position = -1;
        // The loop does not break, so if two comments share the id the later position wins. Items
        // without an id read as -1 and are never matched.
        for (int i = 0, count = items.size(); i < count; i++) {
            JSONObject item = items.get(i);
            if (item != null) {
                String type = item.optString("type");
                long id = item.optLong("id", -1);
                if ("forum_comment".equals(type) && id != -1 && id == commentId) {
                    position = i;
                }
            }
        }

        // Scrolls so the comment's row sits at the top edge, offset 0, rather than just coming
        // into view.
        if (position != -1) {
            ((LinearLayoutManager) getRecyclerView().getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    @Override
    public void updateFooter() {
        super.updateFooter();

        // An empty list after the base footer update is marked as an error state;
        // addPendingComment clears this when it adds the first row.
        hasError = items.size() == 0;
    }

    @Override
    public void onItemLoaded(JSONObject response) {
        super.onItemLoaded(response);
        try {
            if (response != null && subscribeStateLoaded) {
                subscribeStateLoaded = false;
                subscribed = response.optBoolean("subscribed", false);
                // In the branch that uses it, subscribed is false, so index is always 0 and the
                // switch becomes the first row.
                int index = subscribed ? 1 : 0;
                // When already subscribed, no switch row is added; the listener only gets the
                // state and the response.
                if (subscribed) {
                    if (subscribeSwitchListener != null) {
                        subscribeSwitchListener.onLoaded(subscribed, response, false);
                    }
                } else {
                    // Add the subscribe section when not subscribed
                    getItems().add(index, JsonResponseUtils.createSubscribeSwitch(subscribed));
                    // Refresh data
                    notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 26) {
            // The label is resolved for the app's current locale, not for the thread's
            // languageTag.
            String notifyMe = LocalizedStrings.getLocalizedString(CraftApplication.requireInstance().getCurrentLocale(), R.string.subscribe_to_notifications);
            SubscribeViewHolder holder = SubscribeViewHolder.create(parent, threadId, "forum_thread", subscribed, notifyMe);
            // The divider is forced visible so the switch is separated from the first comment
            // below it.
            holder.itemView.findViewById(R.id.bottom_divider_view).setVisibility(View.VISIBLE);
            return holder;
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onItemInserted(JSONObject comment, int index) {
        try {
            // Size before anything is added, which is also the index of the first row this call
            // adds; the index argument is not used.
            int currentPosition = items.size();
            // With 0 or 1 rows already present, the comment is appended with no headers.
            if (currentPosition > 1) {
                // Add date headers
                boolean isComment = "forum_comment".equals(comment.optString("type"));
                if (isComment) {
                    long date = comment.optLong("created");
                    // Example: timestamp 1000 with comments created at 900, 1100, 1200. Only the
                    // comment at 1100 gets the header before it, because newMessagesAdded is then
                    // true until refresh().
                    if (newMessagesTimestamp > 0 && !newMessagesAdded && date > newMessagesTimestamp && "forum_comment".equals(comment.optString("type"))) {
                        // Add separator between new and old messages
                        newMessagesAdded = isComment;
                        newMessagesHeader = createNewMessagesHeader();
                        items.add(newMessagesHeader);
                    }
                    // Display date difference
                    if (date > 0) {
                        if (currentPosition == firstCommentIndex) {
                            // This is the first comment, show date header
                            JSONObject dateHeader = createDateHeader(date);
                            items.add(dateHeader);
                        } else {
                            // isComment is true on this path, so this reads the last row that was
                            // in the list before this call, even if a "new messages" header was
                            // just appended after it.
                            JSONObject prevComment = items.get(currentPosition - (isComment ? 1 : 0));
                            // A date header is only added when the row before is itself a comment
                            // with a "created" value; a header or switch row before it means no
                            // date header.
                            if ("forum_comment".equals(prevComment.optString("type"))) {
                                long prevDate = prevComment.optLong("created", -1);
                                if (prevDate != -1) {
                                    if (!DateUtils.isSameDay(date, prevDate)) {
                                        // Show date header if the comment is on another day
                                        JSONObject dateHeader = createDateHeader(date);
                                        items.add(dateHeader);
                                    }
                                }
                            }
                        }
                    }
                } else if (currentPosition == 0) {
                    // This sits inside the branch for lists with more than one row, so it runs
                    // only when that branch sees size 0.
                    firstCommentIndex = 1; // The first item is not a comment
                }
                items.add(comment);
                if (newMessagesHeader != null) {
                    // Looked up again after each insert, since headers added in this call can
                    // change where the header sits.
                    newMessagesPosition = items.indexOf(newMessagesHeader);
                }

                // Covers every row this call added, from one to three. Example: size 5, with a
                // new-message comment on a new day, gives rows 5, 6 and 7, which is a range of 3.
                notifyItemRangeInserted(currentPosition, items.size() - currentPosition);
                notifyItemChanged(currentPosition);
            } else {
                items.add(comment);
                // Row 0 is redrawn as well, since the first row can change when a second one
                // arrives.
                notifyItemChanged(0);
                notifyItemInserted(currentPosition);

            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public int getEmptyTextRes() {
        return R.string.no_messages;
    }

    private JSONObject createDateHeader(long date) throws Exception {
        JSONObject dateHeader = new JSONObject();
        dateHeader.put("type", "headerDate");
        // The title is the relative time of the comment's "created" value, taken when the header
        // is made and not updated later.
        dateHeader.put("title", AppTextUtils.getRelativeTime(date));
        return dateHeader;
    }

    private JSONObject createNewMessagesHeader() throws Exception {
        JSONObject dateHeader = new JSONObject();
        dateHeader.put("type", "headerNewMessages");
        dateHeader.put("title", LocalizedStrings.getString(R.string.new_messages));
        return dateHeader;
    }

    public int getPageSize() {
        return pageSize;
    }

    /***
     * Add sub comment to a specific comment in the list
     *
     * @param subComment the sub comment to add
     * @param commentId  id of the parent comment
     */
    public void addSubComment(JSONObject subComment, long commentId) {
        addOrRemoveSubComment(subComment, commentId, false);
    }

    public void addOrRemoveSubComment(JSONObject subComment, long commentId, boolean delete) {
        try {
            // Find the comment and add the sub comment
            for (int i = 0, size = items.size(); i < size; i++) {
                JSONObject item = items.get(i);
                // This reduces to skipping index 0 while a subject is set.
                if (subject != null && (subject == null || i <= 0)) {
                    continue;
                }

                // optLong returns 0 when an item has no id, so rows without an id, such as
                // headers, can only match a commentId of 0. Only the first match is changed.
                if (item.optLong("id") == commentId) {
                    // Found the comment, update the sub comments
                    JSONArray subComments = item.optJSONArray("subComments");
                    if (subComments == null) {
                        subComments = new JSONArray();
                    }
                    int subCount = subComments.length();
                    int index = -1;
                    if (subCount > 0) {
                        // Delete rebuilds the array without any entry that has the sub comment's
                        // id, and entries that are not objects are dropped too. Deleting from an
                        // empty or missing array stores an empty array.
                        if (delete) {
                            // remove sub comment
                            JSONArray newArray = new JSONArray();
                            for (int j = 0; j < subCount; j++) {
                                JSONObject ex = subComments.optJSONObject(j);
                                if (ex == null) {
                                    continue;
                                }
                                if (subComment.optLong("id") != ex.optLong("id")) {
                                    newArray.put(ex);
                                }
                            }
                            subComments = newArray;
                        } else {
                            // When adding, the search looks for an existing entry with the same id
                            // so it can be replaced in place.
                            for (int j = 0; j < subCount; j++) {
                                JSONObject ex = subComments.optJSONObject(j);
                                if (ex == null) {
                                    continue;
                                }

                                if (subComment.optLong("id") == ex.optLong("id")) {
                                    index = j;
                                    break;
                                }
                            }
                        }
                    }

                    if (!delete) {
                        if (index != -1) {
                            // Exists
                            subComments.put(index, subComment); // Replace old subcomment
                        } else {
                            subComments.put(subComment);
                        }
                    }

                    // The array is written back because a new one may have been made when none
                    // existed or after a delete.
                    item.put("subComments", subComments);
                    // Refresh item
                    notifyItemChanged(i);
                    break;
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returns the row index of the added comment, or -1 when an exception is thrown before the
     * index is set.
     */
    public int addPendingComment(JSONObject comment, List<AvatarItem> images) {
        int pos = -1;
        try {
            // Only a non-null image list is stored; bind reads it back for a comment that has no
            // id yet.
            if (images != null) {
                synchronized (pendingUploads) {
                    pendingUploads.put(comment, images);
                }
            }
            // The comment goes at the end, so its index is the current size, unless a date header
            // goes in first.
            pos = items.size();
            if (pos == 0) {
                // Remove progress bar and empty state, and add real data
                finishRefresh();
                hasError = false;
                // Add the date header and the comment together
                JSONObject dateHeader = createDateHeader(comment.optLong("created"));
                items.add(dateHeader);
                items.add(comment);
                // The date header takes index 0, so the comment is at 1.
                pos++;
                notifyDataSetChanged();
            } else {
                int count = 1;
                JSONObject prevComment = items.get(pos - 1);
                // A date header is added only after a comment row from another day. Example: if
                // the last row is a header, the new comment follows it with no date header.
                if (prevComment != null && "forum_comment".equals(prevComment.optString("type"))) {
                    long thisDate = comment.optLong("created");
                    long prevDate = prevComment.optLong("created");
                    if (!DateUtils.isSameDay(thisDate, prevDate)) {
                        // Different day, add a date header
                        JSONObject dateHeader = createDateHeader(thisDate);
                        items.add(dateHeader);
                        count++;
                    }
                }
                // Add the new comment
                items.add(comment);
                // Example: size 4 and the previous comment from another day. The header goes at 4
                // and the comment at 5, rows 4 and 5 are announced, and 5 is returned.
                if (count > 1) {
                    notifyItemRangeInserted(pos, count);
                    pos++;
                } else {
                    notifyItemInserted(pos);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        return pos;
    }

    public void updateComment(JSONObject comment, boolean delete) {
        updateOrRemoveComment(comment, delete, false);
    }

    /**
     * Update or remove the comment with the id of the given comment. Sub comments are
     * updated in their parent unless topLevelSearch is set.
     */
    public void updateOrRemoveComment(JSONObject comment, boolean delete, boolean topLevelSearch) {
        // A null comment is ignored.
        if (comment == null) {
            return;
        }

        // Check if this is a subcomment
        long parentCommentId = comment.optLong("parentId", 0);
        // A positive parentId sends the change to the parent's subComments array instead, unless
        // topLevelSearch asks for a search of top-level rows by id.
        if (parentCommentId > 0 && !topLevelSearch) {
            addOrRemoveSubComment(comment, parentCommentId, delete);
            return;
        }

        long commentId = comment.optLong("id");
        int foundIndex = -1;
        for (int i = 0, size = items.size(); i < size; i++) {
            JSONObject item = items.get(i);
            if (item == null) {
                continue;
            }
            // Same rule as in addOrRemoveSubComment: index 0 is skipped while a subject is set.
            if (subject != null && (subject == null || i <= 0)) {
                continue;
            }

            if (item.optLong("id") == commentId) {
                // Found the comment
                foundIndex = i;
                break;
            }
        }
        if (foundIndex != -1) {
            // Remove or update
            if (delete) {
                items.remove(foundIndex);
                notifyItemRemoved(foundIndex);
            } else {
                // The whole row object is replaced, so fields missing from the new comment are
                // lost from the list.
                items.set(foundIndex, comment); // Replace old comment
                notifyItemChanged(foundIndex);
            }
        }
    }

    public void setItemAt(JSONObject comment, int atPosition) {
        // Positions at or past the end are ignored.
        if (items.size() > atPosition) {
            items.set(atPosition, comment);
            refreshItem(atPosition);
        }
    }

    public void refreshItem(int pos) {
        notifyItemChanged(pos);
    }

    /**
     * An empty list returns false here and also from isAtBottom, so this is not simply the
     * negation of that method.
     */
    public boolean isNotAtBottom() {
        if (items.size() > 0) {
            // Uses the last visible row, which may be only partly on screen.
            int position = ((LinearLayoutManager) getRecyclerView().getLayoutManager()).findLastVisibleItemPosition();
            return position != items.size() - 1;
        }

        return false;
    }

    /**
     * Determine if the list is at the bottom
     */
    public boolean isAtBottom() {
        if (items.size() > 0) {
            int position = ((LinearLayoutManager) getRecyclerView().getLayoutManager()).findLastVisibleItemPosition();
            // True only when the last row of items is at least partly visible.
            return position == items.size() - 1;
        }

        return false;
    }

    /**
     * Determine if the RecyclerView is scrolled to bottom yet.
     */
    public boolean isScrolledToBottom() {
        return isAtBottom();
    }

    /**
     * Drop the pending images of the given comment
     */
    public void cancelPending(JSONObject comment) {
        synchronized (pendingUploads) {
            // The map holds the caller's list itself, so clearing it also empties the list that
            // was passed to addPendingComment.
            if (pendingUploads.containsKey(comment)) {
                List<AvatarItem> images = pendingUploads.remove(comment);
                if (images != null) {
                    images.clear();
                }
            }
        }
    }

    /**
     * Remove and item at specified position, you can use
     * {@link #removeComment(long)} if you don't know the position
     *
     * @param position position of the item to remove
     */
    public void removeItem(int position) {
        // The position is not checked; it must be a valid index in items.
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Remove the comment with the given id from the list
     */
    public void removeComment(long commentId) {
        int foundIndex = -1;
        for (int i = 0, size = items.size(); i < size; i++) {
            JSONObject item = items.get(i);
            // Only forum_comment rows with an id are matched, and the first match is removed.
            if ("forum_comment".equals(item.optString("type", ""))) {
                long id = item.optLong("id", -1);
                if (id != -1 && id == commentId) {
                    foundIndex = i;
                    break;
                }
            }
        }
        if (foundIndex != -1) {
            removeItem(foundIndex);
        }
    }

    /**
     * Called when an image inside a comment row is tapped, with the comment, the image data, the
     * view and both indexes.
     */
    public interface ImageClickListener {
        void onImageClick(JSONObject currentComment, JSONObject image, CustomImageView selected, int position, int imageIndex);
    }

    /**
     * Called when the reply placeholder of a comment row is tapped.
     */
    public interface ReplyClickListener {
        void onReplyClick(JSONObject comment, long currentCommentId, View replyPlaceholder);
    }

    /**
     * Called from a row's error button with the comment, its pending images (null once it has an
     * id) and its position when bound.
     */
    public interface ErrorRetryListener {
        void onErrorRetry(JSONObject comment, List<AvatarItem> images, int position);
    }

    public void setSubCommentClickListener(CommentView.SubCommentClickListener listener) {
        subCommentClickListener = listener;
    }

    public void setReplyClickListener(ReplyClickListener listener) {
        replyClickListener = listener;
    }

    public void setErrorRetryListener(ErrorRetryListener errorRetryListener) {
        this.errorRetryListener = errorRetryListener;
    }

    public void setCommentRowListener(CommentView.CommentRowListener commentRowListener) {
        this.commentRowListener = commentRowListener;
    }

    public void setSubject(JSONObject localized) {
        populateSubject(localized, false);
    }

    /**
     * With isReuseSubject true, the fields are written into the current subject. If there is no
     * subject yet, the put throws and the catch logs it.
     */
    public void populateSubject(JSONObject localized, boolean isReuseSubject) {
        try {
            if (!isReuseSubject) {
                subject = new JSONObject();
            }
            subject.put("id", localized.optLong("id", 0));
            subject.put("forumId", localized.optString("forumId"));
            subject.put("title", localized.optString("title"));
            subject.put("message", localized.optString("message"));
            // Stored as a string, even though comments read "created" as a long.
            subject.put("created", localized.optString("created"));
            subject.put("translations", localized.optJSONObject("translations"));
            subject.put("language", localized.optString("language"));
            subject.put("forumLanguageTag", localized.optString("forumLanguageTag"));
            subject.put("reactions", localized.optJSONObject("reactions"));
            // The type is forced to forum_thread whatever the source data says.
            subject.put("type", "forum_thread");
            JSONArray medias = localized.optJSONArray("medias");
            if (medias != null) {
                subject.put("medias", medias);
            }
            subject.put("user", localized.optJSONObject("user"));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void refresh() {
        // Clears the new-message header state, so the next load can place the header again; this
        // runs before the base refresh reloads.
        newMessagesAdded = false;
        firstCommentIndex = 0;
        newMessagesHeader = null;
        super.refresh();
    }

    @Override
    public void refresh(boolean refresh) {
        // Lets the next response decide again whether to insert the subscribe switch.
        subscribeStateLoaded = true;
        super.refresh(refresh);
    }

    public void setSubscribeSwitchListener(SubscribeViewHolder.SubscribeResultListener listener) {
        this.subscribeSwitchListener = listener;
    }

    /**
     * Binds one comment to a CommentView and routes its taps to the adapter's listeners; the row
     * view is the holder's item view.
     */
    public class CommentViewHolder extends BaseItemViewHolder {
        CommentView commentRow;
        String languageTag;

        public CommentViewHolder(View itemView, String languageTag) {
            super(itemView);
            commentRow = (CommentView) itemView;
            this.languageTag = languageTag;
        }

        public CommentView getCommentRow() {
            return commentRow;
        }

        @Override
        public void bind(final JSONObject comment, final int position, final OnItemClickListener itemClickListener) {
            // The holder's own languageTag is applied only when it is not empty.
            if (!TextUtils.isEmpty(languageTag)) {
                setLocaleTag(languageTag);
            }

            final List<AvatarItem> replies;
            // Pending images are looked up only for a comment without an id; once it has an id,
            // the row binds with no pending images.
            if (comment.optLong("id", -1) == -1) {
                replies = pendingUploads.get(comment);
            } else {
                replies = null;
            }
            // Set this before binding the comment data
            boolean craftItemsComment = subjectObject != null && "craft_item".equals(subjectObject.optString("type"));
            // Reply placeholders are shown only when the thread subject is a craft_item; the user
            // reply placeholder also needs isCraftItemSubject.
            if (craftItemsComment) {
                commentRow.setShowReplyPlaceholderView(craftItemsComment);
                if (isCraftItemSubject) {
                    commentRow.setShowUserReplyPlaceholderView(craftItemsComment);
                }
            } else {
                commentRow.setShowReplyPlaceholderView(false);
                commentRow.setShowUserReplyPlaceholderView(false);
            }
            // Comments with errorFlag true show the retry button; the flag is read on each bind.
            if (comment.optBoolean("errorFlag", false)) {
                commentRow.showErrorButton();
            } else {
                commentRow.hideErrorButton();
            }
            commentRow.setOnErrorButtonClickListener(new CommentView.ErrorRetryListener() {

                @Override
                public void onErrorRetry(JSONObject currentComment, long currentCommentId, CommentView commentView) {
                    if (errorRetryListener != null) {
                        // Passes the comment, images and position from this bind, not those of the
                        // CommentView callback.
                        errorRetryListener.onErrorRetry(comment, replies, position);
                    }
                }
            });
            commentRow.setCommentRowViewListener(commentRowListener);
            commentRow.setOnSubCommentClickListener(subCommentClickListener);
            commentRow.setReplyPlaceholderViewClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View replyPlaceholderView) {
                    if (replyClickListener != null) {
                        // The comment's id is read when tapped; 0 if the comment has none.
                        replyClickListener.onReplyClick(comment, comment.optLong("id"), replyPlaceholderView);
                    }
                }
            });
            commentRow.bindComment(comment, replies, currentUserId, new HorizontalImageListView.OnItemClickListener() {

                @Override
                public void onItemClick(JSONObject jsonObject, CustomImageView selected, int imageIndex) {
                    if (imageClickListener != null) {
                        // The adapter position from this bind is passed along with the image index
                        // inside the row.
                        imageClickListener.onImageClick(comment, jsonObject, selected, position, imageIndex);
                    }
                }
            });
            commentRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(comment, position, CommentViewHolder.this);
                    }
                }
            });
            commentRow.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // The long click is consumed only when a listener exists, so the view's
                    // default handling runs otherwise.
                    if (longClickListener != null) {
                        longClickListener.onItemLongClick(comment, position, CommentViewHolder.this);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Shared holder for date headers and the "new messages" header; both layouts must contain
     * header_date_text_view.
     */
    public static class HeaderViewHolder extends BaseItemViewHolder {
        TextView dateText;

        public static HeaderViewHolder createDateHeader(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header_date, parent, false);
            return new HeaderViewHolder(v);
        }

        public static HeaderViewHolder createNewMessagesHeader(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header_new_messages, parent, false);
            return new HeaderViewHolder(v);
        }

        public HeaderViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.header_date_text_view);
        }

        @Override
        public void bind(JSONObject localized, int position, OnItemClickListener itemClickListener) {
            // Shows the "title" stored on the header item by createDateHeader or
            // createNewMessagesHeader.
            dateText.setText(localized.optString("title"));
        }
    }

    /**
     * Wraps a nested subject in a frame and adds a button that forwards taps to the list's item
     * click listener.
     */
    public class CollectionViewHolder extends BaseItemViewHolder {

        FrameLayout container;
        TextView seeCollectionButton;

        public CollectionViewHolder(View itemView) {
            super(itemView);
            container = (FrameLayout) itemView.findViewById(R.id.subject_container);
            seeCollectionButton = (TextView) itemView.findViewById(R.id.text_view_see_collection);
        }

        @Override
        public void bind(final JSONObject localized, final int position, final OnItemClickListener itemClickListener) {
            // The item to show is read from the row's own "subject" field, not from the adapter's
            // subject.
            final JSONObject subject = localized.optJSONObject("subject");
            if (subject != null) {
                if ("craft_item".equals(subject.optString("type"))) { // Single craft items

                    // Old child views are removed first, so a recycled holder does not stack one
                    // subject view on another.
                    container.removeAllViews();
                    CollectionHolderFactory holder = CollectionHolderFactory.create(container, getHelper(), "forum_comment_list");
                    holder.bind(subject, position, new OnItemClickListener() {

                        @Override
                        public void onItemClick(JSONObject localized, int position, RecyclerView.ViewHolder holder) {
                            // A tap on the nested item opens that item directly instead of going
                            // through the list's click listener.
                            IntentLauncher.openVerticalObject(getContext2(), localized);
                        }
                    });
                    container.addView(holder.itemView);
                }
            }

            // Set on every bind, so the click uses the current row and position.
            seeCollectionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(localized, position, CollectionViewHolder.this);
                    }
                }
            });
        }
    }
}
