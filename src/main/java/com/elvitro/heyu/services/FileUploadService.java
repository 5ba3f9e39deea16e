package com.elvitro.heyu.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.dao.ChatroomMessagesDAO;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jivesoftware.smack.packet.Message;

/**
 * Uploads an attachment to the upload server, one request at a time: a POST of the file's bytes
 * with the MIME type as Content-Type and the user's XMPP username and password as basic auth.
 * The response body is the URL where the file is stored. That URL goes into the message row, and
 * the SEND_ATTACHMENT broadcast then asks BabbleIMService to send the message.
 */
public class FileUploadService extends IntentService {

	private static final String TAG =
			FileUploadService.class.getSimpleName();

	public static final String MIME_TYPE =
			FileUploadService.class.getName() + ".MIME_TYPE";
	public static final String USERNAME =
			FileUploadService.class.getName() + ".USERNAME";
	public static final String PASSWORD =
			FileUploadService.class.getName() + ".PASSWORD";
	public static final String LOCAL_URL =
			FileUploadService.class.getName() + ".LOCAL_URL";
	/**
	 * Message.Type of the message to send: "chat", "secret", "vgc" or "groupchat".
	 */
	public static final String CHAT_TYPE =
			FileUploadService.class.getName() + ".CHAT_TYPE";
	public static final String OWNER_ID =
			FileUploadService.class.getName() + ".OWNER_ID";
	public static final String PACKETID =
			FileUploadService.class.getName() + ".PACKETID";
	public static final String PROGRESS_UPDATE =
			"com.elvitro.heyu.services.FileUploadService.PROGRESS_UPDATE";
	public static final String KEY =
			"com.elvitro.heyu.services.FileUploadService.PROGRESS_UPDATE_KEY";
	public static final String VALUE =
			"com.elvitro.heyu.services.FileUploadService.PROGRESS_UPDATE_VALUE";

	private Handler handler;

	public FileUploadService() {
		super("FileUploadService");
	}

	@Override
	public void onCreate() {
		// Created in onCreate so toasts are posted to the main looper.
		handler = new Handler();
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String mimeType = intent.getStringExtra(MIME_TYPE);
		String username = intent.getStringExtra(USERNAME);
		String password = intent.getStringExtra(PASSWORD);
		String localUrl = intent.getStringExtra(LOCAL_URL);
		String chatType = intent.getStringExtra(CHAT_TYPE);
		String packetId = intent.getStringExtra(PACKETID);
		Log.d(TAG, "Uploading " + localUrl + " for " + intent.getStringExtra(OWNER_ID));

		String remoteUrl = upload(localUrl, mimeType, username, password, packetId);

		// Removed in every outcome; 100 puts the bubble back from progress to its button.
		FileAttachmentManager.UPLOADMAP.remove(packetId);
		sendUpdateBroadcast(packetId, 100);

		if (remoteUrl == null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Upload Failed!", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}

		if (Message.Type.vgc.toString().equals(chatType)) {
			MultiUserMessagesDAO.updateMessageAttachmentUpload(getApplicationContext(), packetId, remoteUrl);
		} else if (Message.Type.groupchat.toString().equals(chatType)) {
			ChatroomMessagesDAO.updateMessageAttachmentUpload(getApplicationContext(), packetId, remoteUrl);
		} else {
			MessagesDAO.updateMessageAttachmentUpload(getApplicationContext(), packetId, remoteUrl);
		}

		Intent sendIntent = new Intent(BabbleIMService.SEND_ATTACHMENT);
		sendIntent.putExtra(BabbleIMService.ATTACHMENT_CHAT_TYPE, chatType);
		sendIntent.putExtra(BabbleIMService.ATTACHMENT_PACKET_ID, packetId);
		sendBroadcast(sendIntent);
	}

	/**
	 * Returns the stored file's URL, or null when the file cannot be read or the server refuses
	 * it.
	 */
	private String upload(String localUrl, String mimeType, String username, String password, String packetId) {
		String uploadServer = ((BabbleIMApplication) getApplicationContext()).getUploadServer();
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			File file = new File(localUrl);
			long fileSize = file.length();
			connection = (HttpURLConnection) new URL(uploadServer).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode((int) fileSize);
			connection.setRequestProperty("Content-Type", mimeType);
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));

			in = new FileInputStream(file);
			OutputStream out = connection.getOutputStream();
			byte[] data = new byte[1024];
			long sent = 0;
			int len;
			while ((len = in.read(data)) > -1) {
				out.write(data, 0, len);
				sent += len;
				// Broadcasts only when the whole percent changes.
				int progress = (int) (sent * 100 / fileSize);
				Integer current = FileAttachmentManager.UPLOADMAP.get(packetId);
				if (current == null || current != progress) {
					FileAttachmentManager.UPLOADMAP.put(packetId, progress);
					sendUpdateBroadcast(packetId, progress);
				}
			}
			in.close();
			out.close();

			int status = connection.getResponseCode();
			if (status / 100 != 2) {
				Log.w(TAG, "Upload refused: " + status);
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder response = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
			reader.close();
			String remoteUrl = response.toString().trim();
			Log.d(TAG, "Upload Finished: " + remoteUrl);
			return remoteUrl.length() > 0 ? remoteUrl : null;
		} catch (IOException e) {
			Log.w(TAG, "Upload failed: " + e.getMessage());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.w(TAG, "Close failed: " + e.getMessage());
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Progress broadcasts are keyed by packet id, matching UPLOADMAP.
	 */
	private void sendUpdateBroadcast(String packetId, int value) {
		Intent intent = new Intent(PROGRESS_UPDATE);
		intent.putExtra(KEY, packetId);
		intent.putExtra(VALUE, value);
		sendBroadcast(intent);
	}
}
