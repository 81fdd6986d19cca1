/*
 * Builds the "new collection" tile shown in a collection list. create inflates the given layout
 * and sizes it from the parent's measured height. For layouts other than the personal placeholder,
 * it also switches the image area to a plus-icon state. bind then picks the localized title from
 * the layout type and wires the touch area to a no-argument tile listener.
 */
package com.garralix.android.views.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.views.components.SquareFrameLayout;

public class CollectionPlaceholderViewHolder extends RecyclerView.ViewHolder {
    private View touchView;
    private TextView titleView;
    /**
     * Comes from create's collections argument; the value 4 selects the "create new collection"
     * wording, and any other value selects "new collection".
     */
    private int layoutType;

    public static CollectionPlaceholderViewHolder create(ViewGroup parent, int resId, int collections) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(resId, parent, false);
        // The parent must already be measured; a parent still at 0 height gives a tile of zero
        // height and width.
        view.getLayoutParams().height = parent.getMeasuredHeight();
        // The width is the height times SCALE_THRESHOLD, truncated toward zero by intValue; for a
        // 300 px parent it is the integer part of 300 * SCALE_THRESHOLD.
        view.getLayoutParams().width = new Double(parent.getMeasuredHeight() * AppConstants.SCALE_THRESHOLD).intValue();
        if (resId != R.layout.list_item_collection_placeholder_personal) {
            SquareFrameLayout frameLayout = (SquareFrameLayout) view.findViewById(R.id.image_view_container);
            // Layouts without the image container keep their inflated child visibility.
            if (frameLayout != null) {
                frameLayout.setDefaultDimenSpec(0);
                view.findViewById(R.id.icon_text_view).setVisibility(View.GONE);
                view.findViewById(R.id.plus_icon_container).setVisibility(View.VISIBLE);
                view.findViewById(R.id.image_view_grid_container).setVisibility(View.GONE);
            }
        }
        return new CollectionPlaceholderViewHolder(view, collections);
    }

    public CollectionPlaceholderViewHolder(View layout, int layoutType) {
        super(layout);
        this.layoutType = layoutType;
        touchView = layout.findViewById(R.id.touch_view);
        titleView = (TextView) layout.findViewById(R.id.title_text_view);
    }

    public void bind(final OnTileClickListener listener, LocaleInfo locale) {
        // A null locale falls back to the default so both title lookups always get a locale.
        if (locale == null) {
            locale = LocaleInfo.getDefault();
        }
        if (layoutType == 4) {
            titleView.setText(LocalizedStrings.getLocalizedString(locale, R.string.create_new_collection));
        } else {
            titleView.setText(LocalizedStrings.getLocalizedString(locale, R.string.new_collection));
        }
        // Clearing the listener when none is given stops a recycled tile from firing the callback
        // of an earlier bind.
        if (listener != null) {
            touchView.setOnClickListener(view -> dispatchClick(listener, view));
        } else {
            touchView.setOnClickListener(null);
        }
    }

    private static void dispatchClick(OnTileClickListener listener, View view) {
        listener.OnItemClick();
    }

    /**
     * Receives the tap with no item data, since the placeholder carries none.
     */
    public interface OnTileClickListener {
        void OnItemClick();
    }

}
