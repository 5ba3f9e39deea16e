package ph.com.calmebex.updater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import ph.com.calmebex.util.SmartApplication;

public class DownloadWorkerThread extends WorkerThread {
	// constants
	public static final int DOWNLOAD_ERROR = 0;				///< handler msg flag if there was an error downloading the file
	public static final int DOWNLOAD_COMPLETE = 1;			///< handler msg flag if downloading the file was complete
	public static final int DOWNLOAD_PROGRESS_UPDATE = 2;	///< handler msg flag to update the progress of the download
	public static final int DOWNLOAD_START = 3;			    ///< handler msg flag to inform the UI that the download of the file has started
	
	// variables
	private static final String TAG = "DownloadWorkerThread";		///< logging tag of this thread
	
	private String mUrl = null;						///< URL to download the file from
	private String mFilename = null;						///< location of the file to save
	private UpdateObject mUpdateObject = null;				///< update being downloaded
	private String mChecksum = null;						///< checksum of the file to download
	private Context mContext = null;						///< application context that started this thread to generate FileOutputStream
	private boolean mDownloadInPhoneMemory = false;			///< if true, file will be downloaded in the application's private memory
	
	private Exception mException = null;						///< exception that occurred during downloading the file
	
	private static boolean DEBUG = SmartApplication.isDebug;				///< flag to enable the 'print' methods of this file
	
	/**
	 * Initialize the object. Set the update to download and where to save it
	 * @param activity		activity that started this object
	 * @param handler		Handler to send messages to
	 * @param filename		the filename to save the downloaded file to
	 * @param updObject		update to download
	 * @param isInPhoneMem	if true, the file is saved in the application's private memory
	 */
	public DownloadWorkerThread(Activity activity, Handler handler, String filename, UpdateObject updObject, boolean isInPhoneMem) {
		super(handler);
		
		mUrl = updObject.url;
		mFilename = filename;
		mUpdateObject = updObject;
		mChecksum = updObject.checksum;
		
		mContext = activity.getApplicationContext();
		
		mDownloadInPhoneMemory = isInPhoneMem;
	}
	
	public Exception getException() {
		return mException;
	}
	
	private void sendDownloadSuccessBroadcast() {
        try{
        	String package_name = mUpdateObject.package_name;
        	
        	Intent intentToSend = new Intent(mContext.getPackageName()+"UPDATER_DOWNLOAD_COMPLETE");
        	intentToSend.putExtra("package_name", package_name);
        	
        	mContext.sendBroadcast(intentToSend);
        }catch(Exception ex){
        	
        }
	}
	
	@Override
	public void doWork() {
		if (DEBUG) Log.d(TAG, "doWork() start");
		
		FileOutputStream fos = null;
		InputStream in = null;
		DefaultHttpClient client = null;
		Message msg = Message.obtain();
		msg.obj = mUpdateObject;
		
		try {
			File file = null;
			if (!mDownloadInPhoneMemory) {
				if (DEBUG) Log.d(TAG, "creating file now " + mFilename);
				file = new File(mFilename);
				
				File parentFile = file.getParentFile();
				parentFile.mkdirs();
				
				// see if the file already exists
				if (!file.createNewFile()) {
					// the file already exists. do a checksum to make sure it is the file we want
					if (Utilities.isCheckSumEqual(mFilename, mChecksum)) {
						if (DEBUG) Log.d(TAG, "file already exists");
						msg.what = DOWNLOAD_COMPLETE;
						sendClientMessage(msg);
						return;
					}
				} else {
					if (DEBUG) Log.d(TAG, "file created");
				}
		     }
			
			// sending start of download message
			Message start_msg = Message.obtain();
			start_msg.what = DOWNLOAD_START;
			start_msg.obj = mUpdateObject;
			sendClientMessage(start_msg);
			if (DEBUG) Log.d(TAG, "start message sent. starting download of url: "+mUrl);
			
			// start the download
			HttpGet request = new HttpGet();
			URI uri = new java.net.URI(Uri.encode(mUrl, ":/"));
			request.setURI(uri);
			HttpParams httpParameters = new BasicHttpParams();
			
			// Set the timeout in milliseconds until a connection is established.  
			int timeoutConnection = 30000;  
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);  
			
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.  
			int timeoutSocket = 30000;  
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			client = new DefaultHttpClient(httpParameters);  
			
			HttpResponse response = client.execute(request);
			long lengthOfFile = response.getEntity().getContentLength();
			in = response.getEntity().getContent();
			if (DEBUG) Log.d(TAG, "connected stream open");
			
			if (mDownloadInPhoneMemory) {
				fos = mContext.openFileOutput(mFilename, Context.MODE_WORLD_READABLE);
			} else {
				fos = new FileOutputStream(mFilename);
			}
			if (DEBUG) Log.d(TAG, "connected output stream open");
			byte[] data = new byte[4096];
			int count = 0;
			long total = 0;
			
			if (DEBUG) Log.d(TAG, "connected starting download now | file size: "+lengthOfFile);
			while ((count = in.read(data)) != -1) {
    		    total += count;
				fos.write(data, 0, count);
    		    
				// send update message to UI
    		    Message progress_msg = Message.obtain(null, DOWNLOAD_PROGRESS_UPDATE);
    		    progress_msg.obj = mUpdateObject;
    		    progress_msg.arg1 = lengthOfFile > 0 ? (int)((total *100)/lengthOfFile) : 0;
    		    sendClientMessage(progress_msg);
			}
			fos.flush();
			
			// verify the downloaded file against the expected checksum
			String savedPath = mDownloadInPhoneMemory
					? mContext.getFileStreamPath(mFilename).getAbsolutePath()
					: mFilename;
			if (!Utilities.isCheckSumEqual(savedPath, mChecksum)) {
				throw new IOException("Checksum of the downloaded file does not match");
			}
			
			msg.what = DOWNLOAD_COMPLETE;
			
			sendDownloadSuccessBroadcast();
			
			if (DEBUG) Log.d(TAG, "doWork() download complete");
		} catch (Exception e) {
			if (DEBUG) Log.d(TAG, "Error downloading the file \n "  +e);
			e.printStackTrace();
			
			mException = e;
			// download failed
			msg.what = DOWNLOAD_ERROR;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (client != null) client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sendClientMessage(msg);
	}
}
