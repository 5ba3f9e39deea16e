package com.gartevex.connect.activities;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives every tab an empty content view. The ViewPager shows the real page.
 */
public class TabFactory implements TabHost.TabContentFactory {

	private final Context mContext;

	public TabFactory(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		return new View(mContext);
	}
}
