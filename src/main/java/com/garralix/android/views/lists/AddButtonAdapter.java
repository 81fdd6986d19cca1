/*
 * Shows a horizontal strip of fixed-size avatar tiles, with an optional round "+" button after the
 * last one. When the button is enabled, the count from the parent list grows by one. That last
 * slot is typed 990, so onCreateViewHolder builds an AddButtonViewHolder there instead of going
 * through createItemViewHolder. Binding skips that slot. Every other position goes through the
 * parent's binding into PlaceholderViewHolder.bind, which loads the item's "user" avatar and sends
 * taps on an overlay to the item click listener. setAddButtonListener has to be called before the
 * button's holder is created, because the listener is captured when the view is built.
 */
package com.garralix.android.views.lists;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.views.EdgeSpacingItemDecoration;
import com.garralix.android.views.LinearLayoutManagerWrapper;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.holders.BaseItemViewHolder;

import org.json.JSONObject;

public class AddButtonAdapter extends RemoteListAdapter {

    private boolean showAddButton = true;
    private View.OnClickListener addButtonListener;
    /**
     * 48 dp converted to pixels once, in the constructor, and used as both the width and the
     * height of every avatar tile.
     */
    int buttonSize;

    public AddButtonAdapter(RecyclerView recyclerView, boolean showAddButton) {

        super(recyclerView, null, false);

        buttonSize = ScreenUtils.dpToPx(recyclerView.getContext(), 48);

        this.showAddButton = showAddButton;

        // No SwipeRefreshLayout is passed to the parent, and swipe handling is turned off as well.
        setSwipeEnabled(false);
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        return PlaceholderViewHolder.createPlaceholder(parent, buttonSize);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The add button has no JSON row behind it, because its position equals the parent's own
        // item count, and its holder is not a BaseItemViewHolder, so handing it to the parent's
        // binding is avoided.
        if (!isAddButtonPosition(position)) {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 990: trailing add button
        if (viewType == 990) {
            // The listener is read only here, when the view is created, so a later
            // setAddButtonListener call does not reach buttons that already exist.
            return AddButtonViewHolder.createAddButton(parent, addButtonListener);
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    public boolean isAddButtonPosition(int position) {

        int offset = showAddButton ? 1 : 0;
        // getItemCount is this class's override, so it already includes the button. For example, 3
        // avatars give a count of 4, and only position 3 matches. When the button is hidden, the
        // offset is 0 and no position matches.
        return offset != 0 && position == getItemCount() - offset ? true : false;
    }

    @Override
    public int getItemCount() {

        int count = super.getItemCount();

        int offset = showAddButton ? 1 : 0;
        // Reserves one extra slot at the end for the button.
        count = offset != 0 ? count + offset : count;

        return count;
    }

    @Override
    public int getItemViewType(int position) {

        // This value must stay equal to the 990 that onCreateViewHolder checks, or the button slot
        // gets an avatar holder instead.
        return isAddButtonPosition(position) ? 990 : super.getItemViewType(position);
    }

    public void setAddButtonListener(View.OnClickListener listener) {
        this.addButtonListener = listener;
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        return new EdgeSpacingItemDecoration(ResourceUtils.getDimensionPixelSize(R.dimen.spacing_xlarge));
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManagerWrapper(getContext2(), LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public ApiCall createRequest(){
        return null;
    }

    public static class AddButtonViewHolder extends RecyclerView.ViewHolder
    {
        public AddButtonViewHolder(View itemView)
        {
            super(itemView);
        }

        public static AddButtonViewHolder createAddButton(ViewGroup parent, View.OnClickListener clickListener) {

            // This is a static factory with no access to the adapter's buttonSize, so it works out
            // the same 48 dp again.
            int buttonSize = ScreenUtils.dpToPx(parent.getContext(), 48);
            int textSize = ResourceUtils.getDimensionPixelSize(R.dimen.text_size_large_icon);

            final IconTextView button = new IconTextView(parent.getContext());
            button.setText("fa-plus");
            button.setBackgroundResource(R.drawable.add_button_circle);
            button.setTextColor(ResourceUtils.getColor(R.color.white));
            button.setLayoutParams(new ViewGroup.LayoutParams(buttonSize, buttonSize));
            // getDimensionPixelSize already returns pixels, so the size is applied in PX units and
            // is not scaled a second time.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            button.setGravity(Gravity.CENTER);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With no listener set, a tap on the button does nothing.
                    if (clickListener != null) {
                        clickListener.onClick(button);
                    }
                }
            });

            return new AddButtonViewHolder(button);
        }
    }

    public static class PlaceholderViewHolder extends BaseItemViewHolder {

        public CustomImageView getAvatarView() {
            return avatarView;
        }

        private CustomImageView avatarView;
        private View touchOverlay;

        public static PlaceholderViewHolder createPlaceholder(ViewGroup parent, int size) {

            FrameLayout container = new FrameLayout(parent.getContext());

            final CustomImageView imageView = new CustomImageView(parent.getContext(), false);

            imageView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.accent));
            imageView.setBackgroundDrawable(AppCompatResources.getDrawable(parent.getContext(), R.drawable.user_picture_placeholder_circular));
            imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            container.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            container.addView(imageView);

            // The overlay is added with no layout params, and FrameLayout defaults those to
            // match_parent in both directions. Because it is added second, it covers the image and
            // gets touches first.
            View touchOverlay = new View(parent.getContext());
            touchOverlay.setBackgroundResource(R.drawable.touch_feedback_borderless);
            container.addView(touchOverlay);

            return new PlaceholderViewHolder(container, imageView, touchOverlay);
        }

        public PlaceholderViewHolder(View itemView, CustomImageView imageView, View touchOverlay) {

            super(itemView);

            avatarView = imageView;
            this.touchOverlay = touchOverlay;
        }

        @Override
        public void bind(final JSONObject json, final int position, final OnItemClickListener itemClickListener) {

            JSONObject user = json.optJSONObject("user");

            AvatarUtils.loadAvatar(avatarView, user);

            // The listener is set again on every bind, so a recycled holder reports the current
            // row's JSON and position.
            touchOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(json, position, PlaceholderViewHolder.this);
                    }
                }
            });

        }
    }

}
