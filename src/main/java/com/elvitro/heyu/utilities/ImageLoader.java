package com.elvitro.heyu.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads attachment previews into ImageViews on a background thread: the stored thumbnail of a
 * packet id, a local image or video file, or an image URL (the static map of a location). The view
 * is shown at once with its current image, which stays until the preview is loaded or when none
 * can be loaded.
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();

	private static final int SOURCE_THUMBNAIL = 0;
	private static final int SOURCE_LOCAL = 1;
	private static final int SOURCE_URL = 2;

	/**
	 * The cache key each ImageView should currently show; a finished load paints only while it
	 * still matches.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	MemoryCache memoryCache = new MemoryCache();
	ExecutorService executorService;
	Handler handler = new Handler();

	/**
	 * The handler, and so every paint, is bound to the thread that calls this.
	 */
	public ImageLoader(Context context) {
		executorService = Executors.newSingleThreadExecutor();
	}

	/**
	 * Thumbnail stored for the packet id.
	 */
	public void DisplayImage(String packetId, ImageView imageView, String mimeType) {
		display(packetId, imageView, mimeType, SOURCE_THUMBNAIL);
	}

	/**
	 * The local file when isLocalPath, else the thumbnail stored for the packet id in key.
	 */
	public void DisplayImage(String key, ImageView imageView, String mimeType, boolean isLocalPath) {
		display(key, imageView, mimeType, isLocalPath ? SOURCE_LOCAL : SOURCE_THUMBNAIL);
	}

	/**
	 * The image at the URL when isUrl, else the local file at url.
	 */
	public void DisplayImage(String url, ImageView imageView, boolean isUrl, String mimeType) {
		display(url, imageView, mimeType, isUrl ? SOURCE_URL : SOURCE_LOCAL);
	}

	private void display(String source, ImageView imageView, String mimeType, int sourceType) {
		imageView.setVisibility(View.VISIBLE);
		if (source == null || source.length() == 0) {
			imageViews.remove(imageView);
			return;
		}
		String key = sourceType + ":" + source;
		imageViews.put(imageView, key);
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			executorService.submit(new ImageLoad(source, imageView, mimeType, sourceType, key));
		}
	}

	private Bitmap load(String source, String mimeType, int sourceType) throws Exception {
		if (sourceType == SOURCE_THUMBNAIL) {
			return BitmapFactory.decodeFile(ThumbnailUtil.getThumbnailPath(source));
		} else if (sourceType == SOURCE_LOCAL) {
			return ThumbnailUtil.createThumbnail(source, mimeType);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
		try {
			InputStream in = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} finally {
			connection.disconnect();
		}
	}

	class ImageLoad implements Runnable {
		String source, mimeType, key;
		int sourceType;
		ImageView imageView;

		ImageLoad(String source, ImageView imageView, String mimeType, int sourceType, String key) {
			this.source = source;
			this.imageView = imageView;
			this.mimeType = mimeType;
			this.sourceType = sourceType;
			this.key = key;
		}

		@Override
		public void run() {
			if (imageViewReused(imageView, key)) {
				return;
			}
			try {
				final Bitmap bitmap = load(source, mimeType, sourceType);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(key, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!imageViewReused(imageView, key)) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			} catch (Exception e) {
				Log.w(TAG, "No image for " + source + ": " + e.getMessage());
			}
		}
	}

	boolean imageViewReused(ImageView imageView, String key) {
		return !key.equals(imageViews.get(imageView));
	}

	/**
	 * Blanks every tracked view and empties the cache; queued loads then find no entry and stop.
	 */
	public void flush() {
		for (ImageView view : imageViews.keySet()) {
			view.setImageDrawable(null);
		}
		imageViews.clear();
		memoryCache.clear();
	}
}
