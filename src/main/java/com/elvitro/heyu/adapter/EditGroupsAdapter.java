/*
 * Lists cursor rows as checkbox items labelled with each row's _id and keeps the ids of checked
 * rows in an adapter-owned list that callers read through getSelected. Because selection is held
 * here rather than in the views, bindView restores each recycled row's checkbox from that list.
 */
package com.elvitro.heyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.elvitro.heyu.R;

import java.util.ArrayList;

public class EditGroupsAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener {
	private final static String TAG = SelectParticipantsAdapter.class.getSimpleName();
	private ArrayList<String> selected;

	public EditGroupsAdapter(Context context, LayoutInflater inflater, Cursor c) {
		super(context, c);
		selected = new ArrayList<String>();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked)
			selected.add((String) buttonView.getTag());
		else
			selected.remove((String) buttonView.getTag());
	}

	/**
	 * Logs each selected id, then hands back the adapter's own list rather than a copy, so later
	 * checks keep changing what the caller holds.
	 */
	public ArrayList<String> getSelected() {
		for (int i = 0; i < selected.size(); i++)
			Log.i(TAG, selected.get(i));
		return selected;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		view.setTag(cursor.getString(cursor
						.getColumnIndex("_id")));

		String nick = cursor.getString(cursor.getColumnIndex("_id"));
		((CheckBox) view.findViewById(R.id.checkBox1)).setOnCheckedChangeListener(null);
		((CheckBox) view.findViewById(R.id.checkBox1)).setTag(nick);
		((CheckBox) view.findViewById(R.id.checkBox1)).setChecked(selected.contains(nick));
		((TextView) view.findViewById(R.id.textView1)).setText(nick);
		((CheckBox) view.findViewById(R.id.checkBox1)).setOnCheckedChangeListener(this);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.edit_participant, parent, false);
		return view;
	}

}
