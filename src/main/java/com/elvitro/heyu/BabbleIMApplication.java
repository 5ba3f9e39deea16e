/*
 * Holds app-wide state. On creation it opens one private SharedPreferences file named after the
 * class and sets up crash reporting and the Smack library. After that, each getter or setter reads
 * or writes a single key in that file, and every write is committed synchronously. Getters supply
 * fallback values when a key is absent, and the server endpoint getters take theirs from
 * IMConstants. It also runs a background timeout: activities mark themselves in or out of the app
 * through isInApp and start or stop the timer, and if the delay elapses while out of the app,
 * wasInBackground is set and a sleep-mode broadcast is sent.
 */
package com.elvitro.heyu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.elvitro.heyu.services.BabbleIMService;
import com.elvitro.heyu.services.constants.IMConstants;

import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import com.gartevex.connect.Connect;
import org.jivesoftware.smack.SmackAndroid;

/**
 * ACRA reads this annotation when ACRA.init runs in onCreate, to know where and with which
 * credentials crash reports are sent.
 */
@ReportsCrashes(
		formKey = "",
		formUri = "http://reports.crash-collector.example/OTT-Crash/GetCrash",
        formUriBasicAuthLogin = "ACRA_LOGIN_PLACEHOLDER",
        formUriBasicAuthPassword = "ACRA_PASSWORD_PLACEHOLDER"
)

public class BabbleIMApplication extends Connect{
	/**
	 * Set to true on the main thread when the background timer fires, and reset to false by
	 * stopActivityTransitionTimer.
	 */
	public boolean wasInBackground;
	/**
	 * Unlike the private keys below, these three are public, so code holding the instance from
	 * getPrefs can read the same entries directly.
	 */
	public static final String TTS = "tts";
	public static final String IS_IN_PH = "is_in_ph";
	public static final String IS_REGISTERED = "is_registered";
	
	/** keys for storing preferences! **/
	private static final String IS_WAKE_SUCCESSFUL = "is_wake_successful";
	private static final String BUDDY_MATCH_SUCCESS = "buddy_match_success";
	private static final String SERVER_CHANGED = "server_changed";
	private static final String IS_TUTORIAL_SHOWN = "is_tutorial_shown";
	private static final String FIRST_BUDDY_MATCH = "first_buddy_match";
	private static final String NOTIF_COUNT = "notif_count";
	private static final String COLOR_INDEX = "color_index";
	private static final String FIRST_RUN = "first_run";
	private static final String ACT_EXISTS = "act_exists";
	private static final String REG_RESULT = "reg_result"; 
	private static final String IS_DEBUG = "is_debug";
	private static final String IS_SMS_INTERCEPTING = "is_sms_intercepting";
	private static final String IS_FRESH = "is_fresh";
	private static final String BUDDY_MATCHING_API = "buddy_matching_api";
	private static final String TOKEN_API = "token_api";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String JID = "jid";
	private static final String HOST = "host";
	private static final String PORT = "port";
	private static final String API_HOST = "api_host";
	private static final String UPLOAD_SERVER = "upload_server";
	private static final String NICKNAME = "nickname";
	private static final String TOKEN = "token";
	
	/**
	 * Backing store for every accessor. It is assigned in onCreate, and most accessors use it
	 * without a null check, so they rely on onCreate having run.
	 */
	SharedPreferences prefs;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	    // The file name is the simple class name, so getPrefs, setFirstRun and clearPreferences
	    // reopen this same file when they call getSharedPreferences again.
	    prefs = getSharedPreferences(BabbleIMApplication.class.getSimpleName(),
				Context.MODE_PRIVATE);
	    
	    // Created during onCreate on the main thread, so the timer task can post its work back to
	    // that thread through it.
	    handler = new Handler();
	    
	    ACRA.init(this);
	    
