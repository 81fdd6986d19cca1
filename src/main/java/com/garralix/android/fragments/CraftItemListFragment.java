/*
 * Shows a titled list of items whose data source and behaviour depend on a section type passed in
 * the fragment arguments. newInstance packs the title, language tag, next URL, section type and an
 * optional parent root id into a Bundle, onCreate reads them back into fields, and onCreateView
 * uses them to build the list. A "photoReport" section gets padded photo cards with delete on long
 * click, and every other section loads from the next URL. Tapping an item opens it, a "followings"
 * section tracks the items it shows, and pull-to-refresh works only while the app bar is fully
 * expanded.
 */
package com.garralix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.views.holders.CollectionHolderFactory;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.PhotoReportFeedAdapter;
import com.garralix.android.views.lists.UrlListAdapter;
import com.google.android.material.appbar.AppBarLayout;

import org.json.JSONObject;

public class CraftItemListFragment extends FabFragment {

    /**
     * Fields copied from the arguments in onCreate; they stay null if the fragment has no
     * arguments.
     */
    String nextUrl;
    String title;
    String languageTag;
    String sectionType;
    Long parentRootId;
    private BaseRecyclerAdapter listAdapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;


    public static CraftItemListFragment newInstance(String title, String languageTag, String nextUrl, String section_type) {
        return newInstance(title, languageTag, nextUrl, section_type, null);
    }

    /**
     * parentRootId is stored only when it is non-null, so the other overload leaves the key out.
     */
    public static CraftItemListFragment newInstance(String title, String languageTag, String nextUrl, String section_type, Long parentRootId) {
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("languageTag", languageTag);
        args.putString("nextUrl", nextUrl);
        args.putString("sectionType", section_type);

        args.putString("nextUrl", nextUrl);

        if (parentRootId != null) {
            args.putLong("parentRootId", parentRootId);
        }

        CraftItemListFragment f = new CraftItemListFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // Missing strings fall back to an empty string, and the language tag falls back to the
            // default locale's tag.
            nextUrl = bundle.getString("nextUrl", "");

            title = bundle.getString("title", "");
            languageTag = bundle.getString("languageTag", LocaleInfo.getDefault().getLanguageTag());

            sectionType = bundle.getString("sectionType", "");
            // getLong returns the primitive 0 when the key is absent, so parentRootId becomes 0
            // rather than null.
            parentRootId = bundle.getLong("parentRootId", 0);
        }
    }

    @Override
    public String getSessionKey() {
        // The session key is "list" followed by the slug of the title, so lists with the same
        // title share a key.
        return "list" + AppTextUtils.slugify((LocaleInfo) null, title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_craft_item_list, null);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // Photo report lists get a half inset on all sides with clipping off, so cards can scroll
        // through the padding.
        if ("photoReport".equals(sectionType)) {
            int contentInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
            recyclerView.setPadding(contentInset, contentInset, contentInset, contentInset);
            recyclerView.setClipToPadding(false);
            listAdapter = new PhotoReportFeedAdapter(recyclerView, refreshLayout, null, parentRootId);
            BaseRecyclerAdapter.enableDeleteOnLongClick(getContext(), listAdapter);

        } else {
            listAdapter = new UrlListAdapter(recyclerView, refreshLayout, nextUrl);
        }
        listAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
                IntentLauncher.openVerticalObject(getActivity(), item);
            }
        });

        // Only "followings" sections report which items become visible.
        if ("followings".equals(sectionType)) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                int firstVisible = -1;
                int lastVisible = -1;

                @Override
                public void onScrolled(RecyclerView vw, int dx, int dy) {
                    // The cast requires the list to use a LinearLayoutManager when scrolling
                    // happens.
                    LinearLayoutManager llm = (LinearLayoutManager) vw.getLayoutManager();

                    int first = llm.findFirstVisibleItemPosition();
                    int last = llm.findLastVisibleItemPosition();
                    // When the visible range changes, every visible holder with an item is tracked
                    // again, not only the new ones; a move from 2..4 to 2..5 tracks four items.
                    for (int i = first; i <= last; i++) {
                        RecyclerView.ViewHolder holder = vw.findViewHolderForAdapterPosition(i);
                        if (holder instanceof CollectionHolderFactory) {
                            CollectionHolderFactory craftItemHolder = (CollectionHolderFactory) holder;
                            // only track when the visible range has changed
                            if (lastVisible != last || first != firstVisible) {
                                if (craftItemHolder.craftItem != null) {
                                    EventTracker.trackPreviewRecommended(craftItemHolder.craftItem);
                                }
                            }
                        }
                    }

                    // The range is saved after the loop, so scroll events that leave it unchanged
                    // track nothing.
                    lastVisible = last;
                    firstVisible = first;
                }
            });
        }

        setupRecyclerView(recyclerView);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        setToolbarTitle(toolbar, title, true);

        final AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        setAppBarLayout(appBarLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // An offset of 0 means the app bar is fully expanded; any collapse disables
                // pull-to-refresh until it expands again.
                refreshLayout.setEnabled(verticalOffset == 0);
            }
        });

        return rootView;
    }

    @Override
    public String getTrackingName() {
        // The tracking label depends only on whether the section is "photoReport".
        if ("photoReport".equals(sectionType)) {
            return "See all photo reports";
        } else {
            return "See more craft items";
        }
    }

    @Override
    public void onReceive(Intent intent, boolean settingsJustSet) {
        super.onReceive(intent, settingsJustSet);

        // The list reloads only when the settings flag differs from what checkPermissions reports;
        // for example, false with granted permissions triggers a refresh.
        if (settingsJustSet != checkPermissions()) {
            listAdapter.refresh(true);
        }
    }

    @Override
    public void onLayoutUpdated(boolean isKeyboardVisible) {
        super.onLayoutUpdated(isKeyboardVisible);
        // The load-more listener is detached when the visible-to-user hint is set or the keyboard
        // is shown.
        if (getUserVisibleHint() || isKeyboardVisible) {
            listAdapter.detachLoadMoreListener();
        }
    }

}
