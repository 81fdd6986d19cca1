/*
 * Shows user search results for one query under a collapsing toolbar, with a search overlay
 * prefilled with the query and a no-results panel that fades in when the list is empty.
 * newInstance stores the query both on the instance and in the argument bundle, and onCreate reads
 * it back from the arguments. The view is built once and reused while a content fragment exists.
 * Tapping a result opens that user's profile using the row's avatar view, and the no-results
 * button opens a bottom popup activity. The overlay follows the lifecycle callbacks and back
 * presses, and pending callbacks of both the list and the overlay are cancelled on detach.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.BottomPopupActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.actions.SearchOverlayController;
import com.garralix.android.views.holders.UserDetailsViewHolder;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.UserSearchList;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.json.JSONObject;

public class SearchResultsFragment2 extends BaseFragment {
    private View noResultsContainer;
    private TextView noResultsIcon;
    private TextView noResultsMessage;
    private Button newSearchButton;
    private String query;
    private UserSearchList resultsAdapter;
    private RecyclerView resultsRecyclerView;
    private AppCompatImageView searchIcon;
    private int toolbarSize;
    private AppBarLayout appBarLayout9;
    private CollapsingToolbarLayout collapsingToolbar;
    private View rootView;
    private SearchOverlayController searchPanel;

    public static SearchResultsFragment2 newInstance(final String query) {
        final Bundle args = new Bundle();
        args.putString("query", query);
        final SearchResultsFragment2 fragment = new SearchResultsFragment2();
        // Setting the field directly makes the query usable before onCreate runs, while the
        // argument copy is what a re-created fragment reads.
        fragment.query = query;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the query keeps whatever value it already has, which may be null.
        if (getArguments() != null) {
            query = getArguments().getString("query");
        }
    }

    @Override
    public String getSessionKey() {
        // With a query of "cats" the key is "searchcats", and a null query gives "searchnull" by
        // string concatenation.
        return "search" + query;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inside a content fragment the view from an earlier call is returned unchanged.
        if (hasContentFragment() && rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_find_friends, null);
        toolbarSize = (int) ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size);
        appBarLayout9 = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_layout);
        resultsRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        ViewUtils.attachScrollTranslation(resultsRecyclerView, appBarLayout9);
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        searchIcon = toolbar.findViewById(R.id.toolbar_search_icon);
        // The overlay is anchored to the toolbar's search icon and tagged "search".
        searchPanel = new SearchOverlayController(getActivity(), this, rootView, searchIcon, "search");
        // A trailing space is added to the prefilled text, so "cats" becomes "cats "; nothing is
        // prefilled for a null or empty query.
        if (!TextUtils.isEmpty(query) && searchPanel != null) {
            searchPanel.setSearchText(query + " ");
        }
        // setZ exists only from API 21, so older devices skip it; a Z of 300 draws the search box
        // above siblings with a lower Z.
        if (AndroidVersions.lollipopOrLater) {
            rootView.findViewById(R.id.search_box_container).setZ(300);
        }
        // Only a BaseActivity host sets up the toolbar with the query.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setupToolbar(toolbar, query, true);
        }
        noResultsContainer = rootView.findViewById(R.id.no_results_container);
        noResultsIcon = (TextView) rootView.findViewById(R.id.text_view_no_results_icon);
        noResultsIcon.setText("");
        noResultsMessage = (TextView) rootView.findViewById(R.id.text_view_no_results_message);
        // The query is wrapped in double quotes before formatting, so cats appears as "cats" in
        // the message.
        noResultsMessage.setText(LocalizedStrings.getString(R.string.no_search_results_found_for, new Object[]{"\"" + query + "\""}));
        newSearchButton = (Button) rootView.findViewById(R.id.btn_no_results_new_search);
        newSearchButton.setOnClickListener(view -> openBottomPopup(view));

        // The adapter is given the list view and the query, and its empty-state changes drive the
        // no-results panel.
        resultsAdapter = new UserSearchList(resultsRecyclerView, query);
        resultsAdapter.setOnItemClickListener((input, position, viewHolder) -> showItemPreview(input, position, viewHolder));
        resultsAdapter.setListener(new BaseRecyclerAdapter.ListStateListener() {
            @Override
            public void onEmptyChanged(final boolean empty) {
                if (noResultsContainer != null) {
                    // The panel fades in when the list becomes empty and hides as soon as it has
                    // items; load start and failure do nothing here.
                    if (empty) {
                        ViewAnimations.fadeIn(noResultsContainer);
                    } else {
                        ViewAnimations.hide(noResultsContainer);
                    }
                }
            }

            @Override
            public void onLoadStart() {

            }

            @Override
            public void onLoadFailure(Failure failure) {

            }
        });
        return rootView;
    }

    private void openBottomPopup(final View view) {
        BottomPopupActivity.start(getContext());
    }

    private void showItemPreview(final JSONObject input, final int position, final RecyclerView.ViewHolder viewHolder) {
        // Only rows backed by UserDetailsViewHolder open a profile; the avatar's measured width is
        // passed, which is zero if it has not been measured yet.
        if (viewHolder instanceof UserDetailsViewHolder) {
            final View avatarView = ((UserDetailsViewHolder) viewHolder).getAvatarView();
            IntentLauncher.openUserProfile(getActivity(), input, avatarView.getMeasuredWidth(), avatarView);
        }
    }

    @Override
    public void onDetach() {
        // Outstanding callbacks of both the list and the overlay are cancelled before detaching,
        // so none of them run against a detached fragment.
        if (resultsAdapter != null) {
            resultsAdapter.cancelPendingCallbacks();
        }

        if (searchPanel != null) {
            searchPanel.cancelPendingCallbacks();
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (searchPanel != null) {
            searchPanel.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (searchPanel != null) {
            searchPanel.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (searchPanel != null) {
            searchPanel.restoreState();
        }
    }

    @Override
    public boolean handleModalBackPress() {
        boolean backPressHandled = false;

        // The overlay consumes back first, and only if it declines does the superclass handle it.
        if (searchPanel != null) {
            backPressHandled = searchPanel.onBackPressed();

            if (backPressHandled) {
                return backPressHandled;
            }
        }
        return super.handleModalBackPress();
    }

}
