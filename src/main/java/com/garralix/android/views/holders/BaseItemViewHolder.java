/*
 * Base for list row holders that fill a row from a JSON item, with subclasses supplying bind. The
 * constructor creates an async inflater from the row's context. The helpers set the row's layout
 * direction from a locale, a language tag or a "languageTag" JSON field. resolveCraftItem swaps a
 * "craft_item" for the copy the session holds offline.
 */
package com.garralix.android.views.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.common.AsyncLayoutInflater;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.lists.BaseRecyclerAdapter;

import org.json.JSONObject;

public abstract class BaseItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Created once per holder from the row view's context.
     */
    AsyncLayoutInflater helper;

    public abstract void bind(JSONObject item, int position, BaseRecyclerAdapter.OnItemClickListener listener);

    public BaseItemViewHolder(View layout) {
        super(layout);
        helper = new AsyncLayoutInflater(layout.getContext());
    }

    /**
     * setLocaleTag funnels through this method, so tag-based and locale-based callers share one
     * layout-direction path.
     */
    public void setLocale(LocaleInfo locale) {
        ViewUtils.applyLayoutDirection(itemView, locale);
    }

    public void bindLanguage(JSONObject data) {
        ViewUtils.applyLayoutDirectionFromJson(itemView, data, "languageTag");
    }

    public void setLocaleTag(String tag) {
        setLocale(LocaleInfo.forLanguageTag(tag));
    }

    /**
     * Null input returns null. The item comes back unchanged unless the session has offline items
     * and its type is "craft_item". In that case it is looked up by "id" (optLong gives 0 when
     * absent), and the local copy is returned only if one is found.
     */
    public JSONObject resolveCraftItem(JSONObject item) {
        if (item == null) {
            return null;
        }
        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.hasOfflineItems()) {
            if ("craft_item".equals(item.optString("type"))) {
                JSONObject resolved = sessionManager.getItemByRemoteId(item.optLong("id"));
                if (resolved != null) {
                    item = resolved;
                }
            }
        }
        return item;
    }
}
