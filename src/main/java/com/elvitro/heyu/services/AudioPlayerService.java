/*
 * Plays one local audio file at a time with a single MediaPlayer, driven by start intents that
 * carry the file path in AUDIO_SOURCE. When the path matches the current source, onStartCommand
 * stops a playing file or replays a stopped one from the start. Otherwise it broadcasts that the
 * old source stopped and switches to the new one. During playback a Runnable reposts itself every
 * second and broadcasts AUDIO_PROGRESS with position, duration and play state, keyed by the path.
 * A STOP_AUDIO broadcast resets the player and stops the service, and onDestroy undoes what
 * onCreate set up.
 */
package com.elvitro.heyu.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * For now will only contain one audio
 */
public class AudioPlayerService extends Service{
	/**
	 * Action and extras of the progress broadcast. KEY carries the source path, and DURATION
	 * carries "position/duration" text.
	 */
	public static final String AUDIO_PROGRESS = 
			"com.elvitro.heyu.services.AudioProgressService.AUDIO_PROGRESS";
	public static final String KEY = 
			"com.elvitro.heyu.services.AudioProgressService.AUDIO_PROGRESS_KEY";
	
	public static final String DURATION = 
			"com.elvitro.heyu.service.AudioProgressService.DURATION";
	public static final String IS_PLAYING = 
			"com.elvitro.heyu.service.AudioProgressService.IS_PLAYING";
	
	public static final String OWNER_ID = 
			"com.elvitro.heyu.service.AudionProgressService.OWNER_ID";
	public static final String STOP_AUDIO = 
			"com.elvitro.heyu.service.AudionProgressService.STOP_AUDIO";
	public static final String AUDIO_SOURCE = 
			"com.elvitro.heyu.service.AudioProgressService.AUDIO_SOURCE";
	
	boolean audioIsDone = true;
	boolean isPlaying = false;
	boolean isHandlerPaused = false;
	
	/**
	 * Path of the loaded source, or null when nothing is loaded. It is both the broadcast key and
	 * the test for toggle versus switch.
	 */
	private String currentlyPlaying;
	private MediaPlayer mPlayer;
	private Runnable rnbl;
	BroadcastReceiver stopAudioReceiver;
	private Handler handler;
	private int timer;

	private static final String TAG = AudioPlayerService.class.getSimpleName();
	
	@Override
	public void onCreate() {
		Log.d(TAG, "xxxAudioPlayerCreated");
		mPlayer = new MediaPlayer();
		handler = new Handler();

		timer = 0;
		super.onCreate();


		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		stopAudioReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mPlayer.reset();
				currentlyPlaying = null;
				stopSelf();
			}
		};
		IntentFilter stopAudioFilter = new IntentFilter();
		stopAudioFilter.addAction(STOP_AUDIO);
		registerReceiver(stopAudioReceiver, stopAudioFilter);

		rnbl = new Runnable() {

			@Override
			public void run() {
				if(mPlayer != null){
					// For example, 65000 ms formats as "01:05". mm holds only minute-of-hour, so
					// 3660000 ms shows as "01:00".
					DateFormat f = new SimpleDateFormat("mm:ss");
					// positions are durations, not local times
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					String currPos = 
							f.format(new Date(mPlayer.getCurrentPosition() * 1L));
					String dur = 
							f.format(new Date(mPlayer.getDuration() * 1L));
					String audioTimeText = currPos + "/" + dur;

					Intent intent = 
							new Intent(
									AudioPlayerService.AUDIO_PROGRESS);
					intent.putExtra(
							AudioPlayerService.KEY, 
							currentlyPlaying);
					intent.putExtra(AudioPlayerService.DURATION,
							audioTimeText);
					intent.putExtra(AudioPlayerService.IS_PLAYING,
							mPlayer.isPlaying());
					sendBroadcast(intent);

					// When position and duration fall in the same second, a second broadcast
					// without DURATION marks the audio as stopped.
					if(dur.equals(currPos)){
						Intent intent2 = 
								new Intent(
										AudioPlayerService.AUDIO_PROGRESS);
						intent2.putExtra(
								AudioPlayerService.KEY, 
								currentlyPlaying);

						intent2.putExtra(AudioPlayerService.IS_PLAYING,
								false);
						sendBroadcast(intent2);
					}
				}
				if(!isHandlerPaused){
					timer++;
				}

				// Repeats every 1000 ms until removeCallbacks runs on completion, stop, switch or
				// destroy.
				handler.postDelayed(rnbl, 1000);
			}
		};
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(stopAudioReceiver);
		handler.removeCallbacks(rnbl);
		mPlayer.release();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "xxxRECEIVED INTENT");
		String audioSource = intent.getStringExtra(AUDIO_SOURCE);
		intent.getStringExtra(OWNER_ID);

		Log.d(TAG, ">>>Current: " + this.currentlyPlaying + 
				"|  AudioSource: " + audioSource);

		try{
			// On completion the ticks are cancelled, a stopped broadcast is sent and
			// currentlyPlaying is cleared, so the next tap on the same path takes the switch
			// branch.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					handler.removeCallbacks(rnbl);
					Intent broadcastIntent = 
							new Intent(
									AudioPlayerService.AUDIO_PROGRESS);
					broadcastIntent.putExtra(
							AudioPlayerService.KEY, 
							currentlyPlaying);
					broadcastIntent.putExtra(AudioPlayerService.IS_PLAYING,
							false);
					sendBroadcast(broadcastIntent);
					currentlyPlaying = null;
				}
			});
			if(currentlyPlaying != null && 
					currentlyPlaying.equals(audioSource)){
				if(mPlayer.isPlaying()){
					Log.d(TAG, ">>>STOPPED");
					handler.removeCallbacks(rnbl);
					mPlayer.pause();
					// Reset returns the player to idle while currentlyPlaying stays set, so the
					// next tap on this path takes the replay branch below.
					mPlayer.reset();
				}else{	//play again from the start
					Log.d(TAG, ">>>PLAYED");
					mPlayer.reset();
					mPlayer.setDataSource(currentlyPlaying);
					mPlayer.prepare();
					mPlayer.start();
					handler.removeCallbacks(rnbl);
					handler.post(rnbl);
				}
			}else{
				Log.d(TAG, ">>>ANOTHER");
				// Tells the UI that the previous source stopped before switching. KEY is null if
				// nothing was loaded.
				Intent broadcastIntent = 
						new Intent(
								AudioPlayerService.AUDIO_PROGRESS);
				broadcastIntent.putExtra(
						AudioPlayerService.KEY, 
						currentlyPlaying);
				broadcastIntent.putExtra(AudioPlayerService.IS_PLAYING,
						false);
				sendBroadcast(broadcastIntent);
				
				currentlyPlaying = audioSource;
				handler.removeCallbacks(rnbl);
				// setDataSource is only valid on an idle player, so reset must come first.
				mPlayer.reset();
				mPlayer.setDataSource(audioSource);
				mPlayer.prepare();
				mPlayer.start();
				handler.post(rnbl);
			}
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}catch(IllegalStateException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}

		// The service is not recreated after the system kills it.
		return START_NOT_STICKY;
	}



	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only works through start intents.
		return null;
	}



}
