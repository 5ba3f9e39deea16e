/*
 * Hosts the app's five main screens as tabs that stay in step with a swiping ViewPager. onCreate
 * starts and binds the IM service, then initializeTabs builds one tab indicator and one fragment
 * for each entry of the navTexts, navIcons and tabFragments arrays, in the same order, so a tab
 * index is also a pager position. onPause writes the selected index to shared preferences and
 * onResume reads it back. Back presses, activity results and button presses go to the fragment at
 * the current tab when that fragment is a FragmentChild.
 */
package com.gartevex.connect.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.aidls.SIPServiceInterface;
import com.gartevex.connect.Connect;
import com.gartevex.connect.Engine;
import com.gartevex.connect.adapters.MainPagerAdapter;
import com.gartevex.connect.fragments.FragmentCalls;
import com.gartevex.connect.fragments.FragmentChild;
import com.gartevex.connect.fragments.FragmentContacts;
import com.gartevex.connect.fragments.FragmentDialpad;
import com.gartevex.connect.fragments.FragmentProfile;
import com.gartevex.connect.utils.ConnectUtils;

import java.util.List;
import java.util.Vector;

public class MainTabActivity extends FragmentParentActivity implements
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	private static final String TAG = MainTabActivity.class.getSimpleName();
	/**
	 * These values index the three parallel arrays below and the pager's fragment list, so
	 * reordering one array requires the same change in the others.
	 */
	public static final int NAV_MESSAGES = 0;
	public static final int NAV_CALLS = 1;
	public static final int NAV_DIALER = 2;
	public static final int NAV_CONTACTS = 3;
	public static final int NAV_PROFILE = 4;

	private static final String[] navTexts = { "Messages", "Calls", "Dialer",
			"Contacts", "Profile" };
	private static final int[] navIcons = {
			R.drawable.selector_tabs_bg_messages,
			R.drawable.selector_tabs_bg_call,
			R.drawable.selector_tabs_bg_dial,
			R.drawable.selector_tabs_bg_address,
			R.drawable.selector_tabs_bg_profile };
	/**
	 * The null entry for Messages makes addNewNavBtn create a plain Fragment, which is not a
	 * FragmentChild, so back, button and result forwarding pass over that tab.
	 */
	private static final Class<?>[] tabFragments = { null, FragmentCalls.class,
			FragmentDialpad.class, FragmentContacts.class,
			FragmentProfile.class };

	private ViewPager mViewPager;
	private TabHost mTabHost;
	private MainPagerAdapter mPagerAdapter;

	/**
	 * Static so that saveTabIndex can be called without an activity instance; it stays null until
	 * the first onCreate, and saveTabIndex returns early in that case.
	 */
	private static SharedPreferences tabPreference;
	private static final String TAB_PREFERENCES = "tab_preferences";
	private static final String LAST_TAB_INDEX = "last_tab_index";

	private SIPServiceInterface mSipServiceManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_main);

		tabPreference = getSharedPreferences(TAB_PREFERENCES, 0);
		
		// The service is started before it is bound, so it keeps running after onDestroy unbinds
		// it; binding with the SIP action delivers its binder to mSipServiceConnection.
		Intent intent = new Intent(MainTabActivity.this, BabbleIMService.class);
		startService(intent);
		intent.setAction(BabbleIMService.ACTION_SIP_SERVICE);
		bindService(intent, mSipServiceConnection, Context.BIND_AUTO_CREATE);
		
		initializeTabs();
	}

	/* **************************************************************************
	 * @protected method onSaveInstanceState() -method of the Android activity
	 * life cycle.
	 * ****************************************************************************
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save the user's current tab tag.
		outState.putString("tab", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	/* **************************************************************************
	 * @private method initializeTabs() Initialize the tabs and tab hosts.
	 * ****************************************************************************
	 */

	private void initializeTabs() {

		// Initialize the TabHost
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		// initially list of Tabs will be empty
		List<Fragment> fragments = new Vector<Fragment>();

		// initialize layout inflater to create view based upon the information
		// provided in layout xml file.
		LayoutInflater layoutInflater = getLayoutInflater();

		Bundle fragment_args = new Bundle();

		Fragment tabInfo;

		// initialize nav tab: number 1: messages
		tabInfo = addNewNavBtn(mTabHost, layoutInflater, // layout inflater
				navIcons[NAV_MESSAGES], // icon drawable
				navTexts[NAV_MESSAGES], // button string
				tabFragments[NAV_MESSAGES], // fragment class
				null); // arguments
		fragments.add(tabInfo);

		// initialize nav tab: number 2: calls
		tabInfo = addNewNavBtn(mTabHost, layoutInflater, // layout inflater
				navIcons[NAV_CALLS], // icon drawable
				navTexts[NAV_CALLS], // button string
				tabFragments[NAV_CALLS], null); // arguments
		fragments.add(tabInfo);

		// initialize nav tab: number 3: dialer fragment
		tabInfo = addNewNavBtn(mTabHost, layoutInflater, // layout inflater
				navIcons[NAV_DIALER], // icon drawable
				navTexts[NAV_DIALER], // button string
				tabFragments[NAV_DIALER], // fragment class
				null); // arguments
		fragments.add(tabInfo);

		// initialize nav tab: number 4: contacts with top buttons
		fragment_args.clear();
		// Only the Contacts fragment gets arguments and the others receive null; clear() empties
		// the Bundle before this single key is set.
		fragment_args.putBoolean("is_with_buttons", true);
		tabInfo = addNewNavBtn(mTabHost, layoutInflater, // layout inflater
				navIcons[NAV_CONTACTS], // icon drawable
				navTexts[NAV_CONTACTS], // button string
				tabFragments[NAV_CONTACTS], // fragment class
				fragment_args); // arguments
		fragments.add(tabInfo);

		// initialize nav tab: number 5: profile view
		tabInfo = addNewNavBtn(mTabHost, layoutInflater, // layout inflater
				navIcons[NAV_PROFILE], // icon drawable
				navTexts[NAV_PROFILE], // button string
				tabFragments[NAV_PROFILE], // fragment class
				null);// arguments
		fragments.add(tabInfo);

		// The list holds one fragment per tab in tab order, so pager position n matches tab n.
		mPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),
				fragments);

		// Initialize the ViewPager
		mViewPager = (ViewPager) findViewById(R.id.tabviewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);

		mTabHost.setOnTabChangedListener(this);

		
		ConnectUtils.setLoginSignOut(MainTabActivity.this, false);
	}

	/**
	 * Adds one tab whose indicator is an inflated text view with the icon drawn above the label,
	 * and returns a new fragment for the pager; the tab and the fragment are tied together only by
	 * sharing the same position.
	 */
	private Fragment addNewNavBtn(TabHost tabHost,
			LayoutInflater layoutInflater, int tabIcon, String tabText,
			Class<?> tabClass, Bundle args) {

		// prepare xml layout for inflation
		View tabIndicator = layoutInflater.inflate(
				R.layout.screen_tab_item_nav_common, null);

		TextView textView = (TextView) tabIndicator
				.findViewById(R.id.screen_tab_item_textview);
		textView.setTypeface(Connect.getFontFace());
		textView.setCompoundDrawablesWithIntrinsicBounds(0, tabIcon, 0, 0);
		// The same text also becomes the tab tag in the TabSpec below, so getCurrentTabTag in
		// onSaveInstanceState returns strings such as "Calls".
		textView.setText(tabText);

		// representation of TabSpec interface
		TabHost.TabSpec spec = tabHost.newTabSpec(tabText).setIndicator(tabIndicator)
				.setContent(new TabFactory(this));

		// initialize the tab.
		tabHost.addTab(spec);

		// return the tab information as fragment info.
		return Fragment.instantiate(this,
				tabClass == null ? Fragment.class.getName() : tabClass.getName(), args);
	}
	
	/**
	 * Persists the tab index with commit(), which writes synchronously before it returns.
	 */
	public static void saveTabIndex(int index) {
		if (tabPreference == null)
			return;
		SharedPreferences.Editor edit = tabPreference.edit();
		edit.putInt(LAST_TAB_INDEX, index);
		edit.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the index saved by onPause, or tab 0 (Messages) when none is stored;
		// setCurrentTab fires onTabChanged, which moves the pager to the same position.
		mTabHost.setCurrentTab(tabPreference.getInt(LAST_TAB_INDEX, 0));
		// The power lock is held while the SIP service reports a registration and released
		// otherwise, checked again on every resume.
		if(Engine.getInstance().getSipService().isRegistered()){
			Connect.acquirePowerLock();
		}else{
			Connect.releasePowerLock();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		saveTabIndex(mTabHost.getCurrentTab());
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(mSipServiceConnection);
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");

		int pos = mTabHost.getCurrentTab();
		// The result goes only to the visible page's fragment; on the Messages tab, whose fragment
		// is a plain Fragment, nothing beyond the super call handles it.
		Fragment fragment = mPagerAdapter.getItem(pos);
		if (fragment instanceof FragmentChild) {
			FragmentChild fc = (FragmentChild) fragment;
			fc.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");

		// The visible page handles back first. super is called when that page is not a
		// FragmentChild or when it returns false.
		int pos = mTabHost.getCurrentTab();
		Fragment fragment = mPagerAdapter.getItem(pos);
		if (fragment instanceof FragmentChild) {
			FragmentChild fc = (FragmentChild) fragment;
			if (!fc.onBackPressed())
				super.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Change Listener
	 */

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Swipe to tab: moving the TabHost fires onTabChanged, which asks the pager for the page it
	 * already shows, so both widgets settle on one index.
	 */
	@Override
	public void onPageSelected(int position) {
		mTabHost.setCurrentTab(position);
	}

	// The method that handles loop back to view pager
	@Override
	public void onTabChanged(String tabId) {
		int pos = mTabHost.getCurrentTab();
		// Passing false turns off the scroll animation, so tapping a tab jumps straight to its
		// page.
		mViewPager.setCurrentItem(pos, false);
	}

	/**
	 * Forwards the clicked view to the current tab's fragment when it is a FragmentChild;
	 * otherwise the click is ignored.
	 */
	public void onButtonPress(View view) {
		int pos = mTabHost.getCurrentTab();
		Fragment fragment = mPagerAdapter.getItem(pos);
		if (fragment instanceof FragmentChild) {
			FragmentChild fc = (FragmentChild) fragment;
			fc.onButtonClick(view);
		}
	}
	
	/**
	 * Returns null for a position whose fragment is not a FragmentChild, for example position 0
	 * (NAV_MESSAGES).
	 */
	public FragmentChild getFragmentChild(int position) {
		Fragment fragment;
		
		fragment = mPagerAdapter.getItem(position);
		if(fragment instanceof FragmentChild)
			fragment = (FragmentChild) fragment;
		else
			fragment = null;
		return (FragmentChild) fragment;
	}
	
	ServiceConnection mSipServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			// Wraps the raw binder in the AIDL proxy; the field stays set after a disconnect,
			// because onServiceDisconnected does nothing.
			mSipServiceManager = SIPServiceInterface.Stub.asInterface(service);
			ConnectUtils.asyncUpdateSipState(MainTabActivity.this, mSipServiceManager, true, 0);
		}
	};
}
