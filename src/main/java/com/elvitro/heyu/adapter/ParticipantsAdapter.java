/*
 * Shows a group's participants from a cursor, one row per username, with the roster display name
 * in black and a photo loaded by UriPhotoLoader. bindView turns the username into a full id before
 * the roster lookup and keeps the part before '@' as the photo key; the status line is always
 * hidden.
 */
package com.elvitro.heyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.utilities.UriPhotoLoader;

public class ParticipantsAdapter extends CursorAdapter {

    /**
     * One loader per adapter; flush clears its cached images.
     */
    private UriPhotoLoader imageLoader;

    int black;

    public ParticipantsAdapter(final Context context, final Cursor c) {
        super(context, c);
        imageLoader = new UriPhotoLoader(context);
        // The colour is resolved once here, so each bind only applies it.
        black = context.getResources().getColor(android.R.color.black);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // name of the user
        String user = cursor.getString(cursor.getColumnIndex("username"));
        // A bare name gets IMConstants.IM_SUFFIX appended, so the roster lookup receives a full
        // id; for example, 'bob' becomes 'bob' followed by the suffix.
        if (user != null && !user.contains("@")) {
            user = user.concat(IMConstants.IM_SUFFIX);
        }

        String username = RosterDAO.getUsername(context, user);
        // With no roster name, the part of the id before '@' is shown instead.
        if (username == null) {
            username = user.split("@")[0];
        }

        final TextView userName = (TextView) view.findViewById(R.id.userName);
        userName.setText(username);
        userName.setTextColor(black);

        // user status
        final TextView status = (TextView) view.findViewById(R.id.status);
        status.setVisibility(View.GONE);

        // user's display picture
        final ImageView pic = (ImageView) view.findViewById(R.id.imageView1);
        // The photo is keyed by the part before '@', the same value used as the fallback name.
        String mobileNumber = user.split("@")[0];
        imageLoader.DisplayImage(mobileNumber, pic);


    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View myView = inflater.inflate(R.layout.chatroom_entry, parent, false);
        return myView;
    }

    /**
     * delete all cached images
     */
    public void flush() {
        imageLoader.flush();
    }

}
