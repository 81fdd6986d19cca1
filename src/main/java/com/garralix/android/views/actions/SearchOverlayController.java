/*
 * Drives a search overlay built around a FloatingSearchView. It dims the screen with an overlay
 * view and either reveals the search box from an anchor view or, when no anchor is given (floating
 * mode), keeps the box always visible. An empty query shows a list built on a background executor
 * from session search history, recent items and top searches. A typed query goes to the
 * autocomplete endpoint, where a version counter drops stale replies and a find-friends row is
 * appended to the results. Submitting opens the results screen, and the host forwards lifecycle,
 * back-press and activity-result calls so the overlay is hidden, re-shown and refocused in step.
 */
package com.garralix.android.views.actions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.view.SearchInputView;
import com.garralix.android.R;
import com.garralix.android.activities.FindFriendsActivity;
import com.garralix.android.activities.SearchResultsActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.FontProvider;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.MainThreadExecutor;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.components.IconFontDrawable;
import com.garralix.android.views.lists.UserSearchSuggestion;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchOverlayController {
    /**
     * Bound to the looper of the thread that builds the controller; it carries only the delayed
     * hide and refocus tasks, so removing all its callbacks cancels both.
     */
    Handler handler = new Handler();
    Context context;
    /**
     * Passed through untouched to IntentLauncher when speech recognition is started.
     */
    Object host;
    View rootView, overlayView;
    View anchorView;
    ViewStub searchStub;
    /**
     * One worker thread, so suggestion loads run in the order loadSuggestions submits them.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    private View voiceRecIcon;
    /**
     * The view that reveals start from and that close animates back into; set by the ViewStub
     * constructor and by show, and null otherwise.
     */
    private View anchor;
    SearchInputView searchBar;
    String sourceName;

    /**
     * Last list built by loadSuggestions; the clear button swaps it back in without reloading.
     */
    ArrayList<UserSearchSuggestion> suggestions = new ArrayList<>();
    ArrayList<UserSearchSuggestion> recentSuggestions = new ArrayList<>();
    /**
     * Last autocomplete result, including the find-friends row; reused when the overlay reopens
     * with text still in the box, and nulled by reset.
     */
    ArrayList<UserSearchSuggestion> cachedQuerySuggestions;
    /**
     * Set when a search is submitted in floating mode or the activity pauses with a non-floating
     * overlay open; restoreState consumes it to re-show and refocus the overlay.
     */
    boolean restoreFocusPending = false;
    /**
     * isFloating is true when no anchor view was given: the search view stays visible and only the
     * dim overlay opens and closes.
     */
    boolean overlayShown, initialized, searchSubmitted, isFloating=false;
    /**
     * Optional lifecycle callbacks; replaced by show and by setListener.
     */
    SearchOverlayListener inflateSearchView;
    FloatingSearchView searchView;
    String findFriendsText;
    UserSearchSuggestion findFriendsSuggestion;
    // Bumped on every query change so that stale autocomplete responses are ignored
    int queryVersion=0;
    /**
     * Detaches itself before closing, so one keyboard dismissal closes the overlay once;
     * setupSearchView and onFocus attach it again.
     */
    SearchInputView.OnKeyboardDismissedListener keyboardDismissedListener = new SearchInputView.OnKeyboardDismissedListener() {
        @Override
        public void onKeyboardDismissed() {
            searchBar.setOnKeyboardDismissedListener(null);
            close();
        }
    };

    /**
     * Uses the given overlay and search views directly; a null anchor selects floating mode, in
     * which the search view is shown at once.
     */
    public SearchOverlayController(Context context, Object host, View rootView, View anchorView, View overlayView, FloatingSearchView searchView, String sourceName) {
        this.host = host;
        this.rootView = rootView;
        this.context = context;
        this.anchorView = anchorView;
        this.overlayView = overlayView;
        this.searchView = searchView;
        this.sourceName = sourceName;
        this.isFloating = anchorView == null;

        setupSearchView();
    }

    /**
     * Defers building the search UI. The first anchor click inflates the stub, and the
     * setupSearchView run there replaces the anchor's click listener with one that animates the
     * overlay in. callOnClick then runs that new listener. isFloating stays false with this
     * constructor.
     */
    public SearchOverlayController(Context context, Object host, View rootView, View anchorView, ViewStub searchStub, final String sourceName) {
        this.host = host;
        this.rootView = rootView;
        this.context = context;
        this.anchorView = anchorView;
        this.searchStub = searchStub;
        if (this.anchorView != null) {
            anchor = anchorView;
            this.anchorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inflateStub();
                    anchorView.callOnClick();
                }
            });
        }
        this.sourceName = sourceName;
    }

    /**
     * Looks up the overlay and search views by id under rootView, then sets them up like the first
     * constructor.
     */
    public SearchOverlayController(Context context, Object host, View rootView, View anchorView, final String sourceName) {
        this.host = host;
        this.rootView = rootView;
        this.context = context;
        this.anchorView = anchorView;
        this.overlayView = rootView.findViewById(R.id.search_box_overlay);
        this.searchView = (FloatingSearchView) rootView.findViewById(R.id.floating_search_view);
        this.sourceName = sourceName;
        this.isFloating = anchorView == null;

        setupSearchView();
    }

    /**
     * Used with the ViewStub constructor; the inflated layout supplies the search and overlay
     * views before the shared setup runs.
     */
    protected void inflateStub() {
        final View view = this.searchStub.inflate();
        this.searchView = (FloatingSearchView) view.findViewById(R.id.floating_search_view);
        this.overlayView = view.findViewById(R.id.search_box_overlay);
        if (AndroidVersions.lollipopOrLater) {
            // setZ exists only from API 21; the raised elevation draws the inflated layout above
            // its sibling views.
            view.setZ(300);
        }
        setupSearchView();
    }

    /**
     * Opens the overlay from the given anchor, inflating the stub the first time. The search view
     * is hidden right after inflation so animateIn can reveal it instead of it appearing at once.
     */
    public void show(View anchor, String sourceName, SearchOverlayListener inflateSearchView) {
        this.anchor = anchor;
        this.inflateSearchView = inflateSearchView;
        this.sourceName = sourceName;
        if (!initialized) {
            inflateStub();
            this.searchView.setVisibility(View.GONE);
        }
        animateIn(anchor);
    }

    private void setupSearchView() {
        try {
            // One shared find-friends suggestion is built from the JSON {"isFindFriends": true};
            // showSuggestions rewrites its query and html for each result, and a failure here is
            // only logged.
            findFriendsText = LocalizedStrings.getString(R.string.find_friends);
            JSONObject json = new JSONObject();
            json.put("isFindFriends", true);
            findFriendsSuggestion = new UserSearchSuggestion(json);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // The voice icon is added only when the device reports a speech recognizer. In floating
        // mode, tapping it also closes the overlay, and the recognized text comes back through
        // onActivityResult.
        if (DeviceUtils.hasSpeechRecognizer(context)) {
            voiceRecIcon = LayoutInflater.from(context).inflate(R.layout.view_voice_rec_icon, null, false);
            searchView.getVoiceRecIconContainer().addView(voiceRecIcon);
            voiceRecIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentLauncher.startSpeechRecognition(context, host, LocaleInfo.getDefault());
                    if (isFloating) {
                        close();
                    }
                }
            });
            searchView.getVoiceRecIconContainer().setVisibility(View.VISIBLE);
        }

        searchView.setQueryTextSize(ResourceUtils.getDimensionPixelSize(R.dimen.text_size_xsmall));
        searchView.setTypeface(FontProvider.getArialTypeface(context));

        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        searchView.setDimBackground(false);

        // With an anchor, clicks reveal the overlay from it; this replaces the listener the
        // ViewStub constructor installed.
        if (anchorView != null) {
            anchorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateIn(anchorView);
                }
            });
        } else {
            // Without an anchor, the box is always on screen and keeps the keyboard open while
            // suggestions scroll.
            searchView.setCloseKeyboardOnScroll(false);
            searchView.setVisibility(View.VISIBLE);
        }

        searchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                close();
            }
        });

        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                String query = searchSuggestion.getBody();
                // Only in floating mode is the tapped text written into the box before acting on
                // it.
                if (isFloating) {
                    searchView.setSearchText(query);
                }

                UserSearchSuggestion suggestion = (UserSearchSuggestion) searchSuggestion;
                // The find-friends row opens the friend search with its query instead of the
                // results screen.
                if (suggestion.isFindFriendsSuggestion()) {
                    FindFriendsActivity.start(context, query);
                } else {
                    submitSearch(query);
                }
            }

            @Override
            public void onSearchAction(String query) {
                submitSearch(query);
            }
        });

        searchView.setOnClearSearchActionListener(new FloatingSearchView.OnClearSearchActionListener() {
            @Override
            public void onClearSearchClicked() {
                searchView.swapSuggestions(suggestions);
            }
        });

        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, final String newQuery) {
                // An empty box bumps queryVersion (the expression always adds 1 in this branch) so
                // any autocomplete reply still in flight is dropped, then shows the history list;
                // non-empty text starts a new autocomplete request.
                boolean emptyQuery = TextUtils.isEmpty(newQuery);
                if (emptyQuery) {
                    queryVersion += emptyQuery ? 1 : -1;
                    loadSuggestions();
                } else {
                    fetchAutocomplete(newQuery);
                }
            }
        });

        searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                // Re-attaches the dismissal listener each time focus arrives, since it detaches
                // itself when fired. In floating mode, focusing also opens the overlay and loads
                // suggestions for any text already present.
                searchBar.setOnKeyboardDismissedListener(keyboardDismissedListener);
                if (isFloating) {
                    onFocusStarted();
                    String query = searchView.getQuery();
                    if (TextUtils.isEmpty(query)) {
                        loadSuggestions();
                    } else {
                        fetchAutocomplete(query);
                    }
                }
            }

            @Override
            public void onFocusCleared() {
                // Losing focus closes the overlay in either mode.
                searchBar.setOnKeyboardDismissedListener(null);
                close();
            }
        });


        final int grayColor = ResourceUtils.getColor(R.color.gray);
        final int blackColor = ResourceUtils.getColor(R.color.core_black);
        final int hintColor = ResourceUtils.getColor(R.color.edit_text_hint);
        searchView.setQueryTextColor(grayColor);
        searchView.setHintTextColor(hintColor);

        searchView.setKeyboardListener(new FloatingSearchView.KeyboardListener() {
            @Override
            public void onKeyboardShow() {
            }

            @Override
            public void onKeyboardClose() {
                // Unlike focus loss, a closing keyboard closes the overlay only in floating mode.
                searchBar.setOnKeyboardDismissedListener(null);
                if (isFloating) {
                    close();
                }
            }
        });

        // The icons are built once and shared by every bound row.
        final IconFontDrawable historyIcon = new IconFontDrawable(context, R.string.icon_history);
        historyIcon.setTextSizeDp(24);
        historyIcon.setColor(grayColor);
        final IconFontDrawable searchIcon = new IconFontDrawable(context, R.string.icon_search);
        searchIcon.setTextSizeDp(24);
        searchIcon.setColor(grayColor);
        final IconFontDrawable userIcon = new IconFontDrawable(context, R.string.icon_user);
        userIcon.setTextSizeDp(24);
        userIcon.setColor(grayColor);

        searchView.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {
            @Override
            public void onBindSuggestion(View suggestionView, ImageView imgLeftIcon, TextView txtQuery, SearchSuggestion item, int itemPosition) {
                SearchSuggestion searchSuggestion = item;
                UserSearchSuggestion suggestion = (UserSearchSuggestion) searchSuggestion;
                txtQuery.setTextColor(blackColor);

                // There are three row kinds. Offline rows show the history icon and the plain
                // query. The find-friends row shows the user icon and its HTML. Other rows show
                // the search icon and their HTML, or, when that is empty, the json "query" field
                // as plain text.
                if (suggestion.isOffline()) {
                    imgLeftIcon.setImageDrawable(historyIcon);
                    txtQuery.setText(suggestion.query);
                } else {
                    if (suggestion.isFindFriendsSuggestion()) {
                        imgLeftIcon.setImageDrawable(userIcon);
                        txtQuery.setText(AppTextUtils.fromHtml(suggestion.html));
                    } else {
                        imgLeftIcon.setImageDrawable(searchIcon);

                        String html = suggestion.html;
                        JSONObject data = suggestion.json;
                        if (TextUtils.isEmpty(html)) {
                            html = data.optString("query");
                            txtQuery.setText(html);
                        } else {
                            txtQuery.setText(AppTextUtils.fromHtml(html));
                        }
                    }
                }
            }
        });

        // The text field may be absent from the layout, so the dismissal listener is attached only
        // when it is found.
        searchBar = (SearchInputView) searchView.findViewById(R.id.search_bar_text);
        if (searchBar != null) {
            searchBar.setOnKeyboardDismissedListener(keyboardDismissedListener);
        }

        View leftAction = searchView.findViewById(R.id.left_action);
        if (leftAction != null) {
            leftAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
        // Marks setup done; reset, setSearchText, onPause, onResume, onBackPressed and
        // restoreState do nothing before this.
        initialized = true;
    }

    private void animateIn(final View from) {
        // Ignored while already shown. Fades the overlay in, then makes the search view visible
        // and focused and reveals it from the given view. Once revealed, an empty query loads the
        // history list, a query with cached results reuses them, and any other query fetches
        // autocomplete. The query is read before the reveal starts.
        if (overlayShown) return;

        if (inflateSearchView != null) {
            inflateSearchView.onOpening();
        }

        overlayShown = true;
        ViewAnimations.show(overlayView, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                final String query = searchView.getQuery();
                searchView.setVisibility(View.VISIBLE);
                searchView.setSearchFocused(true);
                ViewAnimations.revealFrom(context, rootView, from, searchView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (TextUtils.isEmpty(query)) {
                            loadSuggestions();
                        } else if (cachedQuerySuggestions != null) {
                            searchView.swapSuggestions(cachedQuerySuggestions);
                        } else {
                            fetchAutocomplete(query);
                        }
                        if (inflateSearchView != null) {
                            inflateSearchView.onOpened();
                        }
                    }
                });
            }
        });
    }

    /**
     * Floating-mode opening: shows the overlay without a reveal and fires onOpening and onOpened
     * back to back.
     */
    private void onFocusStarted() {
        if (!overlayShown) {
            overlayShown = true;
            if (inflateSearchView != null) {
                inflateSearchView.onOpening();
            }
            ViewAnimations.show(overlayView);
            if (inflateSearchView != null) {
                inflateSearchView.onOpened();
            }
        }
    }

    private void hideKeyboard() {
        // Only an Activity context can hide the keyboard here; other contexts leave it as is.
        if (context != null && context instanceof Activity) {
            InputMethodUtils.hideKeyboard((Activity) context);
        }
    }

    private void submitSearch(final String query) {
        // searchSubmitted lets onResume hide a non-floating overlay after the results screen
        // returns. In floating mode, restoreFocusPending (always true in this branch) makes
        // restoreState reopen the overlay.
        searchSubmitted = true;
        hideKeyboard();
        if (isFloating) {
            restoreFocusPending = isFloating;
        }
        SearchResultsActivity.launchFrom(context, query, sourceName);
    }

    /**
     * Result order is history items, then the recent list, then top searches. The recent list
     * reference is captured now, and setRecentSuggestions installs a new list, so a call during
     * the load does not affect this run. The built list is handed back through searchView.post, so
     * the suggestions field and the view are only touched on the UI thread.
     */
    protected void loadSuggestions() {
        final ArrayList<UserSearchSuggestion> recent = recentSuggestions;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final ArrayList<UserSearchSuggestion> loaded = new ArrayList<>();
                for (JSONObject item : SessionManager.getInstance().getSearchHistoryItems()) {
                    loaded.add(new UserSearchSuggestion(item));
                }
                if (recent.size() > 0) {
                    loaded.addAll(recent);
                }
                for (JSONObject item : SessionManager.getInstance().getTopSearches()) {
                    loaded.add(new UserSearchSuggestion(item));
                }
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        suggestions = loaded;
                        searchView.swapSuggestions(suggestions);
                    }
                });
            }
        });
    }

    /**
     * Each call takes a new version, and a reply is used only if no later fetch or empty-query
     * change has bumped queryVersion. For example, typing "a" then "ab" gives versions 1 and 2, so
     * a late reply for "a" is dropped. A null result is ignored, and a missing or empty "queries"
     * array gives an empty list.
     */
    private void fetchAutocomplete(final String query) {
        queryVersion++;
        final int version = queryVersion;
        Api.getUncached("/api/search/autocomplete.json", "q", query).enqueue(new ApiCallback() {

            @Override
            public void onResponse(ApiResponse apiResponse) {
                if (version != queryVersion) {
                    return;
                }
                JSONObject json = apiResponse.getResult();
                if (json != null) {
                    JSONArray queries = json.optJSONArray("queries");
                    final ArrayList<UserSearchSuggestion> queriesSuggestions =
                            (queries == null || queries.length() <= 0) ? new ArrayList<UserSearchSuggestion>() : UserSearchSuggestion.fromJsonArray(queries);

                    MainThreadExecutor.mainHandler.post(() -> showSuggestions(version, queriesSuggestions, query));
                }
            }

            // The version is checked again because the query can change between posting and
            // running. The find-friends row is appended to the same list object that is cached and
            // shown. For "ann", its html is the localized find-friends text followed by "
            // <strong>ann</strong>".
            private void showSuggestions(int version, final ArrayList<UserSearchSuggestion> queriesSuggestions, String query) {
                if (version != queryVersion) {
                    return;
                }

                cachedQuerySuggestions = queriesSuggestions;
                if (!TextUtils.isEmpty(query)) {
                    findFriendsSuggestion.setQuery(query);
                    findFriendsSuggestion.setHtml(findFriendsText + " <strong>" + query + "</strong>");
                    cachedQuerySuggestions.add(findFriendsSuggestion);
                }
                searchView.swapSuggestions(queriesSuggestions);
            }
        });
    }

    /**
     * Clears cached autocomplete results and the query; passing null to setRecentSuggestions
     * empties the recent list.
     */
    public void reset() {
        if (!initialized) return;
        cachedQuerySuggestions = null;
        if (searchView != null) {
            searchView.clearQuery();
        }
        if (recentSuggestions != null && recentSuggestions.size() > 0) {
            setRecentSuggestions((JSONArray) null);
        }
    }

    /**
     * Drops the delayed hide and refocus tasks still queued on the handler.
     */
    public void cancelPendingCallbacks() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Instant counterpart to close, with no animation. In floating mode the search view stays
     * visible and only its suggestions are cleared, and onClosed fires only in that mode.
     */
    public void hide() {
        if (overlayShown) {
            overlayShown = false;
            if (isFloating) {
                searchView.clearSuggestions();
                if (inflateSearchView != null) {
                    inflateSearchView.onClosed();
                }
            } else {
                searchView.setVisibility(View.GONE);
            }

            overlayView.setAlpha(0);
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * overlayShown is cleared first, so repeated calls during the animation do nothing.
     */
    public void close() {
        if (!overlayShown) return;
        overlayShown = false;

        // There are three ways to close. Floating mode clears focus, fades the overlay, clears
        // suggestions when the fade ends, and tells the listener at once. With an anchor, the
        // search view animates back into it and is hidden, faded and reported closed only when
        // that animation ends. With neither, the view hides immediately.
        if (isFloating) {
            searchView.clearFocus();
            ViewAnimations.fadeOut(overlayView, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    searchView.clearSuggestions();
                }
            });
            if (inflateSearchView != null) {
                inflateSearchView.onClosed();
            }
        }
        else if (anchor != null) {
            ViewAnimations.revealFromCenter(context, rootView, anchor, searchView, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    searchView.setVisibility(View.GONE);
                    ViewAnimations.fadeOut(overlayView);
                    if (inflateSearchView != null) {
                        inflateSearchView.onClosed();
                    }
                }
            });
        } else {
            searchView.setVisibility(View.GONE);
            ViewAnimations.fadeOut(overlayView, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    searchView.setVisibility(View.GONE);
                }
            });
            if (inflateSearchView != null) {
                inflateSearchView.onClosed();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1017 with RESULT_OK is handled, and only the first recognized string,
        // if non-empty. Floating mode fills the box, fetches autocomplete and opens the overlay;
        // otherwise only the text is set.
        if (requestCode == 1017 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && results.size() > 0) {
                String android = results.get(0);
                if (!TextUtils.isEmpty(android)) {
                    if (isFloating) {
                        setSearchText(android);
                        fetchAutocomplete(android);
                        onFocusStarted();
                    } else {
                        searchView.setSearchText(android);
                    }
                }
            }
        }
    }

    /**
     * Always replaces the list, so null or an empty array leaves it empty; entries that are not
     * JSON objects are skipped.
     */
    public void setRecentSuggestions(JSONArray items) {
        recentSuggestions = new ArrayList<>();
        if (items == null) return;

        int count = items.length();
        if (count == 0) return;

        for (int i = 0; i < count; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                recentSuggestions.add(new UserSearchSuggestion(item));
            }
        }
    }

    public void setListener(SearchOverlayListener listener) {
        inflateSearchView = listener;
    }

    /**
     * Hides the voice icon container and, in floating mode, shows the clear button, since the box
     * now holds text.
     */
    public void setSearchText(String android) {
        if (!initialized) return;

        searchView.setSearchText(android);
        searchView.getVoiceRecIconContainer().setVisibility(View.GONE);
        searchView.getVoiceRecIconContainer().setAlpha(0);
        if (isFloating) {
            searchView.getClearButton().setAlpha(1);
            searchView.getClearButton().setVisibility(View.VISIBLE);
        }
    }

    /**
     * On pause, only a non-floating overlay is hidden. If it was open, restoreFocusPending is set
     * and setSkipFoucusChangeEvent gets true before hide runs; initialized is always true past the
     * guard.
     */
    public void onPause() {
        if (!initialized) return;

        if (!isFloating) {
            if (overlayShown) {
                restoreFocusPending = initialized;
                searchView.setSkipFoucusChangeEvent(initialized);
            }
            hide();
        }
    }

    /**
     * After returning from a submitted search, a non-floating overlay is hidden 300 ms later,
     * unless restoreState or cancelPendingCallbacks removes that task before it runs.
     */
    public void onResume() {
        if (!initialized) return;

        if (overlayShown) {
            if (searchSubmitted) {
                searchSubmitted = false;
                if (!isFloating) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, 300);
                }
            }
            hideKeyboard();
        }
    }

    /**
     * Returns true only when the overlay was open and close was started, so the caller can consume
     * the back press. Returns false before setup or when the overlay is already closed.
     */
    public boolean onBackPressed() {
        if (!initialized) {
            return initialized;
        }

        if (overlayShown) {
            close();
            return initialized;
        }
        return overlayShown;
    }

    public void restoreState() {
        if (!initialized) return;
        // Removes pending tasks first, including the delayed hide from onResume.
        handler.removeCallbacksAndMessages(null);

        // A pending restore re-shows the search view and overlay at full opacity with no
        // animation, focuses the box 400 ms later, and reports opening and opened in floating
        // mode. An overlay that is still open is only refocused after the same delay.
        if (restoreFocusPending) {
            searchView.setSkipFoucusChangeEvent(initialized);
            restoreFocusPending = false;
            overlayShown = initialized;
            searchView.setVisibility(View.VISIBLE);
            overlayView.setAlpha(1);
            overlayView.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView.setSearchFocusedInternal(true, true);
                }
            }, 400);

            if (isFloating) {
                if (inflateSearchView != null) {
                    inflateSearchView.onOpening();
                    inflateSearchView.onOpened();
                }
            }
        }
        else if (overlayShown) {
            searchView.setSkipFoucusChangeEvent(initialized);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView.setSearchFocusedInternal(true, true);
                }
            }, 400);
        }
    }

    /**
     * onOpening fires before the overlay appears, onOpened once it is shown, and onClosed when it
     * is dismissed.
     */
    public interface SearchOverlayListener {
        public void onOpened();
        public void onClosed();
        public void onOpening();
    }
}
