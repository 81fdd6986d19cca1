/*
 * Shows a section header row whose padded title comes from the item's "title". buildHeaderJson
 * makes the matching object with "type" set to "header" and the given title, for mixing into list
 * data.
 */
package com.garralix.android.views.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.views.lists.BaseRecyclerAdapter;

import org.json.JSONObject;

public class HeaderViewHolder extends BaseItemViewHolder {
    public static HeaderViewHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_my_crafts_header, parent, false);
        return new HeaderViewHolder(view);
    }

    private TextView titleView;
    private View divider;

    /**
     * If a put throws, the error is logged and the object is returned as far as it was filled.
     */
    public static JSONObject buildHeaderJson(String title) {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("type", "header");
            object.put("title", title);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return object;
    }

    public HeaderViewHolder(View layout) {
        super(layout);
        titleView = (TextView) layout.findViewById(R.id.text_view_title);
        divider = layout.findViewById(R.id.divider);
        // The divider is hidden here and bind never shows it.
        divider.setVisibility(View.GONE);
        // default padding
        int defInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
        titleView.setPadding(defInset, defInset, defInset, defInset);
    }

    @Override
    public void bind(JSONObject item, int position, BaseRecyclerAdapter.OnItemClickListener listener) {
        // A missing "title" shows an empty string, since optString returns "" for absent keys.
        titleView.setText(item.optString("title"));

    }
}
