package com.gartevex.connect.activities;

import android.support.v4.app.FragmentActivity;

/**
 * Base of activities that host FragmentChild pages. Subclasses own the pages and forward
 * back presses, results and button clicks to them.
 */
public abstract class FragmentParentActivity extends FragmentActivity {
}
