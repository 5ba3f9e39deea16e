/*
 * Ties the chat's custom keypad panel, holding emoji and sticker pages, to the soft keyboard.
 * initKeypad must run before hide, show or isShown because it looks up every view from the
 * activity. The toggle button swaps between the panel and the soft keyboard, and a radio group
 * switches the panel between the emoji and sticker animators. The panel's visibility is the only
 * open/closed state; show and hide also set the selected state of the button and its frame.
 */
package com.elvitro.heyu.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ViewAnimator;

import com.elvitro.heyu.R;

public class ChatKeypad {

	private EditText mComposeMessageEditText;
	private LinearLayout mChatKeypad;
	private EmojiKeypad mEmojiKeypad;
	private StickerKeypad mStickerKeypad;
	
	private ViewAnimator mEmojiKeyPad, mStickerKeyPad;
	private Activity mActivity;
	private View mEmojiBtn;
    private View mEmojiBtnBg;

	/**
	 * Records the selected tab; it starts as emoji, matching the check made in initKeypad.
	 */
	private int mCategory=R.id.radio_emoji_keypad;
    
    public ChatKeypad() {
		mEmojiKeypad = new EmojiKeypad();
		mStickerKeypad = new StickerKeypad();
	}
    
    public void initKeypad(LayoutInflater inflater, Activity activity, EditText composedMessageEditText, String chatType, String to, String displayname) {
		mActivity = activity;

        mEmojiBtnBg = activity.findViewById(R.id.ct_emoji_frme);
		mEmojiBtn = activity.findViewById(R.id.ct_emoji_btn);
		mEmojiKeyPad = (ViewAnimator) activity.findViewById(R.id.viewAnimatorEmoji);
		mStickerKeyPad = (ViewAnimator) activity.findViewById(R.id.viewAnimatorSticker);
		
		mChatKeypad = (LinearLayout) activity.findViewById(R.id.chat_keypad_layout);
		
		mComposeMessageEditText = composedMessageEditText;

        mEmojiBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                // Opening hides the soft keyboard first and shows the panel 300 ms later, giving
                // the keyboard time to close before the panel appears.
                if(isShown()){        // hide keypad
                    hide();
                    imm.showSoftInput(mComposeMessageEditText, 0);
                }else{            // show keypad
                    if (imm.isActive(mComposeMessageEditText)) {
                        imm.hideSoftInputFromWindow(mComposeMessageEditText.getWindowToken(), 0);
                    }

                    Handler delayHandler = new Handler();
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            show();
                        }
                    }, 300);
                }
            }
        });

		mEmojiKeypad.initKeyPad(inflater, mComposeMessageEditText, activity);
		// The sticker keypad gets this instance, so it can call back into show or hide.
		mStickerKeypad.initKeyPad(inflater, activity, chatType, to, displayname, this);

		RadioGroup keypadMode = (RadioGroup) activity.findViewById(R.id.chat_keypad_mode);
		// Checked before the listener is attached, so the initial selection does not run
		// onCheckedChanged.
		keypadMode.check(R.id.radio_emoji_keypad);
		
		keypadMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_emoji_keypad:
					mCategory = R.id.radio_emoji_keypad;
					mActivity.findViewById(R.id.viewAnimatorEmoji).setVisibility(View.VISIBLE);
					mActivity.findViewById(R.id.viewAnimatorSticker).setVisibility(View.GONE);

					break;
				case R.id.radio_sticker_keypad:
					mCategory = R.id.radio_sticker_keypad;
					mActivity.findViewById(R.id.viewAnimatorSticker).setVisibility(View.VISIBLE);
					mActivity.findViewById(R.id.viewAnimatorEmoji).setVisibility(View.GONE);
				default:
					break;
				}
				// Any tab change also hides the soft keyboard, so it never covers the panel.
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive(mComposeMessageEditText)) {
					imm.hideSoftInputFromWindow(mComposeMessageEditText.getWindowToken(), 0);
				}
			}
		});
		}
	
	public void hide() {
		mEmojiBtnBg.setSelected(false);
		mEmojiBtn.setSelected(false);		
		mChatKeypad.setVisibility(View.GONE);
	}
	
	public void show() {
		mEmojiBtnBg.setSelected(true);
		mEmojiBtn.setSelected(true);
		mChatKeypad.setVisibility(View.VISIBLE);
	}
	
	public void invertEmojiButton(boolean isLeft) {
	}
	
	/**
	 * Visibility of chat_keypad_layout is the single source of truth for the toggle button.
	 */
	public boolean isShown() {
		return mChatKeypad.getVisibility() == View.VISIBLE;
	}
}
