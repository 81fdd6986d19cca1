/*
 * Lists up to 500 forums for the session's current locale, with "tag." forums moved after all
 * others. ForumHolder shows each forum's title, description, last activity time with its vertical,
 * and a country flag for the forum's language.
 */
package com.garralix.android.views.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.CountryFlags;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.holders.BaseItemViewHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumList extends RemoteListAdapter {

    public ForumList(RecyclerView rv, SwipeRefreshLayout sc) {
        super(rv, sc);
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // View type 2 is the only one with a holder here; any other type gets null.
        if(viewType == 2) {
            return ForumHolder.create(parent);
        } else {
            return null;
        }
    }

    @Override
    public ApiCall createRequest() {
        // The flag argument comes from isLoadingStateFour() and is passed to Api.getWithFlag along
        // with the page size and the locale tag.
        return Api.getWithFlag("/api/forum/list.json", isLoadingStateFour(),
                "size", "500",
                "languageTag", SessionManager.getInstance().getCurrentLocale().toString());
    }

    @Override
    public ArrayList<JSONObject> toJsonList(JSONArray ja) {
        // Walking backwards while inserting other forums at index 0 keeps their order, while
        // appending "tag." forums reverses theirs. For example, [A, tag.x, B, tag.y] becomes [A,
        // B, tag.y, tag.x].
        ArrayList<JSONObject> items = super.toJsonList(ja);

        // Other forums first in their original order, then "tag." forums in reverse order.
        ArrayList<JSONObject> sortedItems = new ArrayList<>();
        for(int i = items.size() - 1; i >= 0; i--) {
            JSONObject item = items.get(i);
            String vertical;
            // The prefix is checked on the "title" field, even though the local variable is named
            // vertical.
            if(item != null && ((vertical = item.optString("title")) != null && vertical.startsWith("tag."))) {
                sortedItems.add(item);
            } else {
                sortedItems.add(0, item);
            }
        }
        return sortedItems;
    }





    @Override
    public int getStatus() {
        // Fixed status for this list, overriding the parent's value.
        return 1;
    }

    public static class ForumHolder extends BaseItemViewHolder {

        private TextView titleView;
        private TextView descriptionView;
        private TextView statsView;
        private ImageView flagView;

        /**
         * Inflates the forum row layout without attaching it, since RecyclerView attaches it
         * itself.
         */
        public static ForumHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_forum, parent, false);

            ForumHolder holder = new ForumHolder(view);

            return holder;
        }

        public ForumHolder(View v) {
            super(v);
            this.titleView = (TextView)v.findViewById(R.id.title_text_view);
            this.descriptionView = (TextView)v.findViewById(R.id.description_text_view);
            this.statsView = (TextView)v.findViewById(R.id.stats_text_view);
            this.flagView = (ImageView)v.findViewById(R.id.flag);
        }

        @Override
        public void bind(final JSONObject forum, final int position, final BaseRecyclerAdapter.OnItemClickListener listener) {
            bindLanguage(forum);

            titleView.setText( forum.optString("title", "") );
            descriptionView.setText( forum.optString("description", ""));

            // The listener is set again on each bind, so a recycled row reports the forum and
            // position it shows now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(forum, position, ForumHolder.this);
                    }
                }
            });

            // A missing lastCommented gives 0, which is still formatted as a relative time.
            long lastCommented = forum.optLong("lastCommented", 0);

            // The relative time uses the forum's own language, falling back to LocaleInfo.DEFAULT
            // when the tag is missing.
            String langTag = forum.optString("languageTag", LocaleInfo.DEFAULT.toString());
            LocaleInfo forumLocale = LocaleInfo.forLanguageTag(langTag);
            String lastCommentedText = AppTextUtils.getRelativeTimeFor(forumLocale, lastCommented);

            String statsText = lastCommentedText +  ", " + forum.optString("vertical");
            statsView.setText(statsText);

            // The flag lookup reads the tag without that default, so a missing tag takes a
            // different path here than for the time text.
            LocaleInfo lang = LocaleInfo.forLanguageTag(forum.optString("languageTag"));

            int drawableId = CountryFlags.getFlagResourceForLocale(lang.getLocale());
            flagView.setImageResource(drawableId);
        }
    }
}
