/*
 * Caches, per contact id, the default mobile number and whether that number is in the roster, and
 * uses them to reveal call, SMS and XMPP shortcut buttons. showShortCutButtons binds each button
 * to a contact id, then either shows buttons from the caches or queues the id. queueNumber starts
 * a background loader on first use and pushes requests onto a stack, so the newest request is
 * served first. The loader pops ids, looks them up through ConnectUtils and fills both caches. It
 * then posts visibility changes to the owning Activity's UI thread for every button still bound to
 * that id. Each shared map and the stack is guarded by synchronizing on the object itself, and
 * buttons are only ever made visible, never hidden.
 */
package com.gartevex.connect.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import ph.com.calmebex.util.Log;

public class AsyncNumberLoadingUtils {
	
	/**
	 * Once the default number cache holds more than 500 entries, the loader empties it before the
	 * next insert, so at 501 entries it drops to zero and then gets one.
	 */
	private static final int CLEAR_SOFT_CACHE_LIMIT = 500;
	
	private static final String TAG = AsyncNumberLoadingUtils.class.getSimpleName();
	private final Context context;

	private Thread numberLoaderThread;

	/**
	 * Last in, first out, and also the monitor the loader waits on and queueNumber notifies.
	 */
	private Stack<NumberToLoad> numbersToLoad;
	
	private Map<String, String> defaultNumberCache;
	private Map<String, Boolean> isInRosterCache;
	
	/**
	 * Each button maps to the last contact id given for it; passing the same button for another
	 * contact overwrites the entry, so a lookup finishing for the old id no longer touches that
	 * button.
	 */
	private Map<Button, String> callButtonCache;
	private Map<Button, String> smsButtonCache;
	private Map<Button, String> xmppButtonCache;
	
	public AsyncNumberLoadingUtils(Context newContext) {
		Log.d(TAG, "invoked constructor method");
		this.context = newContext;
		
		// Created here but started lazily by queueNumber.
		numberLoaderThread = new NumberLoaderThread();
		numbersToLoad = new Stack<NumberToLoad>();
		
		defaultNumberCache = new HashMap<String, String>();
		isInRosterCache = new HashMap<String, Boolean>();
		
		callButtonCache = new HashMap<Button, String>();
		smsButtonCache = new HashMap<Button, String>();
		xmppButtonCache = new HashMap<Button, String>();
	}
	
	/**
	 * Each map is cleared under its own lock; requests already on the stack stay queued.
	 */
	public void clearCache() {
		synchronized (defaultNumberCache) { defaultNumberCache.clear(); }
		synchronized (isInRosterCache) { isInRosterCache.clear(); }
		
		synchronized (callButtonCache) { callButtonCache.clear(); }
		synchronized (smsButtonCache) { smsButtonCache.clear(); }
		synchronized (xmppButtonCache) { xmppButtonCache.clear(); }
	}
	
	public void showShortCutButtons(String contactId, Button callButton, Button smsButton, Button xmppButton) {
		// A null or empty id ends up as the string "null", and that value, like an id that
		// literally reads "null", skips all binding and loading.
		String newId = "null";
		if (contactId != null && !"".equals(contactId)) {
			newId = contactId;
		} else if ("".equals(contactId)) {
			newId = "null";
		}
		
		if (newId != null && !"null".equals(newId)) {
			synchronized (callButtonCache) {
				callButtonCache.put(callButton, newId);
			}
			
			synchronized (smsButtonCache) {
				smsButtonCache.put(smsButton, newId);
			}
			
			synchronized (xmppButtonCache) {
				xmppButtonCache.put(xmppButton, newId);
			}
			
			boolean isCached;
			String defaultNumber;
			synchronized (defaultNumberCache) {
				isCached = defaultNumberCache.containsKey(newId);
				defaultNumber = defaultNumberCache.get(newId);
			}
			if (isCached) {
				Log.d(TAG, "at showButton, newId is in number cache = " + newId);
				// A cached "null" or empty number shows nothing and is not queued again, whereas a
				// number that was never cached is queued.
				if (!"null".equals(defaultNumber) && !"".equals(defaultNumber)) {
					callButton.setVisibility(View.VISIBLE);
					
					smsButton.setVisibility(View.VISIBLE);
					
					Boolean result;
					synchronized (isInRosterCache) {
						result = isInRosterCache.get(newId);
					}
					// A missing roster flag sends the id back to the loader, while the call and
					// SMS buttons are already shown.
					if (result != null) {
						if (result) {
							xmppButton.setVisibility(View.VISIBLE);
						}
					} else {
						queueNumber(contactId, callButton, smsButton, xmppButton);
					}
				}
			} else {
				Log.d(TAG, "at showButton, newId is not in number cache = " + newId);
				queueNumber(contactId, callButton, smsButton, xmppButton);
			}
		}
	}
	
