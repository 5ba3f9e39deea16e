/*
 * Binds a cursor of participants into checkbox rows and tracks which jids are checked. The
 * constructor keeps the caller's list itself, or a new one when given null, so checks made here
 * are visible to the caller and to later binds. bindView fills each row from the username and _id
 * columns, and onCheckedChanged, attached to every row's checkbox, adds or removes the jid held in
 * that box's tag.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.utilities.UriPhotoLoader;

import java.util.ArrayList;

/**
 * 
 * Adapter class to manage how our participants are displayed on the screen.
 * Adapter is extends of CursorAdapter. 
 *
 */
public class SelectParticipantsAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener {
	
	private int black;
	private Context mContext;
	private UriPhotoLoader imageLoader;
	private ArrayList<String> selected;
	private final static String TAG = SelectParticipantsAdapter.class.getSimpleName();

	public SelectParticipantsAdapter(Context context, LayoutInflater inflater, Cursor c, ArrayList<String> sel) {
		super(context, c);
		mContext = context;
		imageLoader = new UriPhotoLoader(mContext);
		// A non-null list is stored as is, not copied, so rows start checked for any jid it
		// already holds.
		if (sel != null) {
			this.selected = sel;
		}
		else {
			this.selected = new ArrayList<String>();
		}

		black = context.getResources().getColor(android.R.color.black);
	}

	static class ViewHolder {
		TextView username;
		CheckBox checkBox;
		ImageView pic;
	}

	/**
	 * The jid comes from the checkbox tag set in bindView. Checking adds it only if absent, and
	 * unchecking removes it if present.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			if (!selected.contains((String) buttonView.getTag())) {
				selected.add((String) buttonView.getTag());
			}
		}
		else {
			selected.remove((String) buttonView.getTag());
		}
	}

	// Return list of selected jids
	public ArrayList<String> getSelected() {
		// Logs every selected jid, then returns the field itself rather than a copy.
		for (int i = 0; i < selected.size(); i++) {
			Log.i(TAG, selected.get(i));
		}
		return selected;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// A recycled row already carries its holder, so child lookups and listener wiring happen
		// once per view.
		if (holder == null) {
			holder = new ViewHolder();
			view.setTag(holder);
			holder.username = (TextView) view.findViewById(R.id.textView1);
			holder.username.setTextColor(black);
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
			holder.checkBox.setOnCheckedChangeListener(this);
			holder.pic = (ImageView) view.findViewById(R.id.imageView1);
		}

		String username = cursor.getString(cursor.getColumnIndex("username"));
		String jid = cursor.getString(cursor.getColumnIndex("_id"));

		// The tag must be set before setChecked. setChecked on a recycled box fires
		// onCheckedChanged, which reads this tag, so the previous row's jid would otherwise be
		// added or removed.
		holder.checkBox.setTag(jid);
		holder.username.setText(username);
		holder.checkBox.setChecked(selected.contains(jid));
		
		// The photo key is the part before the first @, e.g. abc@server gives abc. A jid without @
		// is used whole.
		if (jid != null && jid.contains("@")) {
			jid = jid.split("@")[0];
		}
		imageLoader.DisplayImage(jid, holder.pic);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.edit_participant, parent, false);

		return v;
	}
	
	/**
	 * Passes flush on to the photo loader.
	 */
	public void flush(){
		imageLoader.flush();
	}
}
