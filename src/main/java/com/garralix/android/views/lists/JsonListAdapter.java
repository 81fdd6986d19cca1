/*
 * Fills a horizontal RecyclerView with explore items from a JSON array, keeping only items in
 * languages the session knows, plus items in the fallback language. Every row is an
 * ExploreItemHolder built with the default image locale, and clicks go to the listener set through
 * setItemClickListener.
 */
package com.garralix.android.views.lists;

import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.holders.ExploreItemHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A horizontal RecyclerView adapter filled with an array of JSON objects.
 * Items in one of the known languages are kept; items in the given
 * locale's language are appended after them.
 */
public class JsonListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    JSONArray items;
    BaseRecyclerAdapter.OnItemClickListener itemClickListener;

    Set<String> knownLanguages;
    LocaleInfo language;
    LocaleInfo imageLanguage;
    String userLanguage;

    public JsonListAdapter(RecyclerView rv, LocaleInfo language) {
        // Stable ids are enabled, and getItemId returns the position itself as the id.
        setHasStableIds(true);
        this.language = language;
        this.knownLanguages = SessionManager.getInstance().getLanguageCodes();
        this.imageLanguage = LocaleInfo.getDefault();
        this.userLanguage = CraftApplication.requireInstance()
                .getConfigValue();

        // With no item animator, notifyDataSetChanged swaps the content without animations.
        rv.setItemAnimator(null);

        rv.setHasFixedSize(false);
        rv.setAdapter(this);
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext(), RecyclerView.HORIZONTAL, false));
    }

    public void setItems(JSONArray items) {
        // A null array keeps the current items and triggers no refresh.
        if(items == null) {
            return;
        }

        List<JSONObject> languageFallbackItems = new ArrayList<>();

        String fallbackLanguage = "";

        if(language != null && language.getLanguageTag() != null) {
            // The fallback is the first two characters of the locale tag; for example "pt-BR"
            // gives "pt".
            fallbackLanguage = language.getLanguageTag().substring(0, 2);
        }

        this.items = new JSONArray();

        int len = items.length();

        for(int i = 0; i < len; i++) {
            JSONObject item = items.optJSONObject(i);

            if(item != null) {
                String lang = item.optString("language");
                // A known language wins over the fallback check, so such an item lands in the
                // first group; items matching neither are dropped.
                if(knownLanguages.contains(lang)) {
                    this.items.put(item);
                } else if(fallbackLanguage.equals(lang)) {
                    languageFallbackItems.add(item);
                }
            }
        }

        // Fallback items are appended after all known-language items, in their input order.
        if(language != null && languageFallbackItems.size() > 0) {
            for(JSONObject item : languageFallbackItems) {
                this.items.put(item);
            }
        }

        notifyDataSetChanged();
    }

    public JSONArray getItems() {
        return this.items;
    }

    public void setItemClickListener(BaseRecyclerAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ExploreItemHolder.create(parent, this.imageLanguage);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ExploreItemHolder cholder = (ExploreItemHolder)holder;
        // A null entry at the position is passed to bind as null.
        JSONObject item = items.optJSONObject(position);
        cholder.bind(item, position, itemClickListener);
    }

    @Override
    public int getItemCount() {
        // Returns 0 until setItems has received a non-null array.
        return items != null ? items.length() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
