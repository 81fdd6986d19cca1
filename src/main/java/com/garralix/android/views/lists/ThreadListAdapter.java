/*
 * Turns a folder's collection items into a feed, where each item shows its subject card, its
 * author and a preview of its comment thread. Data comes from list-with-threads as one page.
 * getItemViewType maps "collection_item" to 10 and "header" to 6, and createItemViewHolder builds
 * a ThreadViewHolder, a collection row or a header to match. Every gesture on comments,
 * thumbnails, the author or the buttons is passed to the single CommentActionListener, along with
 * the item JSON and the adapter position. refreshThreadItem fetches again the one item whose
 * thread matches and swaps it in place, and onDetach appends a pending-sync section.
 */
package com.garralix.android.views.lists;

import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.components.CommentView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.HorizontalImageListView;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;
import com.garralix.android.views.holders.HeaderViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadListAdapter extends CollectionItemListAdapter {

    /**
     * The session user's id, passed to each comment view when it is bound.
     */
    private long userId;
    private JSONObject currentUser;
    /**
     * The spacing_inset_half dimension, used as the margins of every comment view created by this
     * adapter.
     */
    private int itemSpacing = 0;
    /**
     * This can be null until setActionListener is called. Every forwarding click handler checks it
     * first, so taps do nothing without it.
     */
    private CommentActionListener listener;
    private List<JSONObject> pendingItems = new ArrayList<>();

    public ThreadListAdapter(final RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout, Long activeFolder,
            JSONObject collectionInfo) {
        super(recyclerView, swipeRefreshLayout, activeFolder, collectionInfo);
        userId = SessionManager.getInstance().getUserId();
        currentUser = SessionManager.getInstance().getUser();
        itemSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
    }

    @Override
    public void refresh(boolean refreshing) {

        // Refreshing is skipped while a load is running, so a second request is not started on top
        // of it.
        if (!loading) {
            super.refresh(refreshing);
        }
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        // 10: collection item with comment thread, 2: collection grid row, 6: header
        if (viewType == 10) {

            // The parent is passed so the inflated root gets the right layout params, while
            // attachToRoot is false because the RecyclerView attaches the view itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_collection_item_grid, parent, false);
            return new ThreadViewHolder(itemView);

        } else if (viewType == 2) {

            BaseItemViewHolder holder = CollectionHolderFactory.create(parent, getHelper(), "collection_item_list_feed");
            holder.itemView.setBackgroundResource(R.color.collection_items_row_bg_color);
            return holder;

        } else if (viewType == 6) {
            return HeaderViewHolder.create(parent);
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {

        int count = getItems().size();

        // Positions past the data rows, such as position 5 when there are 5 items, skip the type
        // lookup and use the parent's type.
        if (count > 0 && position < count) {

            JSONObject item = (JSONObject) getItems().get(position);
            String type = item.optString("type");

            if ("collection_item".equals(type)) {

                return 10;

            } else if ("header".equals(type)) {

                return 6;
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public void onDetach() {

        super.onDetach();
        notifyDataSetChanged();

        pendingItems = SessionManager.getInstance().findPendingFolderOwners(collectionInfo);

        if (pendingItems.size() > 0) {

            // The pending-sync header and its items go at the end of the list, and only when there
            // are pending items.
            getItems().add(HeaderViewHolder.buildHeaderJson(LocalizedStrings.getString(R.string.pending_sync)));
            getItems().addAll(pendingItems);
        }
    }


    @Override
    public ApiCall createRequest() {

        // Only the first 20 items are requested, and hasMorePages returns false, so no further
        // page is asked for.
        return Api.getUncached("/api/secure/collection/item/list-with-threads.json",
                "size", "20",
                "folderId", folderId,
                "start", "0");
    }

    public void setActionListener(CommentActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemsLoaded(JSONArray data, boolean clear) {
        super.onItemsLoaded(data, clear);
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        // Rows get no item decoration. Spacing comes from the comment views' own margins.
        return null;
    }

    @Override
    public boolean hasMorePages() {
        return false;
    }

    public void refreshThreadItem(long threadId) {

        int count = items.size();

        // A linear scan that handles only the first item whose thread id matches, and then stops.
        for (int i = 0; i < count; i++) {

            // A final copy of the index, for the response callback to use later.
            final int position = i;

            JSONObject item = items.get(position);
            JSONObject threadReference = item.optJSONObject("threadReference");

            // "id" defaults to 0 when the thread reference has none.
            if (threadReference != null && threadReference.optLong("id") == threadId) {

                Api.getUncached("/api/secure/collection/item/get.json", "collectionItemId", item.optLong("id")).enqueue(new HttpCallback() {
                    @Override
                    public void onRequest(ApiRequest request) {

                    }

                    @Override
                    public void onComplete(ApiResponse response) {

                    }

                    @Override
                    public void onResponse(ApiResponse response) {

                        JSONObject object = response.getResult();
                        // When the result is null, the existing item is left as it is.
                        if (object != null) {

                            items.set(position, object);
                            notifyItemChanged(position);
                        }
                    }
                });

                break;
            }
        }
    }

    /**
     * Receives every user action from a ThreadViewHolder. The item JSON and the adapter position
     * are always included, so the handler can find the row again.
     */
    public interface CommentActionListener {

        void onCommentButtonClick(JSONObject json, int position);

        void onCommentRowClick(JSONObject comment, int position, CommentView anchor);

        void onCommentReply(JSONObject comment, int position, CommentView anchor, String reactionType);

        void onShowAllComments(JSONObject json, JSONObject threadReference, int position);

        void onItemAuthorClick(JSONObject json, JSONObject user, int position, View anchor, CustomImageView avatarView);

        void onCommentLongPress(JSONObject json, JSONObject comment, int position, CommentView anchor);

        /**
         * isMain is true when the call comes from the reply placeholder under a comment, and false
         * when it comes from a click on a row inside that comment.
         */
        void onReplyPlaceholderClick(JSONObject comment, JSONObject threadReference, int position, boolean isMain);

        void onCommentThumbClick(JSONObject json, JSONObject image, CustomImageView imageView, int index, int position);

        void onCommentClick(JSONObject json, JSONObject comment, int position, CommentView anchor);
    }

    /**
     * An inner, non-static class, so it reads the adapter's listener, userId, itemSpacing and
     * longClickListener directly.
     */
    public class ThreadViewHolder extends BaseItemViewHolder {

        private LinearLayout commentsList;
        private TextView usernameView;
        private View commentButton;
        private CustomImageView avatarView;
        private View userArea;
        private View separatorView;
        private TextView showAllCommentsButton;

        private View commentsContainer;
        private RelativeLayout contentLayout;
        private FrameLayout subjectContainer;

        public ThreadViewHolder(View itemView) {

            super(itemView);

            usernameView = (TextView) itemView.findViewById(R.id.username);
            avatarView = (CustomImageView) itemView.findViewById(R.id.user_avatar);
            avatarView.removeTouchFeedback();

            separatorView = itemView.findViewById(R.id.separator_comments);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.content_layout);
            subjectContainer = (FrameLayout) itemView.findViewById(R.id.subject_container);
            commentButton = itemView.findViewById(R.id.btn_comment);
            userArea = itemView.findViewById(R.id.user_area);

            commentsContainer = itemView.findViewById(R.id.comments_container);
            commentsList = (LinearLayout) itemView.findViewById(R.id.comments_list);
            showAllCommentsButton = (TextView) itemView.findViewById(R.id.btn_show_all_comments);
        }

        @Override
        public void bind(final JSONObject json, final int position, final OnItemClickListener itemClickListener) {

            avatarView.clearMedia();

            long created = json.optLong("created");
            if (created > 0) {
                String relativeTime = AppTextUtils.getRelativeTime(created);
                String addedTime = LocalizedStrings.getString(R.string.added_time, relativeTime);
                SpannableStringBuilder text = new SpannableStringBuilder().append(addedTime);
            }

            final JSONObject user = json.optJSONObject("user");

            if (user != null) {
                // The avatar is loaded at the view's own layout width and height.
                AvatarUtils.loadAvatar(avatarView, user, avatarView.getLayoutParams().width, avatarView.getLayoutParams().height, true);
                String name = user.optString("name");
                usernameView.setText(name);
            } else {
                // The name is cleared so a recycled holder does not show the previous author.
                usernameView.setText("");
            }

            JSONObject subject = json.optJSONObject("subject");

            // Old subject cards are removed first, because a new card holder is created and added
            // on each bind of a "craft_item" subject.
            subjectContainer.removeAllViews();

            if (subject != null && "craft_item".equals(subject.optString("type"))) {

                final CollectionHolderFactory holder = CollectionHolderFactory.create(subjectContainer, false, getHelper(), "collection_item_list_feed");
                // The card is bound with no listener because its touch view gets the click and
                // long-click handlers below. Those report the whole feed item, not just the
                // subject.
                holder.bind(subject, position, (OnItemClickListener) null);
                subjectContainer.addView(holder.itemView);

                holder.getTouchFeedbackView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        holder.cacheCoverDrawable();

                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(json, position, ThreadViewHolder.this);
                        }
                    }
                });

                holder.getTouchFeedbackView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        if (longClickListener != null) {
                            longClickListener.onItemLongClick(json, position, ThreadViewHolder.this);
                            // The long press counts as handled only when a long-click listener
                            // exists.
                            return true;
                        }

                        return false;
                    }
                });
            }

            JSONObject threadReference = json.optJSONObject("threadReference");

            if (threadReference != null) {

                JSONArray comments = threadReference.optJSONArray("comments");
                int commentCount = threadReference.optInt("commentCount");

                if (comments != null) {

                    int length = comments.length();
                    int children = commentsList.getChildCount();
                    CommentView commentView = null;
                    // Existing CommentView children are reused, and the loop runs to the larger of
                    // the two counts. For example, 2 children and 3 comments reuse indexes 0 and 1
                    // and create one view at index 2. With 4 children and 2 comments, indexes 2
                    // and 3 have no comment and are hidden.
                    int count = length > children ? length : children;

                    for (int i = 0; i < count; i++) {

                        // Same as i >= children: a view is created only for indexes beyond the
                        // existing children.
                        if (children == 0 || (children > 0 && i > children - 1)) {

                            commentView = new CommentView(getContext2());
                            commentView.setMargins(itemSpacing, itemSpacing);
                            commentView.setImageListThumbsPerRow(6);
                            commentsList.addView(commentView);
                        }

                        // When no view was created on this pass, the child already at index i is
                        // reused.
                        if (commentView == null) {
                            commentView = (CommentView) commentsList.getChildAt(i);
                        }

                        JSONObject comment = comments.optJSONObject(i);

                        if (comment != null) {

                            final JSONObject temp = comment;

                            // Every handler is set again on each bind, so a reused view reports
                            // this comment and this position.
                            commentView.bindCommentFull(temp, null, userId, new HorizontalImageListView.OnItemClickListener() {

                                @Override
                                public void onItemClick(JSONObject image, CustomImageView sender, int index) {

                                    if (listener != null) {
                                        listener.onCommentThumbClick(json, image, sender, index, position);
                                    }
                                }
                            }, true);

                            final CommentView anchor = commentView;

                            anchor.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {

                                    if (listener != null) {
                                        listener.onCommentClick(json, temp, position, anchor);
                                    }
                                }
                            });

                            anchor.setOnLongClickListener(new View.OnLongClickListener() {

                                public boolean onLongClick(View v) {

                                    if (listener != null) {
                                        listener.onCommentLongPress(json, temp, position, anchor);
                                        return true;
                                    }

                                    return false;
                                }
                            });

                            anchor.setReplyPlaceholderViewClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (listener != null) {
                                        listener.onReplyPlaceholderClick(temp, threadReference, position, true);
                                    }
                                }
                            });

                            anchor.setCommentRowViewListener(new CommentView.CommentRowListener() {

                                @Override
                                public void onReplyClick(JSONObject comment, CommentView sender) {

                                    if (listener != null) {
                                        listener.onCommentRowClick(comment, position, sender);
                                    }
                                }

                                @Override
                                public void onReactionClick(JSONObject comment, CommentView sender, String type) {

                                    if (listener != null) {
                                        listener.onCommentReply(comment, position, sender, type);
                                    }
                                }

                                @Override
                                public void onCommentClick(JSONObject comment) {

                                    if (listener != null) {
                                        listener.onReplyPlaceholderClick(comment, threadReference, position, false);
                                    }
                                }
                            });

                            // A reused view may have been hidden on an earlier bind, so it is
                            // shown again here.
                            anchor.setVisibility(View.VISIBLE);

                        } else {
                            // A leftover child with no comment at this index is hidden, not
                            // removed, so it can be reused later.
                            commentView.setVisibility(View.GONE);
                        }

                        // The preview holds fewer comments than the thread. For example, a
                        // commentCount of 12 with 3 comments included shows the button with 12.
                        if (commentCount > length) {

                            showAllCommentsButton.setText(LocalizedStrings.getString(R.string.show_all_comments, commentCount));
                            showAllCommentsButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (listener != null) {
                                        listener.onShowAllComments(json, threadReference, position);
                                    }
                                }
                            });

                            showAllCommentsButton.setVisibility(View.VISIBLE);

                        } else {

                            showAllCommentsButton.setVisibility(View.GONE);
                        }

                        // Reset so the next pass either creates a view or reuses the child at its
                        // own index.
                        commentView = null;
                    }

                    commentsList.setVisibility(View.VISIBLE);
                    separatorView.setVisibility(View.VISIBLE);

                } else {

                    // With no comments array, or no thread at all, the whole comment section is
                    // hidden.
                    commentsList.setVisibility(View.GONE);
                    showAllCommentsButton.setVisibility(View.GONE);
                    separatorView.setVisibility(View.GONE);
                }

            } else {

                commentsList.setVisibility(View.GONE);
                showAllCommentsButton.setVisibility(View.GONE);
                separatorView.setVisibility(View.GONE);
            }

            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (listener != null) {
                        listener.onCommentButtonClick(json, position);
                    }
                }
            });

            if (user != null) {
                userArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (listener != null) {
                            listener.onItemAuthorClick(json, user, position, ThreadViewHolder.this.userArea, ThreadViewHolder.this.avatarView);
                        }
                    }
                });
            } else {
                // The handler is cleared so a recycled holder with no user does not report a
                // previous author.
                userArea.setOnClickListener(null);
            }
        }
    }
}
