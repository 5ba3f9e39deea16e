/*
 * Builds a sticker picker for a chat screen. Five sticker grids, one per category, sit as pages in
 * a ViewPager, and a RadioGroup of category buttons is kept in step with the visible page in both
 * directions. initKeyPad must run first, because it captures the inflater, activity, chat target
 * and owning ChatKeypad that everything else uses. Tapping a sticker stores an outgoing sticker
 * message through the DAO for the chat type, broadcasts a send request carrying its packet ID, and
 * hides the keypad.
 */
package com.elvitro.heyu.views;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.elvitro.heyu.R;
import com.elvitro.heyu.adapter.StickerImageAdapter;
import com.elvitro.heyu.adapter.VerticalViewPagerAdapter;
import com.elvitro.heyu.dao.ChatroomMessagesDAO;
import com.elvitro.heyu.dao.MessagesDAO;
import com.elvitro.heyu.dao.MultiUserMessagesDAO;
import com.elvitro.heyu.services.BabbleIMService;

import org.jivesoftware.smack.packet.Message;

public class StickerKeypad {
	
	private ViewPager mStickerCategoryViewPager;
	private RadioGroup mStickerPageIndicator;
	
	private Activity mActivity;
	private LayoutInflater mInflater;
	private ChatKeypad mChatKeypad;
	
	private String mChatType;
	private String mTo;
	private String mDisplayName;
	/**
	 * Both views are looked up in the activity's current layout, so that layout must contain them.
	 * chatType is later compared against Message.Type names to choose where a sent sticker is
	 * stored.
	 */
	public void initKeyPad(LayoutInflater inflater, Activity activity, String chatType, String to, String displayName, ChatKeypad chatKeypad) {
		mInflater = inflater;
		mActivity = activity;
		mStickerPageIndicator = (RadioGroup) activity.findViewById(R.id.stickerPageIndicator);
		mStickerCategoryViewPager = (ViewPager) activity.findViewById(R.id.viewFlipperStickerCategory);
		
		mChatType = chatType;
		mTo = to;
		mDisplayName = displayName;
		
		mChatKeypad = chatKeypad;
		
		initStickerKeypad();
	}
	
	private void initStickerKeypad() {
		VerticalViewPagerAdapter viewFlipperAdapter = new VerticalViewPagerAdapter();
		
		StickerGridViewItemClickListener sgvListener = new StickerGridViewItemClickListener();
		GridView stickerGridView;
		StickerImageAdapter stickerImageAdapter;
		// one sticker grid page per category (heyu, chick, fur, gene, alien)
		for (int i = 0; i < 5; i++) {
			StickerImageAdapter.getPageCount(i);
			stickerImageAdapter = new StickerImageAdapter(mActivity, i);
			// Each page gets its own grid inflated without a parent, while all grids share one
			// click listener.
			stickerGridView = (GridView) mInflater.inflate(R.layout.chat_sticker_grid_view, null);
			stickerGridView.setAdapter(stickerImageAdapter);
			stickerGridView.setOnItemClickListener(sgvListener);
			
			viewFlipperAdapter.addPage(stickerGridView);
		}
		
		mStickerCategoryViewPager.setAdapter(viewFlipperAdapter);
		
		mStickerCategoryViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				int checkedId;
				// Positions 0 to 3 map to their own buttons; any other position, including 4,
				// checks the last category.
				switch (position) {
				case 0:
					checkedId = R.id.radio_sticker_cat_heyu;
					break;
				case 1:
					checkedId = R.id.radio_sticker_cat_chick;
					break;
				case 2:
					checkedId = R.id.radio_sticker_cat_fur;
					break;
				case 3:
					checkedId = R.id.radio_sticker_cat_gene;
					break;
				default:
					checkedId = R.id.radio_sticker_cat_alien;
					break;
				}
				
				mStickerPageIndicator.check(checkedId);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// The first category is checked before the checked-change listener is attached, so this
		// initial check does not move the pager.
		mStickerPageIndicator.check(R.id.radio_sticker_cat_heyu);
		
		mStickerPageIndicator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int position;
				// This is the inverse of the page mapping above; any id other than the four listed
				// selects page 4.
				switch (checkedId) {
				case R.id.radio_sticker_cat_heyu:
					position = 0;
					break;
				case R.id.radio_sticker_cat_chick:
					position = 1;
					break;
				case R.id.radio_sticker_cat_fur:
					position = 2;
					break;
				case R.id.radio_sticker_cat_gene:
					position = 3;
					break;
				default:
					position = 4;
					break;
				}
				
				mStickerCategoryViewPager.setCurrentItem(position);
			}
		});
	}
	
	class StickerGridViewItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The Message is built only to obtain a packet ID. The same ID goes into the stored
			// row and into the broadcast, so both refer to one sticker message.
			Message msg = new Message();
			// The tapped cell's tag becomes the message body, so every grid cell must carry a
			// non-null tag. If mChatType matches none of the three types, nothing is stored, but
			// the broadcast below is still sent.
			if (mChatType.equals(Message.Type.chat.toString()))
				MessagesDAO.insertMessage(mActivity, msg.getPacketID(), mTo, "", view.getTag().toString(), "outgoing", String.valueOf(System.currentTimeMillis()), "text/sticker", "", "", "", 1);
			else if (mChatType.equals(Message.Type.vgc.toString()))
				MultiUserMessagesDAO.insertMessage(mActivity, msg.getPacketID(), mTo, mDisplayName, "", view.getTag().toString(), "outgoing", String.valueOf(System.currentTimeMillis()), "text/sticker", "", "", "", 1);
			else if (mChatType.equals(Message.Type.groupchat.toString()))
				ChatroomMessagesDAO.insertMessage(mActivity, msg.getPacketID(), mTo, mDisplayName, "", view.getTag().toString(), "outgoing", String.valueOf(System.currentTimeMillis()), "text/sticker", "", "", "");
			
			Intent intent = new Intent(BabbleIMService.SEND_ATTACHMENT);
			intent.putExtra(BabbleIMService.ATTACHMENT_CHAT_TYPE, mChatType);
			intent.putExtra(BabbleIMService.ATTACHMENT_PACKET_ID, msg.getPacketID());
			mActivity.sendBroadcast(intent);
			
			mChatKeypad.hide();
		}
	}
}
