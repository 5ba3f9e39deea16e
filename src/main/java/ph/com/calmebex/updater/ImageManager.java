/*
 * Shows remote images in ImageViews, keeping decoded bitmaps in an in-memory map and as files in a
 * cache directory. displayImage uses a map hit at once; otherwise it shows the default icon, and
 * queueImage pushes a request onto a shared stack and wakes a single background thread. That
 * thread pops the newest request and gets the bitmap through getBitmap, which reads the cache file
 * or downloads and saves it through writeFile. It stores the bitmap in the map and posts it to the
 * UI thread only if the view's tag still equals the URL. The stack and the map are each guarded by
 * synchronizing on the collection itself.
 */
package ph.com.calmebex.updater;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Stack;

public class ImageManager {
	/**
	 * Decoded bitmaps keyed by URL. Only the loader thread writes them and displayImage reads
	 * them, both under a lock on this map. A stored value may be the default icon after a failed
	 * download.
	 */
	private HashMap<String, Bitmap> imageMap = new HashMap<String, Bitmap>();

	private File cacheDir;
	/**
	 * One worker thread per ImageManager, started lazily by the first queueImage call.
	 */
	private Thread imageLoaderThread = new Thread(new ImageQueueManager());
	private ImageQueue imageQueue = new ImageQueue();
	private String TAG = "ImageManager";
	