	/** Ends the loader thread; the screen that shows the buttons calls it when it is destroyed. */
	public void stop() {
		numberLoaderThread.interrupt();
	}

	/**
	 * Returns the live map rather than a copy; this class guards it by synchronizing on the map
	 * itself.
	 */
	public Map<String, String> getDefaultNumberCache() {
		return defaultNumberCache;
	}
	
	public Map<String, Boolean> getIsInRosterCache() {
		return isInRosterCache;
	}
	
	private void queueNumber(String contactId, Button callButton, Button smsButton, Button xmppButton) {
		// A Thread can be started only once, so start runs on the first queued request; after stop
		// the state is no longer NEW and the loader is not started again.
		if (numberLoaderThread.getState() == Thread.State.NEW) {
			numberLoaderThread.start();
		}
		synchronized (numbersToLoad) {
			// Removing older requests for the same id before pushing keeps a single entry for it,
			// now on top.
			replaceIfInStack(contactId);
			
			NumberToLoad numberToLoad = 
					new NumberToLoad(contactId, callButton, smsButton, xmppButton);
			
			numbersToLoad.push(numberToLoad);
			numbersToLoad.notifyAll();
		}
	}
	
	/**
	 * Runs with the stack lock held by queueNumber. The index only advances when nothing was
	 * removed, because removal shifts later entries down: for [A, B, A] and key A, index 0 removes
	 * A giving [B, A], index 0 keeps B, then index 1 removes A, leaving [B].
	 */
	private void replaceIfInStack(String key) {
		Log.d(TAG, "invoked replaceIfInStack");
		for (int j=0; j<numbersToLoad.size();) 
		{
			NumberToLoad numberToLoad = numbersToLoad.get(j);
			String cachedId = numberToLoad.contactId;
			if (cachedId == key || (cachedId != null && cachedId.equals(key))) {
				numbersToLoad.remove(j);
				Log.d(TAG, "at replaceIfInStack, removed at j = " + j);
			} else {
				j++;
			}
		}
	}
	
	/**
	 * Collects every button whose bound id equals key; callers hold the lock of containerCache
	 * while this iterates.
	 */
	private List<Button> getButtons(Map<Button, String> containerCache, String key) {
		List<Button> containers = new ArrayList<Button>();
		
		for (Button container : containerCache.keySet()) {
			String cachedId = containerCache.get(container);
			if (cachedId.equals(key)) {
				containers.add(container);
			}
		}
		return containers;
	}
	
	private void showShortCutButtonInUI(final String key, final String defaultNumber, Map<Button, String> containerCache) {
		if (key != null && !"".equals(key) && !"null".equals(key) && containerCache.containsValue(key)) {
			
			List<Button> containers = getButtons(containerCache, key);
			
			for (final Button container : containers) {
				if (container != null) {
					Context containerContext = container.getContext();
					// Views can only be changed on the UI thread, so the change is posted through
					// the button's Activity; a button with any other context is only logged.
					if (containerContext instanceof Activity) {
						Activity activity = (Activity) containerContext;
						activity.runOnUiThread(new Runnable() {
							public void run() 
							{
								if (defaultNumber != null && !"null".equals(defaultNumber) && !"".equals(defaultNumber)) {
									container.setVisibility(View.VISIBLE);
								}
							}
						});
					} else {
						Log.d(TAG, "c is not Activity");
					}
				}
			}
		}
	}
	
