/*
 * Serves a growing list of views as ViewPager pages. instantiateItem attaches the stored view to
 * the container and returns the view itself as the page key, which isViewFromObject matches by
 * identity. destroyItem only detaches the view; the list keeps it for reuse.
 */
package com.elvitro.heyu.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages are the views given to addPage, in the order they were added.
 */
public class VerticalViewPagerAdapter extends PagerAdapter {

	private ArrayList<View> pages = new ArrayList<View>();

	public VerticalViewPagerAdapter() {
	}

	public void addPage(View page) {
		pages.add(page);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