	public ImageManager(Context context) {
		//Make background thread low priority, to avoid affecting UI performance
		imageLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
		
		//Find the dir to save cached images
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File sdDir = Environment.getExternalStorageDirectory();
			// Cached files go in a "Smart/data/" folder on external storage when it is mounted,
			// and in the app's private cache directory otherwise.
			cacheDir=new File(sdDir,"Smart/data/");
			Log.d(TAG, "got cache directory");
		} else
		{
			cacheDir=context.getCacheDir();
		}
		if(!cacheDir.exists())
			cacheDir.mkdirs();
	}

	private void queueImage(String url, ImageView imageView) {
		//This ImageView might have been used for other images, so we clear the queue of images previously waiting for the view
		imageQueue.Clean(imageView);

		ImageRef imageToLoad = new ImageRef(url, imageView);

		// Pushing and notifying under the same lock the loader waits on means the wakeup cannot
		// fall between its size check and its wait().
		synchronized (imageQueue.imageRefs) {
			imageQueue.imageRefs.push(imageToLoad);
			imageQueue.imageRefs.notifyAll();
		}

		// Start thread if it's not started yet
		if (imageLoaderThread.getState() == Thread.State.NEW){
			imageLoaderThread.start();
		}
	}

	/**
	 * Runs on the loader thread. The cache file name is the decimal hashCode of the URL, so a
	 * given URL always maps to the same file. Any exception during download or saving yields the
	 * default icon.
	 */
	private Bitmap getBitmap(Activity activity, String url) {
		//Identify images by hashcode
		String filename =String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);

		//Is the bitmap in our cache?
		Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());

		// decodeFile gives null when the file is missing or cannot be decoded, which sends control
		// to the download branch.
		if (bitmap != null) {
			Log.d(TAG, "Thumbnail is in cache, is ".concat(f.getPath()));
		}
		else {
			//Nope, have to download it
			HttpURLConnection urlConnection = null;
			InputStream in = null;
			try {
				Log.d(TAG, "image not in cache, downloading from:".concat(url));
				URL downloadURL = new URL(url);
				urlConnection = (HttpURLConnection) downloadURL.openConnection();
				in = new BufferedInputStream(urlConnection.getInputStream());
				bitmap = BitmapFactory.decodeStream(in);
				//save bitmap to cache for later
				writeFile(bitmap, f);
				Log.d(TAG, "Download complete");

			} catch (Exception ex) {
				Log.e(TAG, "download error: IOException");
				ex.printStackTrace();
				// Any exception while opening, reading or saving lands here, so the caller gets
				// the default icon instead of an exception.
				bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_icon); 	
			} finally {
				try {
					// Errors while closing the stream are ignored so that the connection is still
					// disconnected.
					if (in != null) in.close();
				}
				catch (Exception ex) {}
				if (urlConnection != null) urlConnection.disconnect();
			}
		}
		return bitmap;
	}

	/**
	 * Saves as PNG, which is lossless, so the quality value 80 does not change the output. Errors
	 * are logged and swallowed, so a failed write never stops the image from being shown.
	 */
	private void writeFile(Bitmap bmp, File f) {
		FileOutputStream out = null;
		Log.d(TAG, "image writing");
		try {
			out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
		} catch (Exception e) {
			Log.e(TAG, "Write fail");
			e.printStackTrace();
		} finally {
			try{ 
				if (out != null ) out.close(); 
			}
			catch(Exception ex) {} 
		}
	}

	public void displayImage(String url, Activity activity, ImageView imageView){
		Bitmap cached = null;
		boolean inMap;
		synchronized (imageMap) {
			inMap = imageMap.containsKey(url);
			if (inMap) cached = imageMap.get(url);
		}
		// On a hit the view is set at once; on a miss it shows the default icon until the loader's
		// BitmapDisplayer replaces it.
		if (inMap) {
			imageView.setImageBitmap(cached);
		} 

		else {
			queueImage(url, imageView);
			imageView.setImageResource(R.drawable.default_icon);
		}
	}

	/**
	 * Pending requests, held in a Stack so the most recently queued URL is loaded first.
	 */
	private class ImageQueue {
		private Stack<ImageRef> imageRefs = new Stack<ImageRef>();

		//Removes all instances of this ImageView
		public void Clean(ImageView view) {
			synchronized (imageRefs) {
				// i only advances when nothing is removed, because removal shifts later entries
				// down. Example: [A(v), B(v), C(w)] cleaned for v: at i=0 A goes, giving [B, C]; i
				// stays 0 and B goes; C is kept.
				for (int i = 0 ;i < imageRefs.size();) {
					if (imageRefs.get(i).imageView == view) {
						imageRefs.remove(i);
					}
					else ++i;
				}
			}
		}
	}

	private class ImageRef {
		public String url;
		public ImageView imageView;

		public ImageRef(String u, ImageView i) {
			url = u;
			imageView = i;
		}
	}

	private class ImageQueueManager implements Runnable {
		@Override
		public void run() {
			try {
				while (true) {
					//Thread waits until there are images in the queue to be retrieved
					synchronized (imageQueue.imageRefs) {
						// The loop rechecks the size after each wake, so a spurious wakeup just
						// waits again.
						while (imageQueue.imageRefs.size() == 0) {
							imageQueue.imageRefs.wait();
						}
					}

					//When we have images to be loaded
					ImageRef imageToLoad = null;

					// The lock is released between waiting and popping, so the size is checked
					// again before the pop.
					synchronized (imageQueue.imageRefs) {
						if (imageQueue.imageRefs.size() != 0)
							imageToLoad = imageQueue.imageRefs.pop();
					}

					if (imageToLoad != null) {

						// The view's context must be an Activity: getBitmap uses it for resources,
						// and it is used again below to reach the UI thread.
						Bitmap bmp = getBitmap((Activity) imageToLoad.imageView.getContext(), imageToLoad.url);
						synchronized (imageMap) {
							imageMap.put(imageToLoad.url, bmp);
						}

						// Recycled list rows may have been rebound to another URL while this one
						// loaded; a tag mismatch skips the display, but the bitmap is still cached
						// in the map.
						Object tag = imageToLoad.imageView.getTag();

						//Make sure we have the right view
						if (tag != null && ((String) tag).equals(imageToLoad.url)) {

							BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.imageView);

							Activity a = (Activity) imageToLoad.imageView.getContext();
							a.runOnUiThread(bmpDisplayer);
						}

					}

					// Thread.interrupted clears the flag; an interrupt during wait() instead
					// throws InterruptedException, which ends run through the catch.
					if (Thread.interrupted())
						break;

				}
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Applies a loaded bitmap on the UI thread, falling back to the default icon when the bitmap
	 * is null.
	 */
	private class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		ImageView imageView;
		public BitmapDisplayer(Bitmap b, ImageView i){
			bitmap = b;
			imageView = i;
		}
		public void run()
		{
			if(bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(R.drawable.default_icon);
		}
	}

}
