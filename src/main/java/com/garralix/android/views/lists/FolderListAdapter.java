/*
 * Lists a user's folders of one type, fetched in a single uncached request that createRequest
 * builds from the adapter mode and the given user id. Paging, auto-loading and placeholders are
 * all switched off, so each refresh or reload replaces the list with one page of at most 1000
 * folders.
 */
package com.garralix.android.views.lists;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.SessionManager;

public class FolderListAdapter extends CollectionAdapter {

    private Long userId;

    public FolderListAdapter(RecyclerView recyclerView,
                             SwipeRefreshLayout swipeRefreshLayout,
                             Long userId,
                             int mode,
                             boolean fillWidth,
                             float sideInset,
                             ListStateListener listStateListener) {

        // The swipe-to-refresh layout given to this constructor is not passed on; super receives
        // null in its place.
        super(recyclerView, null, mode, fillWidth, sideInset, false, listStateListener);

        this.fillWidth = fillWidth;
        this.userId = userId;

        // A first load starts here only when no session is logged in. With a session, nothing is
        // fetched until reload or refresh is called.
        if (SessionManager.getInstance().isLoggedIn())
            return;

        refresh();
    }

    @Override
    public ApiCall createRequest() {
        // folderType carries getMode(), so the caller's chosen mode picks which folders come back.
        return Api.getUncached(
                "/api/collection/folder/list-by-user.json",
                "folderType", getMode(),
                "userId", userId,
                "size", "1000");
    }

    @Override
    public void reload() {

        refresh();

    }

    @Override
    public boolean hasPlaceholder() {
        return false;
    }

    @Override
    public boolean isAutoLoad() {
        return false;
    }

    @Override
    public boolean canLoad() {
        return false;
    }

    @Override
    protected long getItemIdBase() {

        return 3000;
    }

    @Override
    public boolean canLoadMore() {
        return false;
    }

}
