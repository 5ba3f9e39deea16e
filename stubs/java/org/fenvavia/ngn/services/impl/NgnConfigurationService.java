// Stand-in for the SIP engine's configuration service, kept in SharedPreferences: put* go to an
// editor and are stored by commit(); get* read what was committed.
package org.fenvavia.ngn.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import org.fenvavia.ngn.services.INgnConfigurationService;

public class NgnConfigurationService implements INgnConfigurationService {
	private static final String PREFS_NAME = "NgnConfigurationService";

	private final SharedPreferences mSettings;
	private final SharedPreferences.Editor mEditor;

	public NgnConfigurationService(Context context) {
		mSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mEditor = mSettings.edit();
	}

	@Override
	public boolean putString(String entry, String value) {
		mEditor.putString(entry, value);
		return true;
	}

	@Override
	public boolean putInt(String entry, int value) {
		mEditor.putInt(entry, value);
		return true;
	}

	@Override
	public boolean putBoolean(String entry, boolean value) {
		mEditor.putBoolean(entry, value);
		return true;
	}

	@Override
	public String getString(String entry, String defaultValue) {
		return mSettings.getString(entry, defaultValue);
	}

	@Override
	public int getInt(String entry, int defaultValue) {
		return mSettings.getInt(entry, defaultValue);
	}

	@Override
	public boolean getBoolean(String entry, boolean defaultValue) {
		return mSettings.getBoolean(entry, defaultValue);
	}

	@Override
	public boolean commit() {
		return mEditor.commit();
	}
}
