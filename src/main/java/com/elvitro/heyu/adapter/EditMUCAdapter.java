/*
 * Shows a message thread for editing, one chat bubble per cursor row with a checkbox beside it,
 * and records which message ids are checked. bindView reads the id, direction, body and timestamp
 * of a row and builds an outgoing or incoming bubble for it. Each bubble's checkbox reports back
 * to onCheckedChanged, which keeps the selected list that getSelected exposes. Selection is keyed
 * by the row _id, so it survives scrolling and view recycling even though bubbles are rebuilt on
 * every bind.
 */
package com.elvitro.heyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.utilities.DateFormatUtil;
import com.elvitro.heyu.utilities.emoji.EmojiUtil;

import java.util.ArrayList;

public class EditMUCAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Message _id values currently checked, with no repeats, kept across binds and returned live
     * by getSelected.
     */
    private ArrayList<String> selected;

    public EditMUCAdapter(Context context, LayoutInflater inflater, Cursor c) {
        super(context, c);
        mContext = context;
        mInflater = inflater;
        selected = new ArrayList<String>();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        view.setTag(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));

        // Returning false leaves the long click unconsumed, so the view's normal long-press
        // handling still runs after the tag is logged.
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Log.d("ViewPagerFragmentActivity", "tag: " + view.getTag());
                return false;
            }
        });

        String id = cursor.getString(cursor
                .getColumnIndex(BaseColumns._ID));
        // Reading the jid column for the log means the cursor must include a column named jid.
        Log.i("EMUC", cursor.getString(cursor.getColumnIndex("jid")));
        String direction = cursor.getString(cursor.getColumnIndex("direction"));
        String message = cursor.getString(cursor.getColumnIndex("body"));
        long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

        LinearLayout viewCast = (LinearLayout) view;
        // With a null direction, nothing is removed or added, so the row keeps whatever children
        // it already had.
        if (direction != null) {
            if (direction.equals("outgoing")) {
                // The recycled row is cleared first so that it holds exactly one bubble, the one
                // for the current message.
                viewCast.removeAllViews();
                viewCast.addView(populateOutgoingBubble(message, timeStamp, id));
            } else {
                viewCast.removeAllViews();
                viewCast.addView(populateIncomingBubble(message, timeStamp, id));
            }
        }
    }

    /**
     * Builds a right-side bubble with the emoji-rendered body and the formatted time; the checkbox
     * tag ties later checkbox events to this message id.
     */
    private View populateOutgoingBubble(String message, long timestamp, String id) {

        // Inflating with a null parent returns the bubble itself without attaching it, and
        // bindView then adds it to the row.
        FrameLayout convertView = (FrameLayout) mInflater.inflate(R.layout.edit_chat_bubble_right, null);

        ((TextView) convertView.findViewById(R.id.bubble_message_body)).setText(EmojiUtil.getSpannableEmojiText(mContext, message));

        ((TextView) convertView.findViewById(R.id.bubble_time)).setText(DateFormatUtil.formatMessageDate(timestamp));

        ((CheckBox) convertView.findViewById(R.id.checkBox1)).setTag(id);
        ((CheckBox) convertView.findViewById(R.id.checkBox1)).setOnCheckedChangeListener(this);
        ((CheckBox) convertView.findViewById(R.id.checkBox1)).setChecked(selected.contains(id));
        
        return convertView;
    }

    /**
     * Builds a left-side bubble the same way as the outgoing one, from the same three values.
     */
    private View populateIncomingBubble(String message, long timestamp, String id) {

        FrameLayout convertView = (FrameLayout) mInflater.inflate(R.layout.edit_chat_bubble_left, null);

        ((TextView) convertView.findViewById(R.id.bubble_message_body)).setText(EmojiUtil.getSpannableEmojiText(mContext, message));
        ((TextView) convertView.findViewById(R.id.bubble_time)).setText(DateFormatUtil.formatMessageDate(timestamp));

        ((CheckBox) convertView.findViewById(R.id.checkBox1)).setTag(id);
        ((CheckBox) convertView.findViewById(R.id.checkBox1)).setOnCheckedChangeListener(this);
        ((CheckBox) convertView.findViewById(R.id.checkBox1)).setChecked(selected.contains(id));
        return convertView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.message_thread, parent, false);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (!selected.contains((String)buttonView.getTag())) {
                selected.add((String) buttonView.getTag());
            }
        } else
            selected.remove((String) buttonView.getTag());
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getSelected() {
        return selected;
    }
}
