/*
 * Plays the message_from_right animation on a tapped sticker view, and the click does nothing
 * else.
 */
package com.elvitro.heyu.receivers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.elvitro.heyu.R;

public class StickerAttachmentOnClickListener implements View.OnClickListener{

	public StickerAttachmentOnClickListener(){
		
	}
	
	@Override
	public void onClick(View v) {
		Animation bounce = AnimationUtils.loadAnimation(v.getContext(), R.anim.message_from_right);
		v.startAnimation(bounce);
		
		
		
	}

}
