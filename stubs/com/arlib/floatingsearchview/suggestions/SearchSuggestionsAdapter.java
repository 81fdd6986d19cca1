// Stand-in for the FloatingSearchView fork's suggestion rows, an icon and a text each, which the app's
// OnBindSuggestionCallback fills in.
package com.arlib.floatingsearchview.suggestions;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a BaseAdapter for a ListView. The library's SearchSuggestionsAdapter is a
 * RecyclerView.Adapter with view holders.
 */
public class SearchSuggestionsAdapter extends BaseAdapter {

    public interface OnBindSuggestionCallback {
        void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition);
    }

    private final List<SearchSuggestion> suggestions = new ArrayList<>();
    private OnBindSuggestionCallback onBindSuggestionCallback;
    private Typeface typeface;

    /** Shows a copy of the list, so the caller may change its own list afterwards. */
    public void swapData(List<? extends SearchSuggestion> searchSuggestions) {
        suggestions.clear();
        suggestions.addAll(searchSuggestions);
        notifyDataSetChanged();
    }

    public void setOnBindSuggestionCallback(OnBindSuggestionCallback callback) {
        onBindSuggestionCallback = callback;
        notifyDataSetChanged();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public SearchSuggestion getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows here hold only an icon and a text. The library's rows also carry a right-hand arrow
        // that moves the suggestion's text into the query.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            int padding = dp(parent, 12);
            row = new LinearLayout(parent.getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            ImageView icon = new ImageView(parent.getContext());
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(parent, 24), dp(parent, 24));
            iconParams.rightMargin = padding;
            row.addView(icon, iconParams);
            TextView text = new TextView(parent.getContext());
            text.setSingleLine(true);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        ImageView icon = (ImageView) row.getChildAt(0);
        TextView text = (TextView) row.getChildAt(1);
        SearchSuggestion item = getItem(position);
        icon.setImageDrawable(null);
        text.setTypeface(typeface);
        text.setText(item.getBody());
        if (onBindSuggestionCallback != null) {
            onBindSuggestionCallback.onBindSuggestion(row, icon, text, item, position);
        }
        return row;
    }

    private static int dp(View view, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.getResources().getDisplayMetrics()));
    }
}
