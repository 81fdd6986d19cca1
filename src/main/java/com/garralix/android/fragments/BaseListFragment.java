/*
 * Inflates a list screen layout and keeps references to its main layout, recycler view and
 * swipe-refresh layout for subclasses to use. Subclasses can swap the layout through
 * getLayoutResId().
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;

/**
 * Generic base list fragment, initializes a swipe layout, recycler view, and the main layout.
 */
public class BaseListFragment extends FabFragment {

    protected ViewGroup mainLayout;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutResId(), container, false);

        mainLayout = view.findViewById(R.id.main_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        // setupRecyclerView runs before swipeRefreshLayout is assigned, so on first creation that
        // field is still null when it is called.
        setupRecyclerView(recyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        return view;
    }

    /**
     * Any layout returned here needs main_layout, recycler_view and swipe_refresh_layout, or
     * findViewById leaves the matching field null.
     */
    public int getLayoutResId() {
        return R.layout.fragment_base_list;
    }

    /**
     * recyclerView is null before onCreateView, so a call that early does nothing.
     */
    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }
}