	    // Prepares the Smack XMPP library for use on Android before any connection is made.
	    SmackAndroid.init(this);
	}
	
	public void setIsInPh(boolean isInPH){
		// commit writes the change to disk synchronously and blocks the caller until it finishes;
		// every setter here stores one key this way.
		prefs.edit()
			.putBoolean(IS_IN_PH, isInPH)
			.commit();
	}
	
	public boolean isInPh(){
		return prefs.getBoolean(IS_IN_PH, true);
	}
	
	public void setIsWakeSuccessful(boolean isSuccessful){
		prefs.edit()
			.putBoolean(IS_WAKE_SUCCESSFUL, isSuccessful)
			.commit();
	}
	
	public boolean isWakeSuccessful(){
		return prefs.getBoolean(IS_WAKE_SUCCESSFUL, true);
	}
	
	public void setTts(int tts){
		prefs.edit()
			.putInt(TTS, tts)
			.commit();
	}
	
	public int getTts(){
		// startActivityTransitionTimer uses this value as a delay in milliseconds, so the default
		// 900000 means 15 minutes before sleep mode is triggered.
		return prefs.getInt(TTS, 900000);
	}
	
	/**
	 * Reopens the same preferences file if prefs has not been assigned yet, so callers of this
	 * method always get a usable instance.
	 */
	public SharedPreferences getPrefs(){
		if(prefs == null){
			prefs = getSharedPreferences(BabbleIMApplication.class.getSimpleName(),
    				Context.MODE_PRIVATE);
		}
		 return prefs;
	}
	
	public void setIsTutorialShown(boolean isShown){
		prefs.edit()
			.putBoolean(IS_TUTORIAL_SHOWN, isShown)
			.commit();
	}
	
	public boolean isTutorialShown(){
		return prefs.getBoolean(IS_TUTORIAL_SHOWN, false);
	}
	
	public void setBuddyMatchSuccess(boolean isBuddyMatchSuccess){
		prefs.edit()
			.putBoolean(BUDDY_MATCH_SUCCESS, isBuddyMatchSuccess)
			.commit();
	}
	
	public boolean isBuddyMatchSuccess(){
		return prefs.getBoolean(BUDDY_MATCH_SUCCESS, true);
	}

	public void setFirstBuddyMatch(boolean isFirstBuddyMatch){
		prefs.edit()
			.putBoolean(FIRST_BUDDY_MATCH, isFirstBuddyMatch)
			.commit();
	}
	
	public boolean isFirstBuddyMatch(){
		return prefs.getBoolean(FIRST_BUDDY_MATCH, true);
	}
	
	public void setServerChanged(boolean isChanged){
		prefs.edit()
			.putBoolean(SERVER_CHANGED, isChanged)
			.commit();
	}
	
	public boolean isServerChanged(){
		return prefs.getBoolean(SERVER_CHANGED, false);
	}
	
	public void setToken(String token){
		prefs.edit()
			.putString(TOKEN, token)
			.commit();
	}
	
	public String getToken(){
		// Returns null until setToken has stored a value.
		return prefs.getString(TOKEN, null);
	}
	
	/**
	 * Starts from 0 when no count is stored, so the first call stores 1; clearNotifCount writes 0
	 * back.
	 */
	public void incrementNotifCount(){
		int notif_count = prefs.getInt(NOTIF_COUNT, 0);
		notif_count++;
		
		prefs.edit()
			.putInt(NOTIF_COUNT, notif_count)
			.commit();
	}
	
	public void clearNotifCount(){
		prefs.edit()
			.putInt(NOTIF_COUNT, 0)
			.commit();
	}
	
	public int getNotifCount(){
		return prefs.getInt(NOTIF_COUNT, 0);
	}
	
	/**
	 * Cycles the stored index through 0 to 4: starting from the default 0, successive calls store
	 * 1, 2, 3, 4 and then 0 again.
	 */
	public void incrementColorIndex(){
		int color_index = prefs.getInt(COLOR_INDEX, 0);
		
		// Only a value of exactly 4 wraps to 0; any other stored value is incremented.
		if(color_index == 4){
			color_index = 0;
		} else{
			color_index++;
		}
		
		Log.i("COLOR", "increment value = " + color_index);
		
		prefs.edit()
			.putInt(COLOR_INDEX, color_index)
			.commit();
		
	}
	
	public int getColorIndex(){
		int color_index = prefs.getInt(COLOR_INDEX, 0);
		Log.i("COLOR", " getColorIndex is " + color_index);
		return color_index;
	}
	
	public void setFirstRun(boolean isFirstRun){
		// Uses the same reopen step as getPrefs, so this setter works even if prefs has not been
		// assigned yet.
		if(prefs == null){
			prefs = getSharedPreferences(BabbleIMApplication.class.getSimpleName(),
    				Context.MODE_PRIVATE);
			
		}
		prefs.edit()
			.putBoolean(FIRST_RUN, isFirstRun)
			.commit();
	}
	
	public void setAccountExists(boolean account_exists){
			prefs.edit()
				.putBoolean(ACT_EXISTS, account_exists)
				.commit();
	}
	
	public void setRegResult(String result){
		prefs.edit()
			.putString(REG_RESULT, result)
			.commit();
	}
	
	public void setIsDebug(boolean isDebug){
		prefs.edit()
			.putBoolean(IS_DEBUG, isDebug)
			.commit();
	}
	
	public void setIsSmsIntercepting(boolean isSmsIntercepting){
		prefs.edit()
			.putBoolean(IS_SMS_INTERCEPTING, isSmsIntercepting)
			.commit();
	}
	
	public void setIsFresh(boolean isFresh){
		prefs.edit()
			.putBoolean(IS_FRESH, isFresh)
			.commit();
	}

	public void setIsRegistered(boolean isRegistered){
		prefs.edit()
			.putBoolean(IS_REGISTERED, isRegistered)
			.commit();
	}
	
	public void setUsername(String username){
		prefs.edit()
			.putString(USERNAME, username)
			.commit();
	}
	
	public void setBuddyMatchingApi(String buddyMatchingApi){
		prefs.edit()
			.putString(BUDDY_MATCHING_API, buddyMatchingApi)
			.commit();
	}
	
	public void setTokenApi(String tokenApi){
		prefs.edit()
			.putString(TOKEN_API, tokenApi)
			.commit();
	}

	public void setPassword(String password){
		prefs.edit()
			.putString(PASSWORD, password)
			.commit();
	}
	
	public void setJID(String jid){
		prefs.edit()
			.putString(JID, jid)
			.commit();
	}
	
	public void setHost(String host){
		prefs.edit()
			.putString(HOST, host)
			.commit();
	}
	
	public void setPort(int port){
		prefs.edit()
			.putInt(PORT, port)
			.commit();
	}
	
	public void setApiHost(String apiHost){
		prefs.edit()
			.putString(API_HOST, apiHost)
			.commit();
	}
	
	public void setUploadServer(String uploadServer){
		prefs.edit()
			.putString(UPLOAD_SERVER, uploadServer)
			.commit();
	}
	
	public boolean accountExists(){
		return prefs.getBoolean(ACT_EXISTS, false);
	}
	
	public String getRegResut(){
		return prefs.getString(REG_RESULT, null);
	}
	
	public boolean isFirstRun(){
		return prefs.getBoolean(FIRST_RUN, true);
	}
	
	public boolean isDebug(){
		return prefs.getBoolean(IS_DEBUG, false);
	}

	public boolean isSmsIntercepting(){
		return prefs.getBoolean(IS_SMS_INTERCEPTING, false);
	}
	
	public boolean isFresh(){
		return prefs.getBoolean(IS_FRESH, true);
	}
	
	public boolean isRegistered(){
		return prefs.getBoolean(IS_REGISTERED, false);
	}
	
	public String getUsername(){
		return prefs.getString(USERNAME, null);
	}
	
	/**
	 * Falls back to the development endpoint from IMConstants when no value is stored;
	 * getTokenApi, getHost, getPort, getAPIHost and getUploadServer follow the same pattern.
	 */
	public String getBuddyMatchingApi(){
		return prefs.getString(BUDDY_MATCHING_API, IMConstants.DEV_BUDDY_MATCH_API);
	}
	
	public String getTokenApi(){
		return prefs.getString(TOKEN_API, IMConstants.DEV_TOKEN_API);
	}
	
	public String getJID(){
		return prefs.getString(JID, null);
	}

	public String getPassword(){
		return prefs.getString(PASSWORD, null);
	}
	
	public String getHost(){
		return prefs.getString(HOST, IMConstants.DEV_IM_HOST);
	}
	
	public int getPort(){
		return prefs.getInt(PORT, IMConstants.DEV_IM_PORT);
	}
	
	public String getAPIHost(){
		return prefs.getString(API_HOST, IMConstants.DEV_API_HOST);
	}
	
	public String getUploadServer(){
		return prefs.getString(UPLOAD_SERVER, IMConstants.DEV_UPLOAD_SERVER);
	}
	
	/**
	 * Clears the cached instance, then clears a freshly obtained instance of the same named file,
	 * so the file is emptied even when prefs is null.
	 */
	public void clearPreferences(){
		if(prefs != null){
			prefs.edit()
				.clear()
				.commit();
		}
		SharedPreferences temp = getSharedPreferences(BabbleIMApplication.class.getSimpleName(),
				Context.MODE_PRIVATE);
		temp.edit()
			.clear()
			.commit();
	}
	
	/**
	 * Wipes every stored value, then writes SERVER_CHANGED back as true. Afterwards
	 * isServerChanged returns true, while every other getter returns its default.
	 */
	public void clearPrefDueToSwitch(){
		/// clear first all preference values
		if(prefs != null){
			prefs.edit()
				.clear()
				.commit();
		}
		
		// then store again in pref that old server has changed!
		prefs.edit()
			.putBoolean(SERVER_CHANGED, true)
			.commit();
	}
	
	/**
	 * Static, so the in-app flag is shared by all callers; it is set through isInApp and checked
	 * by startActivityTransitionTimer.
	 */
	public static boolean IS_IN_APP = false;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private static final String TAG = BabbleIMApplication.class.getSimpleName();
    Handler handler;
	
	  public void setNickname(String nickname){
	    	prefs.edit()
	    		.putString(NICKNAME, nickname)
	    		.commit();
	    }
	    
	    public String getNickname(){
	    	return prefs.getString(NICKNAME, null);
	    }

	
	public void isInApp(boolean isInApp){
		IS_IN_APP = isInApp;
	}
	   /**
	    * Does nothing while IS_IN_APP is true, so callers must call isInApp(false) first, as
	    * GroupsActivity does in onPause.
	    */
	   public void startActivityTransitionTimer() {
			
		   if(!IS_IN_APP){
			   // Cancels the pending task and the old Timer before replacing them, so this method
			   // leaves at most one sleep-mode countdown pending.
			   if(mActivityTransitionTimerTask != null){
				   mActivityTransitionTimerTask.cancel();
				   mActivityTransitionTimer.purge();
				   mActivityTransitionTimer.cancel();
			   }
		        
			   mActivityTransitionTimer = new Timer();
		        mActivityTransitionTimerTask = new TimerTask() {
		            public void run() {
		            	// The TimerTask runs on the Timer's background thread; posting to handler
		            	// moves the flag change and the broadcast onto the thread that created
		            	// handler in onCreate.
		            	handler.post(new Runnable(){

		        			@Override
		        			public void run() {
		        				wasInBackground = true;
		        				sendBroadcast(new Intent(BabbleIMService.SLEEP_MODE_TRIGGERED));
		        				Log.d(TAG, "Execute sleep mode");
		        			}
		            		
		            	});
		            }
		        };
		        // Fires once after getTts() milliseconds, which is 900000 ms unless setTts stored
		        // another value.
		        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, getTts());
		   } 
	    }
	 
	    /**
	     * Cancels the pending task so no sleep-mode broadcast follows, purges cancelled tasks from
	     * the timer's queue, and marks the app as in the foreground again.
	     */
	    public void stopActivityTransitionTimer() {
	        if (this.mActivityTransitionTimerTask != null) {
	            this.mActivityTransitionTimerTask.cancel();
	        }
	 
	        if (this.mActivityTransitionTimer != null) {
	            this.mActivityTransitionTimer.purge();
	        }
	        
	        wasInBackground = false;
	    }
}
