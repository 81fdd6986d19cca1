/*
 * Binds one row of a user list from a JSON item: the avatar, the name, an optional admin badge and
 * a click target that reports the item back to the adapter's listener. The displayMode given at
 * creation sets the item's shape. In mode 2 the item is the user object itself; in mode 1 the user
 * sits under "user" and the item also carries a "roles" bitmask.
 */
package com.garralix.android.views.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.lists.BaseRecyclerAdapter;

import org.json.JSONObject;

public class CollectionUserViewHolder extends BaseItemViewHolder {
    private CustomImageView avatarView;
    private TextView nameView;
    private TextView adminBadge;
    private View touchFeedbackView;
    /**
     * Fixed for the holder's life. Only the values 1 and 2 are handled by bind; any other value
     * leaves user null, so the name is blank.
     */
    private int displayMode;

    public CustomImageView getAvatarView() {
        return avatarView;
    }

    public static CollectionUserViewHolder create(ViewGroup parent, int displayMode) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_collection_user, parent, false);
        return new CollectionUserViewHolder(itemView, displayMode);
    }

    public CollectionUserViewHolder(@NonNull View itemView, int displayMode) {
        super(itemView);

        avatarView = itemView.findViewById(R.id.image_view_avatar);
        avatarView.setBackgroundDrawable(AppCompatResources.getDrawable(itemView.getContext(), R.drawable.user_picture_placeholder_circular));
        nameView = itemView.findViewById(R.id.text_view_name);

        touchFeedbackView = itemView.findViewById(R.id.touch_feedback_view);

        adminBadge = itemView.findViewById(R.id.admin_badge);

        this.displayMode = displayMode;
    }

    @Override
    public void bind(JSONObject item, int position, BaseRecyclerAdapter.OnItemClickListener listener) {
        // Cleared first because holders are recycled, so the previous user's picture does not stay
        // visible while the new one loads.
        avatarView.clearMedia();
        JSONObject user = null;
        if (displayMode == 2) {
            user = item;
        }
        else if (displayMode == 1) {
            user = item.optJSONObject("user");
        }
        CustomImageView avatarView = this.avatarView;
        AvatarUtils.loadAvatar(avatarView, user, avatarView.getLayoutParams().width, this.avatarView.getLayoutParams().height, true);

        // Only mode 1 items carry roles. In mode 2 the badge is never touched and keeps the
        // visibility the layout gives it.
        if (displayMode == 1) {
            int roles = item.optInt("roles");
            // Admin only when every bit of FLAG_MEDIUM is set in roles; a missing roles field is
            // read as 0 by optInt.
            boolean isAdmin = (roles & AppConstants.FLAG_MEDIUM) == AppConstants.FLAG_MEDIUM;
            if (isAdmin) {
                adminBadge.setVisibility(View.VISIBLE);
            }
            else {
                adminBadge.setVisibility(View.GONE);
            }
        }

        nameView.setText(user != null ? user.optString("name") : "");

        // Replaced on every bind so a click reports the current item and position, not those of a
        // row this holder showed earlier.
        touchFeedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item, position, CollectionUserViewHolder.this);
                }
            }
        });
    }
}
