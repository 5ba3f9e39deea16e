/*
 * Downloads an attachment over HTTP into the external storage download directory, when asked by
 * the attachment click listener. onHandleIntent creates the directory if needed, then runs a
 * DownloadTask and blocks on get(). The task streams the response body into a file named by
 * timestamp. It turns chunk sizes into percentages, which it stores in DOWNLOADMAP and sends as
 * PROGRESS_UPDATE broadcasts. When the task finishes it removes the map entry, then either shows a
 * failure or already-downloaded toast, or stores the saved path through the DAO that matches the
 * owner id. For audio files it also starts AudioPlayerService with the saved path.
 */
package com.elvitro.heyu.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.elvitro.heyu.dao.ChatroomMessagesDAO;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.services.constants.IMConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownloadService extends IntentService {
	
	private static final String TAG = 
			FileDownloadService.class.getSimpleName();
	
	public static final String DOWNLOAD_URL = 
			FileDownloadService.class.getName() + ".DOWNLOAD_URL";
	public static final String LOCAL_URL = 
			FileDownloadService.class.getName() + ".LOCAL_URL";
	public static final String MIME_TYPE = 
			FileDownloadService.class.getName() + ".MIME_TYPE";
	public static final String FILE_EXTENSION = 
			FileDownloadService.class.getName() + ".FILE_EXTENSION";
	public static final String OWNER_ID = 
			FileDownloadService.class.getName() + ".OWNER_ID";
	/**
	 * Computed once when the class loads. The trailing slash lets DESTINATION_URL + filename form
	 * a full path.
	 */
	public static final String DESTINATION_URL = 
			Environment.getExternalStorageDirectory() + "/download/";
	/**
	 * Progress broadcast action; KEY carries the download URL and VALUE the percentage.
	 */
	public static final String PROGRESS_UPDATE =
			"com.elvitro.heyu.services.FileDownloadService.PROGRESS_UPDATE";
	public static final String KEY =
			"com.elvitro.heyu.services.FileDownloadService.PROGRESS_UPDATE_KEY";
	public static final String VALUE =
			"com.elvitro.heyu.services.FileDownloadService.PROGRESS_UPDATE_VALUE";

	/**
	 * Created in onCreate on the main thread and used to post toasts there.
	 */
	private Handler handler;

	public FileDownloadService() {
		super("FileDownloadService");
		Log.d(TAG, "Service Created: " + FileDownloadService.class.getName());
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d(TAG, "Running low on memory, might have some issues on download");
	}

	@Override
	public void onCreate() {

		handler = new Handler();
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "Received Intent");
		String downloadUrl = intent.getStringExtra(DOWNLOAD_URL);
		String fileExtension = intent.getStringExtra(FILE_EXTENSION);
		String mimeType = intent.getStringExtra(MIME_TYPE);
		String ownerId = intent.getStringExtra(OWNER_ID);
		String localUrl = intent.getStringExtra(LOCAL_URL);
		
		// Without a URL or an extension, the intent is dropped and nothing is downloaded.
		if(downloadUrl != null && fileExtension != null){
			//Create Content Storage Location if not exists
			File destFile = new File(DESTINATION_URL);
			if(!destFile.exists()){
				Log.d(TAG, "Destination not Found");
				// mkdir creates only the last folder, so the external storage root must already
				// exist.
				boolean result = destFile.mkdir();
				Log.d(TAG, "Destination Created: " + result);
			}

			//Download, waiting for the copy so the service stays running meanwhile
			try {
				new DownloadTask().execute(
						new String[]{
								downloadUrl,
								fileExtension,
								DESTINATION_URL,
								mimeType,
								ownerId,
								localUrl
						}).get();
			} catch (InterruptedException e) {
				Log.w(TAG, e.getMessage());
			} catch (ExecutionException e) {
				Log.w(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Downloads a file to a specified directory.
	 * Params, in order:
	 * 1. http url for download
	 * 2. file extension of the saved file
	 * 3. destination directory
	 * 4. mime type
	 * 5. owner id
	 * 6. local url
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String>{
		/**
		 * Set in doInBackground and read later by onProgressUpdate, onPostExecute and
		 * sendUpdateBroadcast.
		 */
		private String downloadUrl, mimeType, ownerId, localUrl;
		private File thumbFile;
		/**
		 * fileSize stays 0 unless Content-Length is present, and downSize is the running byte
		 * total.
		 */
		private long fileSize, downSize;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			downSize = 0;
		}
		@Override
		protected String doInBackground(String... params) {
			downloadUrl = params[0];
			String fileExtension = params[1];
			String destinationUrl = params[2];
			mimeType = params[3];
			ownerId = params[4];
			localUrl = params[5];
			String returnPath = null;
			Log.d(TAG, "Downloading "+downloadUrl);

			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet get = new HttpGet(downloadUrl);
				HttpResponse response = client.execute(get);

				int statusCode = response.getStatusLine().getStatusCode();
				// Any status outside 2xx returns null, which takes the failure path in
				// onPostExecute.
				if(statusCode < 200 || statusCode >= 300){
					Log.w(TAG, "Download Failed: " + response.getStatusLine());
					return null;
				}

				Header[] h = response.getHeaders("Content-Length");

				if(h.length > 0){
					// Only the first Content-Length header is used.
					fileSize = Long.parseLong(h[0].getValue());
				}

				// A timestamp of 12345 and extension "mp3" give "12345.mp3". The "" result is
				// returned only if a file with that name already exists.
				String filename = 
						String.valueOf(System.currentTimeMillis()) +
						"." + fileExtension;
				thumbFile = new File(destinationUrl, filename);

				if(!thumbFile.exists()){
					boolean thumbResult = thumbFile.createNewFile();
					Log.d(TAG, "Created: " + thumbResult);

					InputStream in = response.getEntity().getContent();
					FileOutputStream out = new FileOutputStream(thumbFile);

					try {
						byte[] data = new byte[1024];
						int len = 0;
						// Reads 1024-byte chunks until read returns -1, and publishes each chunk's
						// length.
						while((len = in.read(data, 0, 1024))>-1){
							out.write(data, 0, len);
							publishProgress(len);
						}
					} finally {
						out.close();
						in.close();
					}
					Log.d(TAG, "Download Finished: " + filename);

					// This matches the destinationUrl parameter, because onHandleIntent passes
					// DESTINATION_URL as that parameter.
					returnPath = DESTINATION_URL + filename;
				}else{
					returnPath = "";
				}
			} catch (ClientProtocolException e) {
				Log.w(TAG, e.getMessage());
			} catch (IOException e) {
				Log.w(TAG, e.getMessage());
			} finally {
				// Runs for every outcome, including the early return on a bad status.
				client.getConnectionManager().shutdown();
			}
			// Returns null on network, HTTP or IO failure, "" when the file already exists, and
			// otherwise the full saved path.
			return returnPath;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			this.downSize += values[0];

			// For example, 51200 of 204800 bytes gives 25. Without Content-Length, fileSize is 0
			// and no percentage is reported.
			if(this.fileSize <= 0){
				return;
			}
			int progress = 
					(int) ((this.downSize * 100.0f) / 
							this.fileSize);
			// Broadcasts only when the percentage changes. A 1048576-byte file read in 1024-byte
			// chunks takes 1024 chunks but sends at most about 100 updates.
			Integer currSize = FileAttachmentManager.DOWNLOADMAP.get(downloadUrl);

			if(currSize == null || progress!= currSize){
				FileAttachmentManager.DOWNLOADMAP.put(downloadUrl, progress);
				sendUpdateBroadcast(progress);
			}
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);

			// Removing the entry lets the click listener offer the download again, for example
			// after a failure.
			FileAttachmentManager.DOWNLOADMAP.remove(downloadUrl);

			if(result == null){
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								getApplicationContext(), 
								"Download Failed!", 
								Toast.LENGTH_SHORT)
								.show();
					}
				});
				// Sending 100 ends the progress display even though nothing was saved.
				sendUpdateBroadcast(100);
			}else if("".equals(result)){
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								getApplicationContext(), 
								"File Already Downloaded!", 
								Toast.LENGTH_SHORT)
								.show();
					}
				});
				sendUpdateBroadcast(100);
			}else{
				// The DAO write runs on its own thread, not on the main thread where onPostExecute
				// runs. The owner id suffix chooses the group, chatroom or one-to-one DAO, so
				// ownerId must be non-null.
				new Thread(new Runnable() {

					@Override
					public void run() {
						if(ownerId.contains(IMConstants.
								IM_GROUP_SUFFIX)){
							MultiUserMessagesDAO. updateMessageAttachment(getApplicationContext(), 
									ownerId, downloadUrl, result);
						}else if(ownerId.contains(IMConstants.
								IM_CHATROOM_SUFFIX)){
							ChatroomMessagesDAO. updateMessageAttachment(getApplicationContext(), 
									ownerId, downloadUrl, result);
						}else{
							MessagesDAO. updateMessageAttachment(getApplicationContext(), 
									ownerId, downloadUrl, result);
						}

					}
				}).start();
			}

			// mimeType must not be null. Playback uses the saved path in result.
			if("audio".equals(mimeType.split("/")[0])
					&& result != null && result.length() > 0){
				Log.d(TAG, ">>>Starting AudioPlayerService: " + result);
				Intent intent = new Intent(FileDownloadService.this.
						getBaseContext(), AudioPlayerService.class);
				intent.putExtra(AudioPlayerService.AUDIO_SOURCE, 
						result);
				intent.putExtra(AudioPlayerService.OWNER_ID, 
						ownerId);
				FileDownloadService.this.getBaseContext().startService(intent);

			}else{
				Log.d(TAG, ">>>FUUUUUUUU");
			}
		}

		/**
		 * Broadcasts the percentage keyed by this task's download URL.
		 */
		private void sendUpdateBroadcast(int value){
			Intent intent = new Intent(PROGRESS_UPDATE);
			intent.putExtra(KEY, downloadUrl);
			intent.putExtra(VALUE, value);
			sendBroadcast(intent);
		}
	}
}
