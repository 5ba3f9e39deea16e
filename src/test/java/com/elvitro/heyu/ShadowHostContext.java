/*
 * Records a copy of each intent passed to startService, after Robolectric's own handling, in a
 * list that the Robolectric resetter empties between tests.
 */
package com.elvitro.heyu;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/** Keeps the intents of startService alone (Robolectric lists binds among them too), for Host to start. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowHostContext extends ShadowContextImpl {
	/**
	 * A synchronized list, so an intent can be added on one thread while another thread reads the
	 * list.
	 */
	static final List<Intent> started = Collections.synchronizedList(new ArrayList<Intent>());

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		ComponentName name = super.startService(service);
		// Copying the intent keeps the recorded one unchanged if the caller later alters the
		// intent it passed.
		started.add(new Intent(service));
		return name;
	}

	/**
	 * Robolectric calls this between tests, so one test's started services never appear in the
	 * next test's list.
	 */
	@Resetter
	public static void reset() {
		started.clear();
	}
}
