// Stand-in for the app's fork of FloatingSearchView (the served 2.1.1 needs the old support library and
// lacks the fork's members): a search bar above the list of suggestions the app swaps in.
package com.arlib.floatingsearchview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.view.SearchInputView;
import com.garralix.android.R;

import java.util.Collections;
import java.util.List;

/**
 * A bar (left action, text field, holder for a voice icon, clear button) above the suggestion list.
 * Typed text reaches the query-change listener and the keyboard's search key the search listener;
 * text set by the app (setSearchText, clearQuery) notifies no one. The hint is the layout's android:hint.
 */
public class FloatingSearchView extends LinearLayout {

    public interface OnQueryChangeListener {
        void onSearchTextChanged(String oldQuery, String newQuery);
    }

    public interface OnSearchListener {
        void onSuggestionClicked(SearchSuggestion searchSuggestion);

        void onSearchAction(String currentQuery);
    }

    public interface OnFocusChangeListener {
        void onFocus();

        void onFocusCleared();
    }

    public interface OnHomeActionClickListener {
        void onHomeClicked();
    }

    public interface OnClearSearchActionListener {
        void onClearSearchClicked();
    }

    public interface KeyboardListener {
        void onKeyboardShow();

        void onKeyboardClose();
    }

    private final SearchInputView searchInput;
    private final FrameLayout voiceRecIconContainer;
    private final ImageView clearButton;
    private final SearchSuggestionsAdapter suggestionsAdapter = new SearchSuggestionsAdapter();

    private OnQueryChangeListener queryChangeListener;
    private OnSearchListener searchListener;
    private OnFocusChangeListener focusChangeListener;
    private OnHomeActionClickListener homeActionClickListener;
    private OnClearSearchActionListener clearSearchActionListener;
    private KeyboardListener keyboardListener;

    private String oldQuery = "";
    private boolean skipQueryChange;
    private boolean skipFocusChange;
    private boolean closeKeyboardOnScroll = true;

    public FloatingSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int iconSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ImageView leftAction = new ImageView(context);
        leftAction.setId(R.id.left_action);
        leftAction.setImageResource(android.R.drawable.ic_menu_search);
        leftAction.setScaleType(ImageView.ScaleType.CENTER);
        // Every click goes to the home listener here. In the library, the left action clears the
        // focus while the search is focused; otherwise it acts by its mode (menu, search or home),
        // and only home mode calls onHomeClicked.
        leftAction.setOnClickListener(v -> {
            if (homeActionClickListener != null) homeActionClickListener.onHomeClicked();
        });
        bar.addView(leftAction, new LayoutParams(iconSize, iconSize));

