/*
 * Row-style collection card that spreads cover media across up to three side-by-side ImageViewGrid
 * columns with dividers between them, shows up to three overlapping author avatars with a count
 * badge, and adds a last-updated date. The constructor resolves pixel dimensions and the extra
 * views. bind defers to the parent bind, which calls the overridden setCoverMedias and
 * setAccessList, and then sets the date text. Avatar image views are created on demand inside
 * avatarsContainer and reused on later binds, so the child index of each view matches its avatar
 * slot.
 */
package com.garralix.android.views.holders;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ImageViewGrid;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used to display a Collection in a list row in a card view format
 */
public class CollectionRowHolder extends CollectionHolder {

    /**
     * Height passed to all three grids. It depends on the default_orientation integer resource
     * read in the constructor.
     */
    int gridHeight;
    int avatarSize;
    int avatarGap;
    int dividerSpacing;
    /**
     * Number of avatar slots that setAccessList fills. Entries past this index only count toward
     * the badge number.
     */
    int maxAvatars = 3;

    protected FrameLayout avatarsContainer;
    protected TextView dateText;
    protected ImageViewGrid secondGrid;
    protected ImageViewGrid thirdGrid;

    protected TextView privateText;
    protected IconTextView privateIcon;


    View dividerTop;
    View dividerBottom;
    View avatarsBadgeContainer;
    TextView avatarsBadgeText;

    public CollectionRowHolder(View itemView, boolean showBookmark, int width, int height) {
        super(itemView, showBookmark, width, height);

        int orientation = ResourceUtils.getInteger(R.integer.default_orientation);
        // Double the grid height for orientation values 0 and 2
        if (orientation != 0 && orientation != 2) {
            gridHeight = ResourceUtils.getDimensionPixelSize(R.dimen.collection_row_image_grid_height);
        } else {
            gridHeight = 2 * ResourceUtils.getDimensionPixelSize(R.dimen.collection_row_image_grid_height);
        }

        // Both sizes are given in dp and converted to pixels for the current screen density.
        avatarSize = ScreenUtils.dpToPx(itemView.getContext(), 36);
        avatarGap = ScreenUtils.dpToPx(itemView.getContext(), 12);

        // A divider between image grid cells
        dividerSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.image_grid_divider_spacing);

        dividerTop = (View) itemView.findViewById(R.id.divider_horizontal_1);
        dividerBottom = (View) itemView.findViewById(R.id.divider_horizontal_2);

        // add 2 new grid images
        secondGrid = (ImageViewGrid) itemView.findViewById(R.id.image_view_2);
        thirdGrid = (ImageViewGrid) itemView.findViewById(R.id.image_view_3);

        // All three grids have their backgrounds cleared, so empty areas show the row's own
        // background.
        coverGrid.clearBackgrounds();
        secondGrid.clearBackgrounds();
        thirdGrid.clearBackgrounds();

        avatarsContainer = (FrameLayout) itemView.findViewById(R.id.avatars_container);
        dateText = (TextView) itemView.findViewById(R.id.date_text_view);
        privateText = (TextView) itemView.findViewById(R.id.private_text_view);
        privateIcon = (IconTextView) itemView.findViewById(R.id.private_icon_text_view);

        avatarsBadgeContainer = (View) itemView.findViewById(R.id.avatars_badge_container);
        // The badge container is made visible once here. setAccessList only updates its number.
        avatarsBadgeContainer.setVisibility(View.VISIBLE);
        avatarsBadgeText = (TextView) itemView.findViewById(R.id.avatars_badge_text_view);

