/*
 * Backs a search autocomplete list: with an empty query it shows local search history followed by
 * top searches, and with typed text it fetches remote suggestions through the base
 * RemoteListAdapter reload. A single shared find-friends JSON object is appended after each remote
 * result set. It is drawn by its own view holder under row type 11. setQuery is the entry point:
 * it stores the query, refreshes the find-friends row in place, then either restores local
 * suggestions or reloads, and the response arrives in onItemsLoaded.
 */
package com.garralix.android.views.lists;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.holders.BaseItemViewHolder;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCompleteAdapter extends RemoteListAdapter {

    private String query = "";

    /**
     * Builds the find-friends item and starts with local suggestions and no further pages, so the
     * list has content before anything is typed.
     */
    public AutoCompleteAdapter(RecyclerView recyclerView) {
        super(recyclerView, null, false);

        try {
            friendsItem  = new JSONObject();
            friendsItem.put("type", "_find_friends");
            friendsItem.put("query", "");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        hasMore = false;

        loadLocalSuggestions();
    }

    /**
     * One instance is reused for every result set; indexOf in setQuery finds it because JSONObject
     * keeps identity equality, so swapping in a new object would stop the in-place row refresh
     * from finding it.
     */
    private JSONObject friendsItem;

    @Override
    public boolean isPagingEnabled() {
        return false;
    }

    /**
     * Re-reads local suggestions only while the query is empty; with typed text a refresh leaves
     * the current remote results alone.
     */
    public void onRefresh() {
        if (TextUtils.isEmpty(query))
            setQuery("");
    }

    /**
     * History entries come first and top searches are appended after them; the find-friends item
     * is not part of this local list.
     */
    private void loadLocalSuggestions() {
        setItems(new ArrayList<>(
                SessionManager.getInstance().getSearchHistoryItems()
        ));
        getItems().addAll(SessionManager.getInstance().getTopSearches());
    }

    @Override
    public ExecutorService getExecutorService() {
        return CraftApplication.threadPool;
    }

    public void setQuery(String query) {
        this.query = query;
        try {
            friendsItem.put("query", query);
            // The shared item's query is updated first so that, if the item is on screen,
            // notifyItemChanged rebinds it with the new text before any new results arrive.
            if (getItems() != null && getItems().size() > 0) {
                int index = getItems().indexOf(friendsItem);
                if (index != -1) {
                    notifyItemChanged(index);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        boolean isEmpty = TextUtils.isEmpty(query);

        if (isEmpty) {
            // an empty query shows the local suggestions instead of remote results
            requestCounter += 1;
            latestRequest = requestCounter;
            hasMore = false;
            hasError = false;
            loadLocalSuggestions();
            notifyDataSetChanged();
        } else {
            // Non-empty text is handed to the base class reload; createRequest below builds the
            // call from the query stored above.
            super.reload();
        }
    }

    /**
     * Row type 11 marks the find-friends item and must match the check in createItemViewHolder;
     * positions beyond the item list skip the lookup and fall through to the base type.
     */
    @Override
    public int getRowType(int position) {

        if (getItems() != null && getItems().size() > 0 &&
                position < getItems().size()) {
            JSONObject item = (JSONObject) getItems().get(position);
            if (item != null && "_find_friends".equals(item.optString("type")))
                return 11;
        }

        return super.getRowType(position);
    }

    @Override
    public ApiCall createRequest() {
        return Api.getUncached("/api/search/autocomplete.json", "q", query);
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup viewGroup, int type) {
        if (type == 11)
            return FindFriendsViewHolder.create2(viewGroup);
        return AutoCompleteViewHolder.create(viewGroup);
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        return null;
    }

    @Override
    public void onItemsLoaded(JSONArray array, boolean successful) {
        try {
            if (array != null)
                array.put(friendsItem);
            if (successful) {
                hasError = false;
                getItems().addAll(toJsonList(array));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public int getStatus() {
        return 3;
    }

    @Override
    public String getTitle() {
        return "queries";
    }

    @Override
    public int getEmptyTextRes() {
        return 0;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    public static class FindFriendsViewHolder extends AutoCompleteViewHolder {

        public static FindFriendsViewHolder create2(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_auto_complete_find_friends, parent, false);

            return new FindFriendsViewHolder(v);
        }

        public FindFriendsViewHolder(View v) {
            super(v);

        }

        /**
         * Shows the raw query with a leading space and ignores any html field.
         */
        @Override
        protected void bindQuery(JSONObject item) {
            String query = item.optString("query");
            queryText.setText(" " + query);
        }

    }

    public static class AutoCompleteViewHolder extends BaseItemViewHolder {

        IconTextView icon;
        TextView queryText;
        View mainLayout;

        public static AutoCompleteViewHolder create(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_auto_complete, parent, false);
            return new AutoCompleteViewHolder(v);
        }

        public AutoCompleteViewHolder(View v) {
            super(v);
            mainLayout = v.findViewById(R.id.main_layout);
            queryText = (TextView) v.findViewById(R.id.text_view_query);
            icon = (IconTextView) v.findViewById(R.id.icon);
        }

        @Override
        public void bind(JSONObject item, int pos, BaseRecyclerAdapter.OnItemClickListener listener) {
            bindQuery(item);

            mainLayout.setOnClickListener(v -> onClick(listener, item, pos, v));

        }

        private void onClick(BaseRecyclerAdapter.OnItemClickListener listener, JSONObject item, int pos, View v) {
            if (listener != null)
                listener.onItemClick(item, pos, this);
        }

        /**
         * Prefers the html field rendered as styled text and falls back to the plain query when
         * html is missing or empty.
         */
        protected void bindQuery(JSONObject item) {
            String html = item.optString("html");
            boolean isEmpty = TextUtils.isEmpty(html);
            if (isEmpty) {
                String query = item.optString("query");
                queryText.setText(query);
            } else {
                // In this branch the flag expression evaluates to 0, which is
                // Html.FROM_HTML_MODE_LEGACY, matching the single-argument form used before
                // Nougat.
                Spanned spanned = AndroidVersions.nougatOrLater ?
                        Html.fromHtml(html, isEmpty ? 1 : 0) :
                        Html.fromHtml(html);
                queryText.setText(spanned);
            }

            // Items with offline set to true get the fa-time icon; all others get fa-search.
            if (item.optBoolean("offline", false)) {
                icon.setText("fa-time");
            } else {
                icon.setText("fa-search");
            }
        }
    }
}
