/*
 * Customises the SIP engine for this app. It hands the base engine a history listener that mirrors
 * added, bulk-deleted and cleared history events into ConnectUtils, and it owns the status-bar
 * notifications for calls, content sharing, chat and SMS. Every show method goes through
 * showNotification with its category's fixed id, so a later notify replaces that category's
 * notification and a cancel removes it. The refresh and cancel methods first ask the session
 * classes whether a matching session is still active. getInstance lazily creates the shared
 * engine.
 */
package com.gartevex.connect;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvitro.heyu.R;
import com.elvitro.heyu.ViewPagerFragmentActivity;
import com.gartevex.connect.services.NativeService;
import com.gartevex.connect.utils.ConnectUtils;

import java.util.Map;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.NgnNativeService;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.services.impl.NgnHistoryService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnMsrpSession;
import org.fenvavia.ngn.utils.NgnPredicate;

public class Engine extends NgnEngine
{
	private static final String TAG = Engine.class.getCanonicalName();
	
	//
	//	Notifications
	//
	private final static int NOTIF_AVCALL_ID = 19833892;
	/**
	 * There is one id per notification category. showNotification also switches on these ids to
	 * pick flags, ticker text and the launch extra; the content-share and chat ids get none of
	 * these and keep the defaults.
	 */
	private final static int NOTIF_SMS_ID = 19833893;
	private final static int NOTIF_CONTSHARE_ID = 19833895;
	private final static int NOTIF_CHAT_ID = 19833896;
	
	/**
	 * This listener is static so it can be passed to the super constructor, and each callback
	 * fetches the application context itself. Only addEvent, deleteEvents and clear forward to
	 * ConnectUtils.
	 */
	protected static NgnHistoryService.HistoryServiceListener historyServiceListener = new NgnHistoryService.HistoryServiceListener() {
		
		@Override
		public void updateEvent(NgnHistoryEvent event) {
			Log.d(TAG, "updateEvent");
			
			NgnApplication.getContext();
		}
		
		@Override
		public void deleteEvents(NgnPredicate<NgnHistoryEvent> predicate) {
			Log.d(TAG, "deleteEvents");
			
			Context ctx = NgnApplication.getContext();
			ConnectUtils.deleteFromHistoryEvents(ctx, predicate);
		}
		
		@Override
		public void deleteEvent(NgnHistoryEvent event) {
			
		}
		
		@Override
		public void deleteEvent(int index) {
			
		}
		
		@Override
		public void deleteEvent(long id) {
			Log.d(TAG, "deleteEvent");
			
			NgnApplication.getContext();
		}
		
		@Override
		public void clear() {
			Log.d(TAG, "clear");
			
			Context ctx = NgnApplication.getContext();
			ConnectUtils.clearHistoryEvent(ctx);
		}
		
		@Override
		public void addEvent(NgnHistoryEvent event) {
			Log.d(TAG, "addEvent");
			
			Context ctx = NgnApplication.getContext();
			ConnectUtils.addNewHistoryEvent(ctx, event);
		}
	};
	
	public Engine()
	{
		super(historyServiceListener);
	}
	
	@Override
	public boolean start() {
		return super.start();
	}

	@Override
	public boolean stop() {
		return super.stop();
	}
	