	/**
	 * XMPP variant: besides a usable number, the roster flag for key must be true.
	 */
	private void showShortCutButtonInUI(
			final String key, final String defaultNumber, Map<Button, String> containerCache, final Map<String, Boolean> isInRosterCache) {
		if (key != null && !"".equals(key) && !"null".equals(key) && containerCache.containsValue(key)) {
			
			List<Button> containers = getButtons(containerCache, key);
			
			for (final Button container : containers) {
				if (container != null) {
					Context containerContext = container.getContext();
					if (containerContext instanceof Activity) {
						Activity activity = (Activity) containerContext;
						activity.runOnUiThread(new Runnable() {
							public void run() 
							{
								try {
									if (!"null".equals(defaultNumber) && !"".equals(defaultNumber)) {
										if (isInRosterCache != null) {
											if (key != null) {
												Boolean isInRoster;
												synchronized (isInRosterCache) {
													isInRoster = isInRosterCache.get(key);
												}
												// Unboxing a missing flag throws
												// NullPointerException, which the catch below
												// prints, leaving the button unchanged.
												if (isInRoster) {
													container.setVisibility(View.VISIBLE);
												}
											}
										}
									}
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						Log.d(TAG, "c is not Activity");
					}
				}
			}
		}
	}
	
	private class NumberLoaderThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					//thread waits until there are numbers in the 
					//queue to be retrieved
					if (numbersToLoad.size() == 0) {
						synchronized (numbersToLoad) {
							// Rechecked under the lock so a request pushed after the outer check
							// is not waited past; queueNumber's notifyAll wakes this wait.
							if (numbersToLoad.size() == 0) numbersToLoad.wait();
						}
					} else if (numbersToLoad.size() > 0) {
						NumberToLoad numberToLoad;
						
						synchronized (numbersToLoad) {
							numberToLoad = numbersToLoad.pop();
						}
						
						// Appending "" turns a null id into the string "null" for the lookup.
						String defaultNumber = ConnectUtils.getLocalDefaultMobile(context, numberToLoad.contactId + "");
						
						synchronized (defaultNumberCache) {
							if (defaultNumberCache.size() > CLEAR_SOFT_CACHE_LIMIT) {
								defaultNumberCache.clear();
							}
							// A null number is not cached, so the next showShortCutButtons for
							// this id queues it again; the roster flag below is stored regardless.
							if (defaultNumber != null) {
								defaultNumberCache.put(numberToLoad.contactId, defaultNumber);
							}
						}
						
						//check if number is in roster
						boolean isInRosterTable = ConnectUtils.isInRosterTable(context, defaultNumber);
						Log.d(TAG, "at thread, key = " + numberToLoad.contactId + ", isInRosterTable = " + isInRosterTable);
						
						synchronized (isInRosterCache) {
							isInRosterCache.put(numberToLoad.contactId, isInRosterTable);
						}
						
						synchronized (callButtonCache) {
							// Each button group is updated while holding its map's lock, the same
							// lock showShortCutButtons takes when binding buttons.
							showShortCutButtonInUI(numberToLoad.contactId, defaultNumber, callButtonCache);
						}
						
						synchronized (smsButtonCache) {
							showShortCutButtonInUI(numberToLoad.contactId, defaultNumber, smsButtonCache);
						}
						
						synchronized (xmppButtonCache) {
							showShortCutButtonInUI(
									numberToLoad.contactId, defaultNumber, xmppButtonCache, isInRosterCache);
						}
					}
					
					// An interrupt during wait surfaces as InterruptedException; one arriving
					// during a lookup is seen here after the pass, and either way run ends
					// quietly.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {}
		}
	}
	
	/**
	 * The loader reads only contactId; which buttons to update comes from the button caches, so a
	 * rebound button follows its latest id.
	 */
	private class NumberToLoad {
		public String contactId;
		public Button callButton;
		public Button smsButton;
		public Button xmppButton;
		
		public NumberToLoad(String contactId, Button callButton, Button smsButton, Button xmppButton) {
			this.contactId = contactId;
			this.callButton = callButton;
			this.smsButton = smsButton;
			this.xmppButton = xmppButton;
		}
	}
	
}
