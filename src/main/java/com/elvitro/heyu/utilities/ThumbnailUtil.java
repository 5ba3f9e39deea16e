package com.elvitro.heyu.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.elvitro.heyu.services.FileDownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thumbnails of image and video attachments, stored as JPEG files named by packet id, so a bubble
 * can show one before (or without) the attachment being downloaded.
 */
public class ThumbnailUtil {
	private static final String TAG = ThumbnailUtil.class.getSimpleName();

	public static final String THUMBNAIL_DIR = FileDownloadService.DESTINATION_URL + ".thumbnails/";
	/**
	 * Longer side of a thumbnail in pixels.
	 */
	private static final int THUMBNAIL_SIZE = 160;

	public static String getThumbnailPath(String packetId) {
		return THUMBNAIL_DIR + packetId + ".jpg";
	}

	/**
	 * Makes the thumbnail of the local file, stores it for packetId and returns it as base64 JPEG.
	 * Types other than image and video, and files that cannot be read, give "".
	 */
	public static String generateThumbnail(String packetId, String localPath, String mimeType) {
		Bitmap thumbnail = createThumbnail(localPath, mimeType);
		if (thumbnail == null) {
			return "";
		}
		persistThumbnail(thumbnail, packetId);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Reads an image (sampled down) or a video frame from localPath, scaled to THUMBNAIL_SIZE.
	 */
	public static Bitmap createThumbnail(String localPath, String mimeType) {
		if (localPath == null || mimeType == null) {
			return null;
		}
		String type = mimeType.split("/")[0];
		Bitmap bitmap = null;
		if ("image".equals(type)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(localPath, options);
			int sample = 1;
			while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= THUMBNAIL_SIZE) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			bitmap = BitmapFactory.decodeFile(localPath, options);
		} else if ("video".equals(type)) {
			bitmap = ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Images.Thumbnails.MINI_KIND);
		}
		if (bitmap == null) {
			return null;
		}
		float scale = (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale < 1) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		return bitmap;
	}

	/**
	 * Stores bmp as the thumbnail of packetId; a null bitmap (undecodable data) is skipped.
	 */
	public static void persistThumbnail(Bitmap bmp, String packetId) {
		if (bmp == null) {
			return;
		}
		File dir = new File(THUMBNAIL_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(getThumbnailPath(packetId));
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			Log.w(TAG, "Thumbnail not saved: " + e.getMessage());
		}
	}
}
