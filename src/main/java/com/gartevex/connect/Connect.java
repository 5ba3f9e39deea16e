/*
 * Application subclass that, on creation, turns on silent crash reporting, loads a shared typeface
 * from assets and starts the app's own background service.
 */
package com.gartevex.connect;

import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.fenvavia.ngn.NgnApplication;

@ReportsCrashes(formKey="", formUri ="http://reports.example/OTT-Crash/GetCrash", mode = ReportingInteractionMode.SILENT,
        formUriBasicAuthLogin="REPORT_LOGIN_PLACEHOLDER",
        formUriBasicAuthPassword="REPORT_PASSWORD_PLACEHOLDER")
public class Connect extends NgnApplication 
{
	private static final String TAG = Connect.class.getCanonicalName();
	
	private static Typeface typeFace;
	
	public Connect() {
		super();
		
		Log.d(TAG, "Connect()");
	}
	
	@Override
	public void onCreate()
	{
		// Crash reporting is set up before the rest of startup, so failures in the later steps are
		// reported too. getFontFace returns null until the typeface line below has run.
		ACRA.init(this);
		typeFace = Typeface.createFromAsset(getAssets(), "helveticaneue-webfont.ttf");
		super.onCreate();
		
		Intent intent = new Intent("ph.com.voyager.connect.START").setPackage(getPackageName());
		getApplicationContext().startService(intent);
	}
	
	public static Typeface getFontFace()
	{
		return typeFace;
	}
}
