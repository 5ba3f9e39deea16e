package com.gartevex.connect.utils;

import android.view.View;
import android.widget.TextView;

import com.elvitro.heyu.R;

public class DialerUtils {

	/**
	 * Fills one dial key (a view_dialer_button_text include) with its digit and letters. The tag
	 * is the key code the listener reads back (0-9, 10 for star, 11 for pound).
	 */
	public static void setDialerTextButton(View parent, int buttonId, String number,
			String letters, int tag, View.OnClickListener listener) {
		View button = parent.findViewById(buttonId);
		((TextView) button.findViewById(R.id.view_dialer_button_text_textView_num)).setText(number);
		((TextView) button.findViewById(R.id.view_dialer_button_text_textView_text)).setText(letters);
		button.setTag(tag);
		button.setOnClickListener(listener);
	}
}
