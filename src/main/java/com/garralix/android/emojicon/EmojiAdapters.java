/*
 * The grids call back into this popup: getCallback hands them the EmojiCallback set from outside,
 * and addRecentEmoji forwards picks to the recents grid. Keyboard state lives in keyboardOpen,
 * keyboardHeight and pendingOpen. Only the layout listener registered by init() updates them, so
 * until init() has run, showEmojiPanel can only set pendingOpen. The selected tab is held in
 * selectedTab and saved to RecentEmojiStore on each page change; the constructor reads the
 * starting page back from there.
 */
package com.garralix.android.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garralix.android.emojicon.emoji.CarsCategory;
import com.garralix.android.emojicon.emoji.NatureCategory;
import com.garralix.android.emojicon.emoji.ObjectsCategory;
import com.garralix.android.emojicon.emoji.PeopleCategory;
import com.garralix.android.emojicon.emoji.PunctuationCategory;
import com.garralix.android.emojicon.model.EmojiItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Emoji panel shown in place of the soft keyboard, at the keyboard's height, at the bottom of the
 * root view. It watches the root view's layout to tell whether the keyboard is open and how high
 * it is. Page 0 holds the recent emojis and pages 1 to 5 the categories, each with a tab view;
 * the backspace view is handed to the backspace listener.
 */
