/*
 * Static maps shared across the app. DOWNLOADMAP maps each remote URL to its download percentage,
 * and both the click listener and the download service use it.
 */
package com.elvitro.heyu.services;

import java.util.HashMap;

public class FileAttachmentManager {
	public static HashMap<String, Integer> DOWNLOADMAP =
			new HashMap<String, Integer>();
	public static HashMap<String, Integer> UPLOADMAP =
			new HashMap<String, Integer>();
	public static HashMap<String, String> AUDIOPROGRESSMAP =
			new HashMap<String, String>();
	public static HashMap<String, Boolean> AUDIOICONMAP =
			new HashMap<String, Boolean>();
}