        // The private text and icon start hidden for every row.
        privateText.setVisibility(View.GONE);
        privateIcon.setVisibility(View.GONE);
    }

    @Override
    public void bind(final org.json.JSONObject item, final int position, final BaseRecyclerAdapter.OnItemClickListener listener) {

        super.bind(item, position, listener);

        // optLong returns 0 when lastUpdated is missing, and that value is formatted with the
        // default locale.
        dateText.setText(AppTextUtils.formatRecentTime(LocaleInfo.getDefault(), item.optLong("lastUpdated")));

    }

    @Override
    public void setCoverMedias(JSONArray coverMedias) {

        // All three grids are reloaded before the null check, so stale images are cleared even
        // when the method returns early.
        coverGrid.reloadImages();
        secondGrid.reloadImages();
        thirdGrid.reloadImages();

            // A null array returns without changing any visibility, so grids and dividers keep
            // whatever state the previous bind left.
            if (coverMedias == null) {
                return;
            }
            int len = coverMedias.length();

            // Width defaults to the full image width and is reassigned only in the three-or-more
            // branch.
            int width = (imageWidth);
            if (len <= 0) {
                coverGrid.setVisibility(View.GONE);
                secondGrid.setVisibility(View.GONE);
                thirdGrid.setVisibility(View.GONE);
                dividerTop.setVisibility(View.GONE);
                dividerBottom.setVisibility(View.GONE);
                return;
            }
            coverGrid.setVisibility(View.VISIBLE);

            // A single media item fills the whole row width in coverGrid, and both dividers are
            // hidden.
            if (len == 1) {
                coverGrid.setImages(coverMedias, imageWidth, gridHeight);
                secondGrid.setVisibility(View.GONE);
                thirdGrid.setVisibility(View.GONE);

                dividerTop.setVisibility(View.GONE);
                dividerBottom.setVisibility(View.GONE);

            } else if (len == 2) {

                dividerTop.setVisibility(View.VISIBLE);
                dividerBottom.setVisibility(View.GONE);

                secondGrid.setVisibility(View.VISIBLE);
                thirdGrid.setVisibility(View.GONE);

                // The two grids share the width left after one divider. For example, imageWidth
                // 600 and dividerSpacing 10 give (600 - 10) / 2 = 295 pixels each.
                int width2 = (imageWidth - dividerSpacing) / len; // 2 grids images

                // Each grid gets a one-element array, so the first two entries show side by side.
                // Any exception is logged and not rethrown.
                try {
                    JSONArray cover = new JSONArray();
                    cover.put(coverMedias.optJSONObject(0));
                    coverGrid.setImages(cover, width2, gridHeight);

                    JSONArray cover2 = new JSONArray();
                    cover2.put(coverMedias.optJSONObject(1));
                    secondGrid.setImages(cover2, width2, gridHeight);

                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }

            else if (len >= 3) {

                dividerTop.setVisibility(View.VISIBLE);
                dividerBottom.setVisibility(View.VISIBLE);

                secondGrid.setVisibility(View.VISIBLE);
                thirdGrid.setVisibility(View.VISIBLE);

                // Two dividers are taken out before splitting. For example, imageWidth 600 and
                // dividerSpacing 10 give 580 / 3 = 193 pixels per grid after integer division.
                width = (imageWidth - dividerSpacing * 2) / 3; // 33% width from each grid


                JSONArray cols = new JSONArray();
                JSONArray cols2 = new JSONArray();
                JSONArray cols3 = new JSONArray();

                // add images to grid cells
                for (int i = 0; i < coverMedias.length(); i++) {

                    // Populate grid cells in a "check-er" board fashion
                    if (i == 0) {
                        cols.put(coverMedias.optJSONObject(i));
                    } else if (i == 1) {
                        cols2.put(coverMedias.optJSONObject(i));
                    } else if (i == 2) {
                        cols3.put(coverMedias.optJSONObject(i));
                    }
                    else if ((i %3) == 0) {
                        cols3.put(coverMedias.optJSONObject(i));
                    }
                    // from third cell on prioritize where to add images based on board rule
                    else if ((i %2) == 0) {

                        if (cols3.length() < 3) {
                            cols3.put(coverMedias.optJSONObject(i));
                        } else {
                            cols2.put(coverMedias.optJSONObject(i));
                        }

                    } else if ((i % 1) == 0) {

                        if (cols2.length() < 3) {
                            cols2.put(coverMedias.optJSONObject(i));
                        } else {
                            cols.put(coverMedias.optJSONObject(i));
                        }

                    }

                }

                // The columns are assigned in reverse order: cols3 goes to the first grid and
                // cols, which holds index 0, goes to the third grid.
                coverGrid.setImages(cols3, width, gridHeight);
                secondGrid.setImages(cols2, width, gridHeight);
                thirdGrid.setImages(cols, width, gridHeight);

            }

    }

    @Override
    public void setAccessList(org.json.JSONArray users) {

        if (users != null) {
            int len = users.length();
            avatarsBadgeText.setText(String.valueOf(len));
            avatarsContainer.setVisibility(View.VISIBLE);
            // The child count is read once before the loop. Views added during this pass are not
            // counted in it, so in later slots the branch choice compares against the count from
            // before the pass.
            int childCount = avatarsContainer.getChildCount();

            for (int i = 0; i < maxAvatars; i++) {

                org.json.JSONObject user = users.optJSONObject(i);
                if (user != null) {

                    JSONObject author = user.optJSONObject("user");
                    if (author != null) {
                        CustomImageView iv;
                        // A slot whose view already exists is reused and made visible again,
                        // because an earlier bind may have hidden it.
                        if ((i + 1) <= childCount) { // isSet

                        iv = (CustomImageView) avatarsContainer.getChildAt(i);
                        iv.setVisibility(View.VISIBLE);

                    } else {

                        // Missing earlier slots are filled with hidden views so each view's child
                        // index matches its slot.
                        do {
                        int slot = avatarsContainer.getChildCount();
                        iv = new CustomImageView(itemView.getContext(), false);
                        iv.setOnClickListener(null);
                        iv.setFocusable(false);
                        iv.setFocusableInTouchMode(false);
                        iv.setClickable(false);
                        iv.setBackgroundResource(R.drawable.user_rounded_picture_background);

                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(avatarSize, avatarSize, Gravity.START);

                        if (slot > 0) {
                            // Add horizontal margin to avatar based on the avatar size
                            int margin = (avatarSize / 2) * slot;
                            layoutParams.leftMargin = margin;
                        }
                        // Views added for lower slots than the current one are hidden
                        // placeholders. Only the view at index i is shown.
                        if (slot < i) {
                            iv.setVisibility(View.GONE);
                        }
                        avatarsContainer.addView(iv, layoutParams);
                        } while (avatarsContainer.getChildCount() <= i);
                    }

                    // The author's picture is loaded into the slot's view as a square of
                    // avatarSize pixels.
                    AvatarUtils.loadAvatar(iv, author, avatarSize, avatarSize, true);

                }
                }
                else {

                    // A missing entry hides that slot's view only if the view existed before this
                    // pass. No view is created for it.
                    if ((i + 1) <= childCount) {
                            avatarsContainer.getChildAt(i).setVisibility(View.GONE);

                    }

                }

            }

        } else {

            avatarsContainer.setVisibility(View.GONE);
        }

    }


}
