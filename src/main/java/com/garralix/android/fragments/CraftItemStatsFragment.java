/*
 * Shows statistics for one craft item: its title, a bar chart of author-only monthly stats and a
 * reactions list that appears once it has entries. The item comes either from a parent
 * CraftItemTabFragment, which also supplies header padding and localized strings, or from
 * setCraftItem and saved state. onCreateView calls bindViews, which looks up the views, styles the
 * chart and calls refresh, which then calls updateContent. updateContent fills the title, the
 * reactions adapter and, for the author, requests stats from the API. Item-update broadcasts
 * replace the item and either refresh at once or set pendingRefresh, which onHiddenChanged handles
 * when the fragment is shown again.
 */
package com.garralix.android.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.StatsPageActivity;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.FontProvider;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.ReactionListAdapter2;
import com.github.mikephil.charting.charts.BarChart;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CraftItemStatsFragment extends BaseFragment {

  JSONObject craftItem;
  private Long rootId;

  LocaleInfo strings;
  private LocaleInfo language;

  View rootView;

  private boolean viewCreated;
  private boolean viewBound;
  private boolean pendingRefresh;
  private boolean isOwner;

  private int grayColor;
  private int lightGrayColor;
  private Typeface typeface;

  RecyclerView recyclerView;

  boolean reactionsHidden;
  View reactionsSpacing;
  View reactionListContainer;

  private View mainLayout;
  private View progressBar;
  private TextView titleView;
  TextView reactionsLabel;

  private ReactionListAdapter2 adapter;

  private BarChart chart;
  private SimpleDateFormat yearMonthFormat;
  private SimpleDateFormat monthFormat;

  private boolean hasHost;

  /**
   * Creates the fragment with an empty argument bundle, so the item must come from the host tab
   * fragment, setCraftItem or saved state.
   */
  public static CraftItemStatsFragment focusCurrentView() {
    final Bundle args = new Bundle();
    final CraftItemStatsFragment fragment = new CraftItemStatsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Use the savedInstanceState craft item if the passed craft item is null.
    if (craftItem == null && savedInstanceState != null) {
      craftItem = CraftDataStore.getItemFromBundle(savedInstanceState);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    try {
      if (craftItem != null) {
        // The item is saved as a JSON string together with its id. onCreate restores it only when
        // no item is already set.
        outState.putString("craftItem", craftItem.toString());
        outState.putLong("craftItemId", craftItem.optLong("id"));
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }

    super.onSaveInstanceState(outState);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    // The layout is inflated without a parent, so its root layout params are not taken from the
    // container.
    rootView = inflater.inflate(R.layout.fragment_craft_item_stats, null);

    lightGrayColor = ResourceUtils.getColor(R.color.search_bar_light_gray);
    grayColor = ResourceUtils.getColor(R.color.medium_gray);
    typeface = FontProvider.getArialTypeface(getContext());

    // hasHost decides in later methods whether header height and localized strings are read from
    // the parent tab fragment.
    hasHost = (getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment);
    if (hasHost) {
      final JSONObject currenCraftItem = ((CraftItemTabFragment) getParentFragment()).getCraftItem();
      if (currenCraftItem != null) {
        setCraftItem(currenCraftItem);
      }
    }

    if (hasHost && ((CraftItemTabFragment) getParentFragment()).getInitialTab() == 2) {
      bindViews();
    } else {
      bindViews();
    }

    return rootView;
  }

  public void setCraftItem(JSONObject craftItem) {
    this.craftItem = craftItem;
    // optLong gives 0 when "rootId" is missing, so rootId is then 0 rather than null, and the
    // owner check in updateContent skips the stats request.
    this.rootId = craftItem.optLong("rootId");
    this.isOwner = CraftItemUtils2.isAuthor(craftItem);
    // The item's language sets the month-name locale for the chart and is matched against the
    // language tag of item-update broadcasts.
    this.language = LocaleInfo.fromJson(this.craftItem);
  }

  public void bindViews() {
    // Setting this first tells onHiddenChanged that the views are already bound, so it does not
    // bind them a second time.
    viewBound = true;

    reactionsLabel = (TextView) rootView.findViewById(R.id.text_view_reactions);

    mainLayout = rootView.findViewById(R.id.main_layout);
    if (hasHost) {
      final int headerHeight = ((CraftItemTabFragment) getParentFragment()).getHeaderHeight();
      // Top padding equal to the host's header height keeps the content from being drawn under
      // that header.
      mainLayout.setPadding(0, headerHeight, 0, 0);
    } else {
      mainLayout.setPadding(0, 0, 0, 0);
    }

    reactionsSpacing = rootView.findViewById(R.id.view_reactions_spacing);
    reactionListContainer = rootView.findViewById(R.id.reaction_list_container);

    progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_stats);
    titleView = (TextView) rootView.findViewById(R.id.text_view_title);
    if (getActivity() instanceof StatsPageActivity) {
      titleView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          IntentLauncher.openVerticalObject(getActivity(), craftItem);
        }
      });
    }

    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

    // Chart
    chart = (BarChart) rootView.findViewById(R.id.section_stats_chart);
    ViewUtils.styleBarChart(getContext(), chart);

    refresh();

    // Both formats are created only once and kept across later bindings; "yyyyMM" produces
    // six-digit year-then-month keys for the chart helpers.
    if (yearMonthFormat == null) {
      yearMonthFormat = new SimpleDateFormat("yyyyMM");
    }

    if (monthFormat == null) {
      // "MMM" gives abbreviated month names in the item's locale, or in the device locale when the
      // item has no language.
      monthFormat = new SimpleDateFormat("MMM", language != null ? language.getLocale() : Locale.getDefault());
    }

    ViewUtils.loadDefaultChart(getActivity(), yearMonthFormat, monthFormat, chart);

    viewCreated = true;
  }

  public void refresh() {
    updateContent(true);
  }

  /**
   * showProgress is true when called through refresh and false when onHiddenChanged applies a
   * deferred update, so the progress bar is left alone in that case.
   */
  public void updateContent(final boolean showProgress) {
    if (hasHost) {
      // Strings are read from the host on every update, and LocaleInfo.getDefault() is used only
      // when nothing has been set.
      strings = ((CraftItemTabFragment) getParentFragment()).getLanguage();
    }

    if (strings == null) {
      strings = LocaleInfo.getDefault();
    }

    // The adapter is created once; later calls give it the current item and reload it.
    if (this.adapter == null) {
      this.adapter = new ReactionListAdapter2(recyclerView, craftItem, this);
    } else {
      this.adapter.setItem(this.craftItem);
      this.adapter.reload();
    }

    if (!reactionsHidden) {
      // The listener removes itself on its first empty-state callback. If the list is not empty,
      // it reveals the reactions spacing and container, and the flag it sets stops any later
      // update from installing the listener again.
      this.adapter.setListener(new BaseRecyclerAdapter.ListStateListener() {
        @Override
        public void onLoadStart() {

        }

        @Override
        public void onLoadFailure(Failure f) {

        }

        @Override
        public void onEmptyChanged(boolean isEmpty) {
          adapter.setListener(null);
          if (!isEmpty) {
            if (!reactionsHidden) {
              reactionsHidden = true;
              ViewAnimations.show(reactionsSpacing);
              ViewAnimations.show(reactionListContainer);
            }
          }
        }
      });
    }

    // Stats are requested only when the item belongs to the current user and has a positive root
    // id. For example, an item whose JSON lacks "rootId" gets rootId 0, so no request is made and
    // the progress bar is set to GONE.
    if (isOwner && rootId != null && rootId > 0) {
      if (showProgress) {
        progressBar.setAlpha(1.0f);
        progressBar.setVisibility(View.VISIBLE);
      }

      // This is an uncached request keyed by the root id, so every version of the item shares the
      // same stats.
      Api.getUncached("/api/secure/stats/get-for-item-author.json", "id", rootId).enqueue(new ApiCallback() {
        @Override
        public void onResponse(ApiResponse response) {
          if (showProgress) {
            ViewAnimations.hide(progressBar);
          }

          final JSONArray arr = response.getResultArray();
          // A null or empty result array leaves the default chart drawn in bindViews in place.
          if (arr != null && arr.length() > 0) {
            setStats(arr);
          }
        }

        @Override
        public void onComplete(ApiResponse response) {
          // The bar is also hidden here, so it does not stay visible when onResponse does not run.
          if (showProgress) {
            ViewAnimations.hide(progressBar);
          }
        }
      });
    } else if (showProgress) {
      progressBar.setVisibility(View.GONE);
    }

    String stringTitle = this.craftItem.optString("title");
    if (TextUtils.isEmpty(stringTitle)) {
      // An empty or missing title falls back to the localized "untitled" string.
      titleView.setText(LocalizedStrings.getLocalizedString(strings, R.string.untitled));
    } else {
      titleView.setText(stringTitle);
    }

    reactionsLabel.setText(LocalizedStrings.getLocalizedString(strings, R.string.reactions));
  }

  public void setStats(JSONArray stats) {
    ViewUtils.populateChart(getActivity(), yearMonthFormat, monthFormat, chart, stats);
  }

  @Override
  public BroadcastManagerHelper.ActionReceiver getScreenState() {
    // Listens for follow, reaction and item-update broadcasts; follow and reaction changes only
    // redraw the existing reaction rows.
    return new BroadcastManagerHelper.ActionReceiver(new String[]{
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_REACTION",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE"}) {
      @Override
      public void onToggleFollow(Intent intent, String authorId, String followerId, boolean isFollowing) {
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onToggleReaction(Intent intent, JSONObject craftItem, String emojiName, boolean isAddingReaction) {
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onItemUpdate(Intent intent, long craftItemId, long rootItemId, long offlineItemId, long bookId) {
        try {
          // A broadcast matches this item when its id is positive and equals the item's id and the
          // root id also matches. Items that are not yet uploaded are matched by the offline-id
          // branch below.
          if (craftItemId > 0
                  && craftItemId == craftItem.optLong("id", 0)
                  && rootItemId == rootId) {
            // An update for another language version of the same item is ignored.
            final boolean isCorrectLanguage = LocaleInfo.forLanguageTag(intent.getStringExtra("Extra.CRAFT_ITEM_LANGUAGE_TAG")).equals(language);
            if (isCorrectLanguage) {
              String js = intent.getStringExtra("Extra.CRAFT_ITEM_JSON");
              final JSONObject craftItem2 = new JSONObject(js);
              // When the fragment is not visible, only the JSON is stored. rootId, isOwner and
              // language are recomputed by the setCraftItem call in onHiddenChanged once the
              // fragment is shown.
              if (!isActivityTransparent()) {
                setCraftItem(craftItem2);
                refresh();
              } else {
                CraftItemStatsFragment.this.craftItem = craftItem2;
                pendingRefresh = isCorrectLanguage;
              }
            }
          } else if (offlineItemId > 0 && craftItem != null
                  && craftItem.optLong("offlineId") == offlineItemId) {
            String js = intent.getStringExtra("Extra.CRAFT_ITEM_JSON");
            final JSONObject craftItem2 = new JSONObject(js);
            final boolean transparent = isActivityTransparent();
            if (!transparent) {
              setCraftItem(craftItem2);
              refresh();
            } else {
              CraftItemStatsFragment.this.craftItem = craftItem2;
              pendingRefresh = transparent;
            }
          }
        } catch (Exception e) {
          ErrorLogger.log(e);
        }
      }
    };
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Once the views exist, showing the fragment with a deferred update reapplies setCraftItem so
    // the derived fields match the stored JSON, then refreshes without a progress bar.
    if (viewCreated) {
      if (!hidden && pendingRefresh) {
        setCraftItem(craftItem);
        updateContent(false);
        pendingRefresh = false;
      }
    } else if (!viewBound && hidden) {
      bindViews();
    }
  }

  @Override
  public Object[] getTrackingArgs() {
    if (craftItem != null && craftItem.optLong("id", 0) > 0) {
      // Flat key/value pairs for tracking; null is returned when the item has no positive id.
      return new Object[]{
              "Item ID", craftItem.optLong("id", 0),
              "Item Root ID", craftItem.optLong("rootId", 0),
              "Language", language != null ? language.toString() : null
      };
    }
    return null;
  }

  @Override
  public boolean isActivityTransparent() {
    // A fragment that is not the visible tab also counts as transparent, so item updates received
    // while it is off-screen are deferred until it is shown.
    return super.isActivityTransparent() || !getUserVisibleHint();
  }

  @Override
  public String getTrackingName() {
    return "Craft Item Stats";
  }
}
