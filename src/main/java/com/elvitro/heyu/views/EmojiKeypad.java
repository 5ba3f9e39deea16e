/*
 * Builds the emoji keypad: four category grids in a ViewPager kept in step with a radio-button
 * page indicator in both directions. It also sets up a delete button that sends backspace to the
 * compose field, and a grid click listener that inserts emoji at the caret or over the selection.
 * initKeyPad must run first because it stores the inflater, activity and compose field that
 * initEmojiKeypad and the click listener use.
 */
package com.elvitro.heyu.views;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.elvitro.heyu.R;
import com.elvitro.heyu.adapter.EmojiImageAdapter;
import com.elvitro.heyu.adapter.VerticalViewPagerAdapter;
import com.elvitro.heyu.utilities.emoji.EmojiUtil;

public class EmojiKeypad {
	
	private Activity mActivity;
	private LayoutInflater mInflater;
	private RadioGroup mEmojiPageIndicator;
	private ViewPager mEmojiCategoryViewPager;
		
	private EditText mComposeMessageEditText;
	
	public void initKeyPad(LayoutInflater inflater, EditText composedMessageEditText, Activity activity) {
		mInflater = inflater;
		mActivity = activity;
		mComposeMessageEditText = composedMessageEditText;

		mEmojiPageIndicator = (RadioGroup) activity.findViewById(R.id.emojiPageIndicator);
		mEmojiCategoryViewPager = (ViewPager) activity.findViewById(R.id.viewFlipperEmojiCategory);
		
		activity.findViewById(R.id.button1).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On release, one DEL key-down is sent, removing the character before the caret;
				// returning false leaves the touch unconsumed so the button's own handling still
				// runs.
				if(event.getAction() == MotionEvent.ACTION_UP)
				      mComposeMessageEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				else if(event.getAction() == MotionEvent.ACTION_DOWN)
				{}    
				return false;
			}
		});
		initEmojiKeypad();
	}
	
	private void initEmojiKeypad() {
		VerticalViewPagerAdapter emojiCategoryAdapter = new VerticalViewPagerAdapter();
		EmojiGridViewItemClickListener emojiGridViewItemClickListener = new EmojiGridViewItemClickListener();
		
		// Category index equals page index: pages 0 to 3 are person, nature, object and places,
		// and both switch mappings below must follow this order.
		for (int category = 0; category < 4 ; category++) {			
			EmojiImageAdapter emojiAdapter = new EmojiImageAdapter(mActivity, category);			
			GridView emojiGridView = (GridView) mInflater.inflate(R.layout.chat_emoji_grid_view, null);
			emojiGridView.setAdapter(emojiAdapter);
			emojiGridView.setOnItemClickListener(emojiGridViewItemClickListener);
			emojiCategoryAdapter.addPage(emojiGridView);
		}
		mEmojiCategoryViewPager.setAdapter(emojiCategoryAdapter);
		mEmojiCategoryViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				int resource;
				switch (position) {
				case 0:
					resource = R.id.radio_emoji_cat_person;
					break;
				case 1:
					resource = R.id.radio_emoji_cat_nature;
					break;
				case 2:
					resource = R.id.radio_emoji_cat_object;
					break;
				default:
					resource = R.id.radio_emoji_cat_places;
					break;
				}
				// The resulting onCheckedChanged asks the pager for the page it already shows, so
				// the two listeners do not keep triggering each other.
				mEmojiPageIndicator.check(resource);
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		// Checked before the listener is attached, so setCurrentItem is not called here and the
		// pager stays on its first page.
		mEmojiPageIndicator.check(R.id.radio_emoji_cat_person);
		mEmojiPageIndicator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int position;
				switch (checkedId) {
				case R.id.radio_emoji_cat_person:
					position = 0;
					break;
				case R.id.radio_emoji_cat_nature:
					position = 1;
					break;
				case R.id.radio_emoji_cat_object:
					position = 2;
					break;
				default:
					position = 3;
					break;
				}
				mEmojiCategoryViewPager.setCurrentItem(position);
			}
		});
	}
	
	class EmojiGridViewItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The limit is checked before inserting, so clicks are ignored once the text reaches
			// 160 characters.
			if( mComposeMessageEditText.length() < 160 ) {

				// The clicked cell's tag string is turned into the text to insert by EmojiUtil.
				String emojiUnicode = EmojiUtil.getEmojiUnicode((String) view.getTag());
	
				int start = mComposeMessageEditText.getSelectionStart();
				int end = mComposeMessageEditText.getSelectionEnd();
	
				// -1 means no selection, so the caret is moved to the end and the emoji is
				// appended.
				if(start==-1) {
					mComposeMessageEditText.setSelection(mComposeMessageEditText.length());
					start = end = mComposeMessageEditText.length();
				}
				if (start != end) {
	
					// Selection ends may come reversed; for selection 4..1 in "abcdef" the range
					// 1..4 is replaced and the caret lands at 1 plus the emoji's length.
					mComposeMessageEditText.getText().replace(Math.min(start, end), Math.max(start, end), emojiUnicode, 0, emojiUnicode.length());
	
					start = Math.min(start, end);
					int length=mComposeMessageEditText.length();
					// Clamping keeps the caret within the new length.
					if(start>length-1)
						start=length-1;
	
					mComposeMessageEditText.setSelection(start + emojiUnicode.length());
				} else {
					mComposeMessageEditText.getText().replace(start, end, emojiUnicode, 0, emojiUnicode.length());				
					// The caret is placed after the inserted emoji.
					mComposeMessageEditText.setSelection(start + emojiUnicode.length());
				}
			}
		}
	}
}
