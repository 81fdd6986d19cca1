/*
 * Pages a ViewPager through views that already sit inside rootView, looked up by id, so no page is
 * created or added to the container.
 */
package com.garralix.android.views.lists;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class ViewArrayPagerAdapter extends PagerAdapter {

	View rootView;
	
	int[] pageIds;
	
	public ViewArrayPagerAdapter(View rootView, int... pageIds) {
		
		// Throws a NullPointerException at once if a null array is passed.
		pageIds.getClass();
		
		this.rootView = rootView;
		
		this.pageIds = pageIds;
		
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return rootView.findViewById(pageIds[position]);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Pages stay inside rootView; nothing was added, so nothing is removed.
	}
	
	@Override
	public int getCount() {
		return pageIds.length;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}
	
}
