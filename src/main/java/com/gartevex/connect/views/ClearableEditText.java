/*
 * Keeps a clear icon in the right compound-drawable slot and updates it on every text change.
 * Touches that land in the icon's column are consumed, and a release there empties the field. Text
 * changes are also forwarded to an optional Listener.
 */
package com.gartevex.connect.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.elvitro.heyu.R;

/**
 * An EditText with a clear icon on its right, shown while it has text. Tapping the icon empties
 * the field and calls Listener.didClearText.
 */
public class ClearableEditText extends EditText {

	/**
	 * When the icon is tapped, setText("") first calls onTextChanged with the emptied text, then
	 * didClearText. onTextChanged is also forwarded for every typed or set change.
	 */
	public interface Listener {
		void didClearText();

		void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter);
	}

	private Listener mListener;
	private Drawable mClearIcon;

	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mClearIcon = getResources().getDrawable(R.drawable.btn_cancel);
		// setCompoundDrawables draws a drawable at its own bounds. Without these bounds the icon
		// would have zero size and never show.
		mClearIcon.setBounds(0, 0, mClearIcon.getIntrinsicWidth(), mClearIcon.getIntrinsicHeight());
		// Text set from layout attributes arrives before init, so the icon state is set here once.
		setClearIconVisible(length() > 0);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		// Slots 0, 1 and 3 (left, top, bottom) are kept; only slot 2, the right one, changes.
		setCompoundDrawables(d[0], d[1], visible ? mClearIcon : null, d[3]);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// TextView calls this from its own constructor, before init has run.
		if (mClearIcon != null)
			setClearIconVisible(text.length() > 0);
		if (mListener != null)
			mListener.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch counts as hitting the icon when it is right of width minus right padding minus
		// icon width, at any height. For example, width 300, padding 10 and icon 40 give x > 250.
		if (getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getPaddingRight() - mClearIcon.getIntrinsicWidth()) {
			// Only the release clears the text. Down and move events in the icon column are still
			// consumed, so they neither move the cursor nor reach the EditText.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setText("");
				if (mListener != null)
					mListener.didClearText();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