public class EmojiAdapters extends PopupWindow
        implements ViewPager.OnPageChangeListener, EmojiClickHandler, EmojiProvider {

    /**
     * Told when the layout listener sees the keyboard change from open to closed, and each time
     * the measured keyboard height differs from the last one.
     */
    public interface PopupCallback {
        void onKeyboardClosed();

        void onKeyboardHeightChanged(int height);
    }

    public interface BackspaceListener {
        void onBackspaceClick(View v);
    }

    /**
     * Popup height before any keyboard is measured: at density 2.0 this is 500px.
     */
    private static final int DEFAULT_HEIGHT_DP = 250;
    /**
     * The hidden strip below the visible frame must exceed this to count as an open keyboard:
     * 200px at density 2.0. Smaller gaps are read as no keyboard.
     */
    private static final int KEYBOARD_THRESHOLD_DP = 100;

    private final View rootView;
    private final Context context;

    private ViewPager pager;
    private EmojiPagerAdapter pagerAdapter;
    private View[] tabViews;
    /**
     * Stays -1 until a page is first selected, so onPageSelected has no earlier tab to unmark.
     */
    private int selectedTab = -1;
    private RecentEmojiStore recentEmojis;

    private EmojiGridView.EmojiCallback emojiCallback;
    private BackspaceListener backspaceListener;
    private PopupCallback popupCallback;

    private boolean keyboardOpen;
    /**
     * Last measured keyboard height in px; 0 until a keyboard has been seen.
     */
    private int keyboardHeight;
    /**
     * Set when the panel is asked for while the keyboard is closed; the layout listener shows it
     * once the keyboard opens.
     */
    private boolean pendingOpen;

    public EmojiAdapters(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        this.context = context;
        View content = LayoutInflater.from(context).inflate(R.layout.emojicon_dialog, null, false);
        setContentView(content);
        setupViews(content);
        // Converts dp to px, e.g. 250 × 3.0 = 750px; the layout listener replaces it with the
        // keyboard's height.
        int defaultHeight = (int) (DEFAULT_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(defaultHeight);
    }

    private void setupViews(View content) {
        recentEmojis = RecentEmojiStore.getInstance(context);
        pager = content.findViewById(R.id.emojis_pager);
        pager.addOnPageChangeListener(this);
        // Page order must match the tabViews indices 0 to 5, since a tab click moves to its own
        // index; the recents grid is later found by type.
        pagerAdapter = new EmojiPagerAdapter(Arrays.asList(
                new RecentEmojiGrid(context, null, null, this),
                new EmojiGridView(context, PeopleCategory.DATA, this, this),
                new EmojiGridView(context, NatureCategory.DATA, this, this),
                new EmojiGridView(context, ObjectsCategory.DATA, this, this),
                new EmojiGridView(context, CarsCategory.DATA, this, this),
                new EmojiGridView(context, PunctuationCategory.DATA, this, this)
        ));
        pager.setAdapter(pagerAdapter);

        tabViews = new View[6];
        tabViews[0] = content.findViewById(R.id.emojis_tab_0_recents);
        tabViews[1] = content.findViewById(R.id.emojis_tab_1_people);
        tabViews[2] = content.findViewById(R.id.emojis_tab_2_nature);
        tabViews[3] = content.findViewById(R.id.emojis_tab_3_objects);
        tabViews[4] = content.findViewById(R.id.emojis_tab_4_cars);
        tabViews[5] = content.findViewById(R.id.emojis_tab_5_punctuation);
        // A tap only moves the pager; marking the tab and saving it happen in onPageSelected.
        for (int i = 0; i < tabViews.length; i++) {
            final int tab = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(tab);
                }
            });
        }

        content.findViewById(R.id.emojis_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) {
                    backspaceListener.onBackspaceClick(v);
                }
            }
        });

        // Reopens on the last used tab, or on the first category while there are no recents.
        int initialTab = recentEmojis.getLastTab();
        if (initialTab == 0 && recentEmojis.size() == 0) {
            initialTab = 1;
        }
        // Setting the pager to page 0 when it is already on page 0 fires no page-selected event,
        // so tab 0 is marked directly. Any other tab is reached by an unanimated jump, which does
        // report the selection.
        if (initialTab == 0) {
            onPageSelected(initialTab);
        } else {
            pager.setCurrentItem(initialTab, false);
        }
    }

    /**
     * Starts watching the root view for the soft keyboard.
     */
    public void init() {
        // Runs on every layout pass of the root view's tree, so the checks below must tolerate
        // being repeated with unchanged values.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int screenHeight = rootView.getRootView().getHeight();
                // The keyboard height is the strip under the visible frame, e.g. a 2000px root
                // with a visible bottom of 1400 gives 600px.
                int hidden = screenHeight - visible.bottom;
                int threshold = (int) (KEYBOARD_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
                if (hidden > threshold) {
                    // The popup is resized and the callback told only when the height has changed,
                    // not on each layout pass.
                    if (hidden != keyboardHeight) {
                        keyboardHeight = hidden;
                        setHeight(keyboardHeight);
                        if (popupCallback != null) {
                            popupCallback.onKeyboardHeightChanged(keyboardHeight);
                        }
                    }
                    keyboardOpen = true;
                    // A panel asked for while the keyboard was closed is shown now that it is up.
                    if (pendingOpen) {
                        pendingOpen = false;
                        showAtBottom();
                    }
                } else if (keyboardOpen) {
                    keyboardOpen = false;
                    if (popupCallback != null) {
                        popupCallback.onKeyboardClosed();
                    }
                }
            }
        });
    }

    public void setPopupCallback(PopupCallback popupCallback) {
        this.popupCallback = popupCallback;
    }

    public void setEmojiCallback(EmojiGridView.EmojiCallback emojiCallback) {
        this.emojiCallback = emojiCallback;
    }

    public void setBackspaceListener(BackspaceListener backspaceListener) {
        this.backspaceListener = backspaceListener;
    }

    public boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    /**
     * Shows the panel over the keyboard, or as soon as the keyboard has opened.
     */
    public void showEmojiPanel() {
        if (keyboardOpen) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }

    private void showAtBottom() {
        // Both showEmojiPanel and the layout listener reach here, so showing is skipped while the
        // popup is already up.
        if (!isShowing()) {
            showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void dismiss() {
        // Cleared so that a later keyboard opening does not bring back a panel that was dismissed.
        pendingOpen = false;
        super.dismiss();
    }

    @Override
    public void addRecentEmoji(Context context, EmojiItem emoji) {
        pagerAdapter.getRecentsGrid().addRecentEmoji(context, emoji);
    }

    @Override
    public EmojiGridView.EmojiCallback getCallback() {
        return emojiCallback;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Marks the tab of the page and stores it as the last tab.
     */
    @Override
    public void onPageSelected(int position) {
        // Repeats and positions outside the six tabs are ignored; a repeat also skips saving the
        // tab again.
        if (selectedTab == position || position < 0 || position >= tabViews.length) {
            return;
        }
        // On the first call selectedTab is -1, and no tab needs unmarking.
        if (selectedTab >= 0) {
            tabViews[selectedTab].setSelected(false);
        }
        tabViews[position].setSelected(true);
        selectedTab = position;
        recentEmojis.setLastTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Pages of emoji grids, in list order.
     */
    public static class EmojiPagerAdapter extends PagerAdapter {
        /**
         * The ArrayList copy keeps the page list fixed even if the caller's list changes.
         */
        private final List<EmojiGridView> views;

        public EmojiPagerAdapter(List<? extends EmojiGridView> views) {
            this.views = new ArrayList<>(views);
        }

        /**
         * Returns the first RecentEmojiGrid in the list, or null if there is none.
         */
        public RecentEmojiGrid getRecentsGrid() {
            for (EmojiGridView view : views) {
                if (view instanceof RecentEmojiGrid) {
                    return (RecentEmojiGrid) view;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page reuses one prebuilt grid, added here and removed in destroyItem, rather
            // than inflating a new view.
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity is enough to
            // match them.
            return view == object;
        }
    }
}
