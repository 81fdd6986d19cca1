/*
 * Holds one item view of a reusable list together with its index, type, reuse flag and binder. It
 * also caches child views looked up by id.
 */
package com.garralix.android.views;

import android.view.View;
import android.view.ViewStub;

import java.util.HashMap;

public class ListItemHolder {

	public View rootView;
	public int index;

	ReusableListLinearLayout.ItemBinder listener;
	boolean reusable;
	public boolean bound = false;

	boolean enabled = true;
	int type;
	public HashMap<Integer, View> viewCache = new HashMap<>();

	public ListItemHolder(View itemView, int index, boolean reusable, int type, ReusableListLinearLayout.ItemBinder binder) {
		rootView = itemView;
		this.index = index;
		this.reusable = reusable;
		this.type = type;
		listener = binder;
	}

	/**
	 * Looks up a child once and caches it. A ViewStub is inflated in place, so later calls return
	 * the inflated view. A missing id is stored as null, and since get returns null for it, the
	 * next call looks it up again.
	 */
	public View findCachedView(int resId) {
		View view = viewCache.get(resId);
		if (view == null) {
			view = rootView.findViewById(resId);
			if (view != null && view instanceof ViewStub) {
				view = ((ViewStub) view).inflate();
			}
			viewCache.put(resId, view);
		}
		return view;
	}
}