	/**
	 * Posts nothing unless the engine has started. Tapping the notification opens
	 * ViewPagerFragmentActivity: SINGLE_TOP reuses an instance already on top, and NEW_TASK allows
	 * the launch from a non-activity context.
	 */
	private void showNotification(int notifId, int iconId, String contentTitle, String contentText) {
		if(!mStarted){
			return;
		}
		
		final Notification notification = new Notification(iconId, "", System.currentTimeMillis());
		final Intent intent = new Intent(Connect.getContext(), ViewPagerFragmentActivity.class);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		switch(notifId){
			case NOTIF_SMS_ID:
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.tickerText = "New message";
				
				intent.putExtra("action", 3);
				break;
				
			case NOTIF_AVCALL_ID:
				notification.flags |= Notification.FLAG_ONGOING_EVENT;

				// The text gains the live session count: for example, "In Call" with two sessions
				// becomes "In Call (2)".
				contentText = String.format("%s (%d)", contentText, NgnAVSession.getSize());
				
				intent.putExtra("action", 2);
				break;
		}

		// The notification id doubles as the request code, so each category keeps its own
		// PendingIntent, and FLAG_UPDATE_CURRENT swaps in the latest extras.
		final PendingIntent contentIntent = PendingIntent.getActivity(Connect.getContext(), notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(Connect.getContext(), contentTitle, contentText, contentIntent);
		mNotifManager.notify(notifId, notification);
	}
	
	public void showAVCallNotif(int iconId, String contentText){
		showNotification(NOTIF_AVCALL_ID, iconId, NgnApplication.getContext().getString(R.string.app_name), contentText);
	}
	
	public void cancelAVCallNotif(){
		// The call notification is kept while any audio/video session is still active.
		if (!NgnAVSession.hasActiveSession()) {
			mNotifManager.cancel(NOTIF_AVCALL_ID);
		}
	}
	
	public void cancelAllNotif(){
		if (!NgnAVSession.hasActiveSession()) {
			mNotifManager.cancel(NOTIF_AVCALL_ID);
		}
		
		// Chat and SMS notifications are removed unconditionally, unlike the call notification.
		mNotifManager.cancel(NOTIF_CHAT_ID);
		mNotifManager.cancel(NOTIF_SMS_ID);
	}
	
	public void cancelSMSNotif() {
		mNotifManager.cancel(NOTIF_SMS_ID);
	}
	
	/**
	 * Re-posts the call notification with the fixed text "In Call" plus the session count, or
	 * removes it when no session is left.
	 */
	public void refreshAVCallNotif(int iconId){
		if(!NgnAVSession.hasActiveSession()){
			mNotifManager.cancel(NOTIF_AVCALL_ID);
		}
		else{
			showNotification(NOTIF_AVCALL_ID, iconId, NgnApplication.getContext().getString(R.string.app_name), "In Call");
		}
	}
	
	//
	//	Content Share notifications
	//
	public void showContentShareNotif(int iconId, String contentText){
		showNotification(NOTIF_CONTSHARE_ID, iconId, NgnApplication.getContext().getString(R.string.app_name), contentText);
	}
	
	public void cancelContentShareNotif(){
		// Only sessions whose media type is file transfer count as active here. The predicate
		// supplies no arguments, so getArguments returns null.
		if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
			@Override
			public boolean apply(NgnMsrpSession session) {
				return (session != null && NgnMediaType.isFileTransfer(session.getMediaType()));
			}

			@Override
			public Map<String, String> getArguments() {
				return null;
			}
		})) {
			mNotifManager.cancel(NOTIF_CONTSHARE_ID);
		}
	}
	
	public void refreshContentShareNotif(int iconId){
		if(!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
			@Override
			public boolean apply(NgnMsrpSession session) {
				return (session != null && NgnMediaType.isFileTransfer(session.getMediaType()));
			}

			@Override
			public Map<String, String> getArguments() {
				return null;
			}})){
			mNotifManager.cancel(NOTIF_CONTSHARE_ID);
		}
		else{
			showNotification(NOTIF_CONTSHARE_ID, iconId, NgnApplication.getContext().getString(R.string.app_name), "Content sharing");
		}
	}
	
	//
	//	Chat notifications
	//
	public void showContentChatNotif(int iconId, String contentText){
		showNotification(NOTIF_CHAT_ID, iconId, NgnApplication.getContext().getString(R.string.app_name), contentText);
	}

	public void cancelChatNotif(){
		// This is the same check as for content sharing, but it counts chat media sessions
		// instead.
		if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
			@Override
			public boolean apply(NgnMsrpSession session) {
				return (session != null && NgnMediaType.isChat(session.getMediaType()));
			}

			@Override
			public Map<String, String> getArguments() {
				return null;
			}
		})) {
			mNotifManager.cancel(NOTIF_CHAT_ID);
		}
	}
	
	public void refreshChatNotif(int iconId){
		if(!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
			@Override
			public boolean apply(NgnMsrpSession session) {
				return (session != null && NgnMediaType.isChat(session.getMediaType()));
			}

			@Override
			public Map<String, String> getArguments() {
				return null;
			}})){
			mNotifManager.cancel(NOTIF_CHAT_ID);
		}
		else{
			showNotification(NOTIF_CHAT_ID, iconId, NgnApplication.getContext().getString(R.string.app_name), "Chat");
		}
	}
	
	//
	// SMS notifications
	//
	
	public void showSMSNotif(int iconId, String contentText){
		showNotification(NOTIF_SMS_ID, iconId, NgnApplication.getContext().getString(R.string.app_name), contentText);
	}
	
	/**
	 * Lets the caller set the title; the other overload always uses the app name.
	 */
	public void showSMSNotif(int iconId, String title, String contentText) {
		showNotification(NOTIF_SMS_ID, iconId, title, contentText);
	}
	
	public static NgnEngine getInstance() {
		// Creates the shared Engine on the first call and returns the stored instance on every
		// later call.
		if(sInstance == null) {
			sInstance = new Engine();
		}
		
		return sInstance;
	}

	@Override
	public Class<? extends NgnNativeService> getNativeServiceClass() {
		return NativeService.class;
	}

}