        searchInput = new SearchInputView(context);
        searchInput.setId(R.id.search_bar_text);
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setBackground(null);
        // This stub reads the hint from android:hint. The library takes it from its own
        // floatingSearch_searchHint attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        searchInput.setHint(a.getText(0));
        a.recycle();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newQuery = s.toString();
                clearButton.setVisibility(newQuery.isEmpty() ? GONE : VISIBLE);
                if (!skipQueryChange && !newQuery.equals(oldQuery) && queryChangeListener != null) {
                    queryChangeListener.onSearchTextChanged(oldQuery, newQuery);
                }
                oldQuery = newQuery;
            }
        });
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (searchListener != null) searchListener.onSearchAction(getQuery());
            return true;
        });
        searchInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) hideKeyboard();
            if (skipFocusChange) {
                skipFocusChange = false;
            } else if (focusChangeListener != null) {
                if (hasFocus) {
                    focusChangeListener.onFocus();
                } else {
                    focusChangeListener.onFocusCleared();
                }
            }
        });
        bar.addView(searchInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        voiceRecIconContainer = new FrameLayout(context);
        voiceRecIconContainer.setVisibility(GONE);
        bar.addView(voiceRecIconContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        clearButton = new ImageView(context);
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setScaleType(ImageView.ScaleType.CENTER);
        clearButton.setVisibility(GONE);
        clearButton.setOnClickListener(v -> {
            clearQuery();
            if (clearSearchActionListener != null) clearSearchActionListener.onClearSearchClicked();
        });
        bar.addView(clearButton, new LayoutParams(iconSize, iconSize));

        // Suggestions sit in a plain ListView below the bar. The library shows them in a
        // RecyclerView.
        ListView suggestionsList = new ListView(context);
        suggestionsList.setBackgroundColor(Color.WHITE);
        suggestionsList.setAdapter(suggestionsAdapter);
        suggestionsList.setOnItemClickListener((parent, view, position, id) -> {
            if (searchListener != null) searchListener.onSuggestionClicked(suggestionsAdapter.getItem(position));
        });
        suggestionsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && closeKeyboardOnScroll) hideKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        addView(suggestionsList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnQueryChangeListener(OnQueryChangeListener listener) {
        queryChangeListener = listener;
    }

    public void setOnSearchListener(OnSearchListener listener) {
        searchListener = listener;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }

    public void setOnHomeActionClickListener(OnHomeActionClickListener listener) {
        homeActionClickListener = listener;
    }

    public void setOnClearSearchActionListener(OnClearSearchActionListener listener) {
        clearSearchActionListener = listener;
    }

    public void setKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }

    public void setOnBindSuggestionCallback(SearchSuggestionsAdapter.OnBindSuggestionCallback callback) {
        suggestionsAdapter.setOnBindSuggestionCallback(callback);
    }

    public void swapSuggestions(List<? extends SearchSuggestion> newSearchSuggestions) {
        suggestionsAdapter.swapData(newSearchSuggestions);
    }

    public void clearSuggestions() {
        suggestionsAdapter.swapData(Collections.<SearchSuggestion>emptyList());
    }

    public String getQuery() {
        return searchInput.getText().toString();
    }

    /** Sets the text without telling the query-change listener. */
    public void setSearchText(CharSequence text) {
        skipQueryChange = true;
        searchInput.setText(text);
        searchInput.setSelection(searchInput.length());
        skipQueryChange = false;
    }

    /** Empties the text without telling the query-change listener. */
    public void clearQuery() {
        setSearchText("");
    }

    /** Focuses the text field and shows the keyboard, or clears the focus and hides it. */
    public void setSearchFocused(boolean focused) {
        setSearchFocusedInternal(focused, true);
    }

    public void setSearchFocusedInternal(boolean focused, boolean showKeyboard) {
        if (focused) {
            searchInput.requestFocus();
            if (showKeyboard) showKeyboard();
        } else {
            searchInput.clearFocus();
        }
    }

    /** When set, the next focus change of the text field reaches no OnFocusChangeListener. */
    public void setSkipFoucusChangeEvent(boolean skip) {
        skipFocusChange = skip;
    }

    /** Whether starting to scroll the suggestions hides the keyboard. */
    public void setCloseKeyboardOnScroll(boolean enabled) {
        closeKeyboardOnScroll = enabled;
    }

    /** This search view never dims what is behind it, so there is nothing to switch. */
    public void setDimBackground(boolean dimEnabled) {
    }

    /** Size in pixels. */
    public void setQueryTextSize(int textSize) {
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setQueryTextColor(int color) {
        searchInput.setTextColor(color);
    }

    public void setHintTextColor(int color) {
        searchInput.setHintTextColor(color);
    }

    /** The typeface of the text field and the suggestions. */
    public void setTypeface(Typeface typeface) {
        searchInput.setTypeface(typeface);
        suggestionsAdapter.setTypeface(typeface);
    }

    /** Holds the app's voice-search icon; hidden until the app shows it. */
    public FrameLayout getVoiceRecIconContainer() {
        return voiceRecIconContainer;
    }

    public ImageView getClearButton() {
        return clearButton;
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        if (keyboardListener != null) keyboardListener.onKeyboardShow();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        if (keyboardListener != null) keyboardListener.onKeyboardClose();
    }
}
