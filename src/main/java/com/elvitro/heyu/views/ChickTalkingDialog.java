/*
 * Shows the chick_record_dialog layout in an AlertDialog with a frame-animated chick as the
 * image's background. The animation starts on window focus, because an AnimationDrawable does not
 * run before its window is attached. dismiss fills the progress bar and cancels the timer when
 * either has been set.
 */
package com.elvitro.heyu.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elvitro.heyu.R;

public class ChickTalkingDialog extends AlertDialog {

	private View dialogView;	
	private ProgressBar progressBar;	
	private CountDownTimer timer;
	private final int MAX_PROGRESS_VALUE=100;
	public AnimationDrawable animDrawable;
	
	public ChickTalkingDialog(Context context,String name,boolean cancel) {
		super(context);		
		
		dialogView =  LayoutInflater.from(context).inflate(R.layout.chick_record_dialog, null);	       
		this.setView(dialogView);
		this.setCancelable(cancel);
		ImageView dialogIV = (ImageView)dialogView.findViewById(R.id.imageView1);
        dialogIV.setBackgroundResource(R.drawable.chick_talking_animation);
        // The background set just above is an animation-list drawable, so the cast yields its
        // AnimationDrawable.
        animDrawable = (AnimationDrawable) dialogIV.getBackground();

	}
	
	
	 public void onWindowFocusChanged(boolean hasFocus) {
		    if(hasFocus && animDrawable!=null)
		        animDrawable.start();
		}


	/**
	 * The progress bar is set to MAX_PROGRESS_VALUE before closing; the timer is cancelled after
	 * super.dismiss().
	 */
	@Override
	public void dismiss() {
		Log.d("Registration", "BEGIN - dismiss");
		if(progressBar!=null){
			progressBar.setProgress(MAX_PROGRESS_VALUE);
		}
		
		super.dismiss();
		
		if(timer!=null){
			timer.cancel();
		}
		Log.d("Registration", "END - dismiss");
	}
	
	public View getView() {
		return dialogView;
	}
}
