package com.elvitro.heyu.tools;

import android.media.MediaRecorder;
import android.util.Log;

import com.elvitro.heyu.services.FileDownloadService;

import java.io.File;
import java.io.IOException;

/**
 * Push-to-talk recorder: each recording is an AMR file in the app's download folder.
 */
public class AudioRecorder {
	private static final String TAG = AudioRecorder.class.getSimpleName();

	private MediaRecorder recorder;
	private String filePath;

	public AudioRecorder() {
	}

	public void startRecording() {
		release();
		File dir = new File(FileDownloadService.DESTINATION_URL);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		filePath = FileDownloadService.DESTINATION_URL + System.currentTimeMillis() + ".amr";
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(filePath);
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			Log.w(TAG, "Recording not started: " + e.getMessage());
			release();
		} catch (RuntimeException e) {
			Log.w(TAG, "Recording not started: " + e.getMessage());
			release();
		}
	}

	/**
	 * Ends the recording and returns its file path. Further calls return the same path until the
	 * next startRecording.
	 */
	public String stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stop() right after start() fails: nothing was recorded.
				Log.w(TAG, "Recording not stopped: " + e.getMessage());
			}
			release();
		}
		return filePath;
	}

	public void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
