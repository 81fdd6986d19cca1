/*
 * Drives a board-selection panel for one item. showFromSource and showFor bind the item to
 * currentItem and to the adapter's root. Taps in the list add the item to a board or remove it
 * through toggleItem and updateItem, and the name panel creates a new board with createCollection.
 * Membership changes go into CollectionCache first, are sent to the server on
 * CraftApplication.singleExecutor, and are undone on the main thread if the response carries an
 * error. The changed, alreadySaved and mode fields are reset when a panel opens and read by hide,
 * which hands currentItem to the listener and then clears it.
 */
package com.garralix.android.views.actions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.services.ApiService;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.MainThreadExecutor;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.views.holders.CollectionPlaceholderViewHolder;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.CollectionAdapter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionPicker {

	/**
	 * Folder type used by the adapter, the create request, the analytics event and the collection
	 * count. isFavoriteType tests for 2. For 4 the list gets a fixed height and a scale value, and
	 * a local board is cached before the create request is sent.
	 */
	private int folderType = 2;
	/**
	 * Set by createCollection, updateItem and the add button. hide reads it to decide whether to
	 * fall back to the first type 2 board. showFromSource and showPanel reset it to false.
	 */
	boolean changed = false;
	private CollectionPickerListener listener;
	private EditText newNameEdit;
	private View container, listContainer, addContainer, header, headerButton, closeButton;
	/**
	 * Item being filed into boards. It is set by showPanel and setCurrentCollection and cleared at
	 * the end of hide, so the click handlers can see null.
	 */
	private JSONObject currentItem;
	private RecyclerView recyclerView;
	private CollectionAdapter adapter;
	private boolean visible;
	private Context context;
	private final View addButton;
	/**
	 * panelHeight stays 0 until initPanelHeight measures it. mode is COLLECTION_PICKER_LIST while
	 * the list shows and COLLECTION_PICKER_NEW_COLLECTION after showForType.
	 */
	int panelHeight, mode = COLLECTION_PICKER_LIST;
	TextView headerTitle;
	private String defaultName;
	private String source;
	/**
	 * Whether the item was already saved when the list opened. hide marks the icon animation only
	 * when it was not.
	 */
	boolean alreadySaved;

	public interface CollectionPickerListener {
		void onSelected(JSONObject item);
		void onItemChanged(JSONObject oldValue, JSONObject newValue, int position);
	}

	public CollectionPicker(Context context, View v, CollectionPickerListener listener) {
		this(context, v, listener, false);
	}

	public CollectionPicker(Context context, View v, CollectionPickerListener listener, boolean showAbovePagerTabs) {
		this(context, v, listener, showAbovePagerTabs, 2);
	}
	
	/**
	 * Looks up the picker's views under v and fades the container, close button, add button and
	 * add row to alpha 0 until a panel is shown. It then builds the adapter and wires each click
	 * handler. The casts assume v's layout holds views of these types.
	 */
	public CollectionPicker(Context context, View v, CollectionPickerListener listener, boolean showAbovePagerTabs, int folderType) {
		this.context = context; this.folderType = folderType;
		headerTitle = (TextView) v.findViewById(R.id.collections_container_header_title);
		this.listener = listener;
		container = v.findViewById(R.id.collections_container);
		container.setAlpha(0f);
		listContainer = v.findViewById(R.id.collections_list_container);
		addContainer = container.findViewById(R.id.collections_container_add);
		if (showAbovePagerTabs) {
			// Lifts the add row above the bottom navigation bar. The cast requires addContainer to
			// sit in a LinearLayout.
			final int BOTTOM_MARGIN = ResourceUtils.getDimensionPixelSize(R.dimen.video_player_bottom_bar_navigation_size);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) addContainer.getLayoutParams();
			layoutParams.bottomMargin = BOTTOM_MARGIN;
		}
		newNameEdit = (EditText) container.findViewById(R.id.collections_container_add_edit_text);
		defaultName = LocalizedStrings.getString(R.string.new_favorite_board_hint, new Object[]{CraftApplication.requireInstance().getConfiguration().getName()});
		newNameEdit.setHint(defaultName);
		header = container.findViewById(R.id.collections_container_header);
		headerButton = header.findViewById(R.id.collections_container_header_button);
		headerButton.setVisibility(View.GONE);
		closeButton = header.findViewById(R.id.collections_container_header_button_close);
		closeButton.setAlpha(0f);
		addContainer.setAlpha(0f);

		recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_collections);
		final boolean isPersonalBoards = folderType == 4;
		// -1 is passed to the adapter unless folder type 4 swaps in AppConstants.SCALE_THRESHOLD.
		float SCALE_TIMES_X = -1f;
		if (isPersonalBoards) {
			ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
			layoutParams.height = ResourceUtils.getDimensionPixelSize(R.dimen.collection_picker_list_overlay_recycler_view_height_personal);
			SCALE_TIMES_X = AppConstants.SCALE_THRESHOLD;
		}
		adapter = new CollectionAdapter(recyclerView, null, folderType, isPersonalBoards, SCALE_TIMES_X, true, null);
		adapter.setItemListener(new CollectionPlaceholderViewHolder.OnTileClickListener() {
			@Override
			public void OnItemClick() {
				showFor(currentItem);
			}
		});
		adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) { // Add/remove from collection(s)
				// The picker stays open only when toggleItem returns true and currentItem is still
				// in a board according to CollectionCache.isCollection; every other tap closes it.
				if (!toggleItem(item, position) || !CollectionCache.isCollection(currentItem)) {
					hide();
				}
			}
		});
		// Clicking the container closes the picker
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		headerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFor(currentItem);
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If boards exist and the picker is not in new-board mode, close only returns from
				// the name panel to the list. Otherwise it closes the whole picker.
				if (getCollectionCount() > 0 && mode != COLLECTION_PICKER_NEW_COLLECTION) {
					headerTitle.setText(LocalizedStrings.getString(R.string.select_a_board));
					setPanelVisible(false);
				} else {
					hide();
				}
				focusAndHideKeyboard(newNameEdit);
			}
		});
		addButton = v.findViewById(R.id.collections_container_add_button);
		addButton.setAlpha(0f);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Creates a board from the field's text and flags currentItem for the icon
				// animation and placeholder. hide runs at once, before the server answers, which
				// is why createCollection keeps its own copy of currentItem.
				createCollection(newNameEdit.getText().toString(), false);
        changed = true;
        try {
					if (currentItem != null) {
						currentItem.put("_animateFavoriteIcon", true);
						currentItem.put("_favoritePlaceholder", true);
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
				hide();
			}
		});
	}

  /**
   * @return whether the item was removed from the board
   */
	private boolean toggleItem(JSONObject item, int position) {
    boolean shouldReturnToCurrentCollection = false;
    // A row flagged _placeholder stands for a board not yet created. Three paths follow: a
    // placeholder while CollectionCache.ready is true, a placeholder otherwise, and an ordinary
    // board.
    boolean addedToFavorites = item.optBoolean("_placeholder", false);
		// CollectionCache.ready is true while a placeholder create is pending. Here the item is
		// flipped in the cache and currentItem is queued or dequeued to match, so the pending
		// create callback saves whatever is still queued.
		if (addedToFavorites && CollectionCache.ready) {
			try {
				final long itemRootId = currentItem.optLong("rootId", -1);
				final boolean contains = CollectionCache.containsItemInRootOf(item, currentItem);
				shouldReturnToCurrentCollection = contains;
				JSONObject firstChildItem = currentItem.optJSONObject("coverMedia");
				if (contains) {
					CollectionCache.removeItem(itemRootId, item, firstChildItem);
					// The queue is shared with the create callback, which drains it, so every
					// access locks on it.
					synchronized (CollectionCache.queue) {
						CollectionCache.queue.remove(currentItem);
					}
				} else {
					CollectionCache.addItem(itemRootId, item, firstChildItem, addedToFavorites);
					synchronized (CollectionCache.queue) {
						CollectionCache.queue.add(currentItem);
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		} else if (addedToFavorites) {
			// Queue the item and create a board from the placeholder
			try {
				CollectionCache.addItem(currentItem.optLong("rootId"), item, currentItem.optJSONObject("coverMedia"), addedToFavorites);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			synchronized (CollectionCache.queue) {
				CollectionCache.queue.add(currentItem);
			}
			adapter.removeItem(item);
			createCollection(item.optString("name"), addedToFavorites);
		} else {
			if (currentItem != null) {
				// Here item is the tapped board and currentItem is passed as updateItem's
				// collection argument, so the request sends the board's id as folderId.
				shouldReturnToCurrentCollection = updateItemInCurrent(item, position, currentItem);
			}
		}
		if (listener != null) {
			// The listener is told of every toggle, even when the cache update threw and was only
			// logged.
			listener.onItemChanged(currentItem, item, position);
		}
    return shouldReturnToCurrentCollection;
	}

	/**
	 * visible true shows the name panel, hides the list and brings up the keyboard. false shows
	 * the list and hides the keyboard. In new-board mode the container is also forced visible,
	 * because showForType never goes through showPanel.
	 */
	private void setPanelVisible(boolean visible) {
		if (visible) {
			recyclerView.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE); addButton.setVisibility(View.VISIBLE);
			closeButton.setAlpha(1f); addButton.setAlpha(1f);
			addContainer.setVisibility(View.VISIBLE);
			addContainer.setAlpha(1f);
		} else {
			addButton.setVisibility(View.GONE); closeButton.setVisibility(View.GONE);
			addContainer.setVisibility(View.GONE);
			recyclerView.setAlpha(1f);
			recyclerView.setVisibility(View.VISIBLE);
		}
		if (mode == COLLECTION_PICKER_NEW_COLLECTION) {
			container.setAlpha(1f);
			container.setVisibility(View.VISIBLE);
		}
		newNameEdit.requestFocus();
		if (visible) {
			focusInput();
		} else {
			focusAndHideKeyboard(newNameEdit);
		}
	}

	/**
	 * Posts a new board of folderType. When a result arrives, the board is removed from the
	 * adapter, currentItem or every queued item is saved into it, the listener and broadcast are
	 * told, and the picker hides. current is captured first because hide usually clears
	 * currentItem before the response arrives.
	 */
	private void createCollection(final String name, final boolean addedToFavoritesThroughPlaceHolder) {
		changed = true;
		final JSONObject current = currentItem;
		// Placeholder creates raise CollectionCache.ready so toggleItem queues further taps.
		// onResponse and onComplete both lower it again.
		if (addedToFavoritesThroughPlaceHolder) {
			CollectionCache.ready = addedToFavoritesThroughPlaceHolder;
		}
		JSONObject offlineItem = null;
    if(folderType == 4) {
      offlineItem = new JSONObject();
      // Gives the local board a negative id built from the clock. For example, a reading of 5000
      // ms gives id and offlineId -5000.
      long offlineId = -System.currentTimeMillis();
			try {
				offlineItem.put("id", offlineId);
				offlineItem.put("offlineId", offlineId);
        offlineItem.put("folderType", folderType);
        offlineItem.put("name", name);
        offlineItem.put("craftItemRootIds", new JSONArray());
        CollectionCache.addCollection(getContext(), offlineItem);
			} catch (Exception e) {
        ErrorLogger.log(e);
			}
    }
		final JSONObject createdCollection = offlineItem;
		Api.post("/api/secure/collection/folder/create.json", "type", folderType, "name", name).enqueue(new HttpCallback() {
			@Override
			public void onRequest(ApiRequest request) {
			}

			@Override
			public void onResponse(ApiResponse response) {
				JSONObject boardItem = response.getResult();
				if (boardItem != null) {
					// The second argument to deleteItem is true only for folder type 2.
					adapter.deleteItem(boardItem, folderType == 2);
					if (current != null) {
						if (addedToFavoritesThroughPlaceHolder) {
							// Add every queued item to the new board
							synchronized (CollectionCache.queue) {
								while (!CollectionCache.queue.isEmpty()) {
									JSONObject item = CollectionCache.queue.poll();
									// Each queued item is saved with the placeholder flag, so
									// updateItem saves it and never deletes it.
									updateItem(boardItem, -1, addedToFavoritesThroughPlaceHolder, item);
								}
							}
							ApiService.startRefreshCollections(getContext());
						} else {
							updateItem(boardItem, -1, addedToFavoritesThroughPlaceHolder, current);
						}
						if (listener != null) {
							listener.onItemChanged(current, boardItem, -1);
						}
					}
					if (folderType == 4) {
						// Copies fields between the server's board and the local type 4 board
						// cached above.
						JsonResponseUtils.copyFields(boardItem, createdCollection);
					}
					BroadcastManagerHelper.triggerCollectionsUpdate(getContext(), "createCollection", folderType, null, null);
					AnalyticsHelper.trackEventAsync(folderType == 2 ? "Favorite Collection Created" : "Personal Collection Created",
									"Collection Count", CollectionCache.itemsByType.get(folderType).size(), "Collection ID", boardItem.optString("id"));
					hide();
				}
				CollectionCache.ready = false;
			}

			@Override
			public void onComplete(ApiResponse response) {
				if (response.getError() != null && getContext() != null) {
					ToastUtils.showErrorToast(getContext(), response.getError());
				}
				CollectionCache.ready = false;
			}
		});
	}

	/**
	 * Does the same view switch as setPanelVisible, but sets alpha on both sides and leaves focus
	 * and the container alone.
	 */
	public void setExpanded(boolean expand) {
		if (expand) {
			closeButton.setVisibility(View.VISIBLE); closeButton.setAlpha(1f);
			addButton.setVisibility(View.VISIBLE); addButton.setAlpha(1f);
			addContainer.setVisibility(View.VISIBLE);
			addContainer.setAlpha(1f);
			recyclerView.setVisibility(View.GONE); recyclerView.setAlpha(0f);
		} else {
			addButton.setVisibility(View.GONE); addButton.setAlpha(0f);
			closeButton.setVisibility(View.GONE); closeButton.setAlpha(0f);
			recyclerView.setVisibility(View.VISIBLE);
			recyclerView.setAlpha(1f);
			addContainer.setVisibility(View.GONE);
			addContainer.setAlpha(0f);
		}
	}

	public void hide() {
		visible = false;
		// Nothing was changed: toggle the item in the first favorites board
		if (!changed && isFavoriteType()) {
			try {
				// Only when currentItem is in no board, the first type 2 board is toggled as if
				// tapped at position 0. updateItem then sets changed, so the check below sees a
				// first save. An empty board list throws, and the exception is caught and logged.
				if (!CollectionCache.isCollection(currentItem)) {
					List<?> items = CollectionCache.getItemsOfType(2);
					toggleItem((JSONObject) items.get(0), 0);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		if (listener != null) {
			boolean favoriteType = isFavoriteType();
			// Marks the icon animation only for a type 2 item that was not saved on open and now
			// is in a board.
			if (favoriteType && changed && !alreadySaved && CollectionCache.isCollection(currentItem)) {
				try {
					currentItem.put("_animateFavoriteIcon", favoriteType);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
		try {
			if (currentItem != null) {
				// Clears the _skipFavoriteUpdate flag that showFromSource set to true.
				currentItem.put("_skipFavoriteUpdate", false);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		final JSONObject finalCurrent = currentItem;
		container.setVisibility(View.GONE);
		listContainer.setVisibility(View.GONE);
		if (listener != null) {
			listener.onSelected(finalCurrent);
			setExpanded(false);
			container.setVisibility(View.GONE);
		}
		currentItem = null;
		focusAndHideKeyboard(newNameEdit);
	}

	/**
	 * The two values of mode.
	 */
	private static final int COLLECTION_PICKER_LIST = 2, COLLECTION_PICKER_NEW_COLLECTION = 1;

	/**
	 * Opens the name panel for a new board of the given type with no item bound. It also changes
	 * folderType for later creates and counts. The default name is filled in and fully selected,
	 * so typing replaces it.
	 */
	public void showForType(int folderType) {
		this.folderType = folderType;
		mode = COLLECTION_PICKER_NEW_COLLECTION;
		visible = true;
		setExpanded(true);
		setCurrentCollection(null, true);
		newNameEdit.setText(defaultName);
		newNameEdit.setSelection(defaultName.length());
		newNameEdit.selectAll();
	}

	/**
	 * Measures the list container once. If layout has not run yet, the height is 0 and 700 dp is
	 * used instead. The container is then parked that far below, and showPanel moves it back to 0.
	 */
	protected void initPanelHeight() {
		if (panelHeight == 0) {
			panelHeight = listContainer.getMeasuredHeight();
			if (panelHeight == 0) {
				panelHeight = ScreenUtils.dpToPx(getContext(), 700);
			}
			listContainer.setTranslationY(panelHeight);
		}
	}

	/**
	 * Opens the list for item and records source for analytics. alreadySaved comes from
	 * isCollection for type 2 or isFavorite for type 4; other types keep the previous value. A
	 * null item does nothing.
	 */
	public void showFromSource(JSONObject item, String source) {
		if (item != null) {
			if (item != null) {
				try {
					item.put("_skipFavoriteUpdate", true);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
			this.source = source;
			mode = COLLECTION_PICKER_LIST;
			if (folderType == 2) {
				alreadySaved = CollectionCache.isCollection(item);
			} else if (folderType == 4) {
				alreadySaved = CollectionCache.isFavorite(item);
			}
			changed = false;
			showPanel(item);
			AnalyticsHelper.trackEventAsync("Favorite Selector Popup", "From", source);
		}
	}

	/**
	 * Binds item as currentItem and adapter root, refreshes, and shows the container and list at
	 * full alpha and zero offset. initPanelHeight runs first so the first open measures the list.
	 */
	private void showPanel(JSONObject item) {
		mode = COLLECTION_PICKER_LIST;
		changed = false;
		initPanelHeight();
		recyclerView.scrollToPosition(0);
		headerTitle.setText(LocalizedStrings.getString(R.string.select_a_board));
		currentItem = item;
		adapter.setRoot(item);
		visible = true;
		adapter.refresh();
		container.setAlpha(1f);
		container.setVisibility(View.VISIBLE);
		listContainer.setAlpha(1f);
		listContainer.setTranslationY(0);
		listContainer.setVisibility(View.VISIBLE);
	}
	
	public void showFor(JSONObject item) {
		setCurrentCollection(item, true);
	}

	/**
	 * Switches to the name panel. A null item clears currentItem but leaves the adapter's previous
	 * root. With show false, only the input is focused and the panels stay as they are.
	 */
	public void setCurrentCollection(JSONObject item, boolean show) {
		headerTitle.setText(LocalizedStrings.getString(R.string.name_of_board));
		if (item != null) {
			currentItem = item;
      adapter.setRoot(item);
		} else {
			currentItem = null;
		}
		newNameEdit.getText().clear();
		if (show) {
			setPanelVisible(show);
		} else {
			focusInput();
		}
	}

	protected void focusInput() {
		newNameEdit.requestFocus();
		InputMethodUtils.showKeyboard(getContext(), newNameEdit);
	}

	public boolean isVisible() {
		return visible;
	}

	public Context getContext() {
		return context;
	}

	public int getCollectionCount() {
		// Counts cached boards of the current folderType. The close button uses this count.
		return CollectionCache.getItemsOfType(folderType).size();
	}

	private boolean updateItemInCurrent(JSONObject item, int updatedItemPosition, JSONObject collection) {
		return updateItem(item, updatedItemPosition, false, collection);
	}

	/**
	 * Adds the item to the board, or removes it when it is already there, and sends the change to the server.
	 * @return whether the item was removed
	 */
	private boolean updateItem(final JSONObject item, final int updatedItemPosition, boolean addedToFavoritesThroughPlaceHolder, final JSONObject collection) {
		boolean removed = false;
		try {
			changed = true;
			final Long itemId = item.optLong("id");
			final Long collectionId = collection.optLong("id");
			final Long rootId = collection.optLong("rootId");
			final LocaleInfo locale = LocaleInfo.forLanguageTag(collection.optString("languageTag"));
			final JSONObject coverMedia = collection.optJSONObject("coverMedia");
			final int position = updatedItemPosition;
			final boolean isFirstSaveToFavorites = addedToFavoritesThroughPlaceHolder;
			// A placeholder save never deletes. Otherwise the item is removed when the cache
			// already holds its id under the collection's rootId. The cache changes now, before
			// the request, so the list updates at once.
			final boolean isDelete = !isFirstSaveToFavorites && CollectionCache.containsItemInRoot(itemId, rootId);
			removed = isDelete;
			if (isDelete) {
				CollectionCache.removeItem(rootId, item, coverMedia);
			} else {
				CollectionCache.addItem(rootId, item, coverMedia);
			}
			// -1 means no single row is known, so the whole list is redrawn.
			if (updatedItemPosition != -1) {
				adapter.notifyItemChanged(updatedItemPosition);
			} else {
				adapter.notifyDataSetChanged();
			}
			final String url = "/api/secure/collection/item/" + (isDelete ? "delete" : "save") + ".json";
			// The request runs on the shared single executor. Results are posted back through
			// mainHandler because they touch the adapter, toasts and analytics.
			CraftApplication.singleExecutor.submit(new Runnable() {
				@Override
				public void run() {
					final ApiResponse response = Api.getUncached(url, "folderId", itemId, "craftItemRootId", rootId).execute();
					response.getJson(); // parses the body, which sets getError() for a failure answered with HTTP 200
					if (response.getError() != null) {
						if (getContext() != null) {
							MainThreadExecutor.mainHandler.post(new Runnable() {
								@Override
								public void run() {
									ToastUtils.showToast(getContext(), response.getError().message);
									// On error the cache change is undone in the opposite
									// direction and the row is redrawn.
									if (!isDelete) {
										CollectionCache.removeItem(rootId, item, coverMedia);
									} else {
										try {
											CollectionCache.addItem(rootId, item, coverMedia);
										} catch (Exception e) {
											ErrorLogger.log(e);
										}
									}
									if (position != -1) {
										adapter.notifyItemChanged(position);
									} else {
										adapter.notifyDataSetChanged();
									}
								}
							});
						}
					} else {
						MainThreadExecutor.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!isDelete) {
									AnalyticsHelper.trackEventAsync("Item Favorite", "Item ID", collectionId, "Item Root ID", rootId, "Collection ID", itemId,
											"Language", locale != null ? locale.toString() : null, "From", getSelf().source);
									AppIndexingService.indexObject(collection);
									AppIndexingService.logView(collection, "BookmarkAction");
								} else {
									AppIndexingService.removeObject(collection);
								}
								String action = isDelete ? "deleteItem" : "addItem";
								BroadcastManagerHelper.triggerCollectionsUpdate(context, action, folderType, collection, item);
								// A save that came through a placeholder also refreshes the
								// collections from the server.
								if (isFirstSaveToFavorites) {
									ApiService.startRefreshCollections(getContext());
								}
							}
						});
					}
				}
			});
		} catch (Exception e) {
			// Ignore
		}
		return removed;
	}

	public void setListener(CollectionPickerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Hides the keyboard for v and moves focus to the container, away from the text field.
	 */
	private void focusAndHideKeyboard(View v) {
		InputMethodUtils.hideKeyboard(v);
		container.requestFocus();
	}

	public EditText getNewNameEdit() {
		return newNameEdit;
	}

	public boolean isFavoriteType() {
		return folderType == 2;
	}
	
	/**
	 * Used inside the analytics Runnable to reach this picker's source.
	 */
	private CollectionPicker getSelf() {
		return this;
	}

}
