/*
 * Lists notifications from a paged API endpoint in status 4, which RemoteListAdapter loads through
 * loadPage and streams item by item. isStreamingEnabled returning true makes each parsed item join
 * the list as it arrives. NotificationViewHolder binds the title, message, relative creation time
 * and sender avatar, and shows notifications without a positive open time in bold with the item
 * title color.
 */
package com.garralix.android.views.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.common.FontProvider;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.Api;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.holders.BaseItemViewHolder;

import org.json.JSONObject;

public class NotificationAdapter extends RemoteListAdapter {
  public NotificationAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout) {
    super(recyclerView, refreshLayout, true);
  }

  @Override
  public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    switch (viewType) {
      case 2:
        return NotificationViewHolder.create(parent);
    }
    return null;
  }

  @Override
  public ApiCall createRequest() {
    // Asks for pages with the size parameter 10; the flag argument comes from
    // isLoadingStateFour().
    return Api.getWithFlag("/api/secure/notification/list.json", isLoadingStateFour(), "size", "10");
  }

  @Override
  public int getStatus() {
    // Status 4 makes RemoteListAdapter stream pages through loadPage and read result.list and
    // result.nextUrl.
    return 4;
  }

  @Override
  public boolean isStreamingEnabled() {
    // Streamed notifications go straight into the list.
    return true;
  }

  public void refreshItem(int position) {
    // Positions outside the current items are ignored.
    if (position >= 0 && position < getItems().size()) {
      notifyItemChanged(position);
    }
  }

  public static class NotificationViewHolder extends BaseItemViewHolder {
    private UserAvatarImageView avatarView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView timeView;

    public UserAvatarImageView getAvatarView() {
      return avatarView;
    }

    public static NotificationViewHolder create(ViewGroup parent) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.list_item_notification, parent, false);
      return new NotificationViewHolder(view);
    }

    public NotificationViewHolder(View itemView) {
      super(itemView);
      avatarView = (UserAvatarImageView) itemView.findViewById(R.id.profile_picture);
      // Touch feedback is removed from the avatar; clicks are handled by the whole row in bind.
      avatarView.removeTouchFeedback();
      titleView = (TextView) itemView.findViewById(R.id.title_text_view);
      descriptionView = (TextView) itemView.findViewById(R.id.description_text_view);
      timeView = (TextView) itemView.findViewById(R.id.time_text_view);
    }

    @Override
    public void bind(final JSONObject json, final int position, final OnItemClickListener listener) {
      long openTime = json.optLong("open", 0L);
      titleView.setText(json.optString("title", ""));
      descriptionView.setText(json.optString("message", ""));
      // A positive open time marks the notification as opened: regular font and a medium gray
      // title; otherwise bold font with the item title color.
      if (openTime > 0) {
        titleView.setTypeface(FontProvider.getArialTypeface(descriptionView.getContext()));
        descriptionView.setTypeface(FontProvider.getArialTypeface(descriptionView.getContext()));
        titleView.setTextColor(titleView.getResources().getColor(R.color.medium_gray));
      } else {
        titleView.setTypeface(FontProvider.getArialBoldTypeface(descriptionView.getContext()));
        descriptionView.setTypeface(FontProvider.getArialBoldTypeface(descriptionView.getContext()));
        titleView.setTextColor(titleView.getResources().getColor(R.color.item_title));
      }
      // Formatted with LocaleInfo.getDefault(); a missing created value reads as 0.
      String timeString = AppTextUtils.formatRecentTime(LocaleInfo.getDefault(), json.optLong("created"));
      timeView.setText(timeString);
      int width;
      int height;
      // Cleared first because a recycled holder still shows the previous notification's avatar.
      avatarView.clearAvatar();
      JSONObject user = json.optJSONObject("from");
      width = avatarView.getLayoutParams().width;
      height = avatarView.getLayoutParams().height;
      // Loaded at the avatar's layout width and height.
      avatarView.loadUserAtSize(user, width, height, true).clearImageListener();
      // Set again on every bind, capturing this json and position; nothing happens without a
      // listener.
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (listener != null) {
            listener.onItemClick(json, position, NotificationViewHolder.this);
          }
        }
      });
    }
  }
}
