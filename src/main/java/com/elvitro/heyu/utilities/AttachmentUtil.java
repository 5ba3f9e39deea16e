package com.elvitro.heyu.utilities;

import android.webkit.MimeTypeMap;

public class AttachmentUtil {

	/**
	 * MIME type from the file extension, e.g. "/sdcard/a.JPG" gives "image/jpeg". An unknown
	 * extension gives "application/octet-stream".
	 */
	public static String getMimeType(String filePath) {
		String mimeType = null;
		int dot = filePath.lastIndexOf('.');
		if (dot >= 0) {
			String extension = filePath.substring(dot + 1).toLowerCase();
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return mimeType != null ? mimeType : "application/octet-stream";
	}
}
