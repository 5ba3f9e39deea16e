/*
 * Base fragment with default hooks a host can call on each child. Button clicks and back presses
 * return false, meaning not handled; activity results and receiver registration do nothing unless
 * overridden.
 */
package com.gartevex.connect.fragments;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class FragmentChild extends Fragment {
	/**
	 * Returns true if button's click was consumed.
	 * */
	public boolean onButtonClick(View button) {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// do nothing;
	}

	public void registerReceivers(Context context) {
	}

	public void unregisterReceivers(Context context) {
	}

	public boolean onBackPressed() {
		return false;
	}
}
