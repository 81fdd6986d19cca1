package com.garralix.android.views.lists;

import org.json.JSONObject;

/**
 * Listener for item click and item action events fired within list items.
 */
public interface ItemActionListener {
  /**
   * Called when item action performed.
   *
   * @param item JSON object associated with item
   * @param position index of item within adapter
   * @param action action ID
   */
  void onItemAction(JSONObject item, int position, String action);

  /**
   * Called when item clicked.
   *
   * @param item JSON object associated with item
   * @param position index of item within adapter
   */
  void onItemClick(JSONObject item, int position);
}
