// Stand-in for the SIP engine's configuration service: typed values under NgnConfigurationEntry keys.
package org.fenvavia.ngn.services;

public interface INgnConfigurationService {
	boolean putString(String entry, String value);
	boolean putInt(String entry, int value);
	boolean putBoolean(String entry, boolean value);
	String getString(String entry, String defaultValue);
	int getInt(String entry, int defaultValue);
	boolean getBoolean(String entry, boolean defaultValue);
	boolean commit();
}
