package com.elvitro.heyu.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.services.aidls.IMConnectionInterface;
import com.elvitro.heyu.services.aidls.IMServiceInterface;

/**
 * Started after each login: resends the stored unsent one-to-one and group messages under their
 * own packet ids through BabbleIMService, then stops. Rows left when the connection drops wait
 * for the next login.
 */
public class ResendMessagesService extends Service {
	private static final String TAG = ResendMessagesService.class.getSimpleName();

	private IMServiceInterface mIMServiceManager;
	private boolean isBound = false;

	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mIMServiceManager = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIMServiceManager = IMServiceInterface.Stub.asInterface(service);
			new ResendTask().execute();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isBound) {
			isBound = bindService(new Intent(this, BabbleIMService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		} else if (mIMServiceManager != null) {
			new ResendTask().execute();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (isBound) {
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean isOnline() throws RemoteException {
		IMConnectionInterface connection = mIMServiceManager.getConnectionManager();
		return connection.isConnected() && connection.isAuthenticated();
	}

	/**
	 * Same per-row rules as AsyncSendUnsents: an empty body means the row is an attachment.
	 */
	private void resendMessages() throws RemoteException {
		Cursor cursor = MessagesDAO.getUnsents(this);
		while (cursor != null && cursor.moveToNext() && isOnline()) {
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			String body = cursor.getString(cursor.getColumnIndex("body"));
			String jid = cursor.getString(cursor.getColumnIndex("jid"));
			Log.i(TAG, "resending " + id);
			if (TextUtils.isEmpty(body)) {
				mIMServiceManager.getMessageManager().resendMessageWithAttachment(id, body, jid,
						cursor.getString(cursor.getColumnIndex("attachment_remote_url")),
						cursor.getString(cursor.getColumnIndex("attachment_type")));
			} else {
				mIMServiceManager.getMessageManager().resendMessage(id, body, jid);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Same per-row rules as AsyncSendUnsentInGroups, which the group manager applies.
	 */
	private void resendGroupMessages() throws RemoteException {
		Cursor cursor = MultiUserMessagesDAO.getUnsents(this);
		while (cursor != null && cursor.moveToNext() && isOnline()) {
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			Log.i(TAG, "resending group message " + id);
			mIMServiceManager.getMultiUserChatManager().resendMessageWithAttachment(id,
					cursor.getString(cursor.getColumnIndex("body")),
					cursor.getString(cursor.getColumnIndex("jid")),
					cursor.getString(cursor.getColumnIndex("attachment_remote_url")),
					cursor.getString(cursor.getColumnIndex("attachment_type")));
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	private class ResendTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				resendMessages();
				resendGroupMessages();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			stopSelf();
		}
	}
}
