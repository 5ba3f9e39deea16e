/*
 * Array-backed list adapter that shows participant ids as rows with a roster display name in
 * black, a hidden status line and a photo from UriPhotoLoader. getView reuses recycled rows
 * through a ViewHolder stored in the row's tag. It looks up the roster name with the full id and
 * uses the part before '@' as both the fallback name and the photo key.
 */
package com.elvitro.heyu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.utilities.UriPhotoLoader;

import java.util.ArrayList;

public class ParticipantsArrayListAdapter extends ArrayAdapter<String>{

    private Context context;
    /**
     * The same list is passed to the ArrayAdapter superclass; getView reads its entries by
     * position.
     */
    private ArrayList<String> arrayList;
    private UriPhotoLoader imageLoader;
    private int black;

    public ParticipantsArrayListAdapter(final Context context, final ArrayList<String> array) {
        super(context, R.layout.contact_entry, array);
        this.context = context;
        arrayList = array;
        imageLoader = new UriPhotoLoader(context);
        black = context.getResources().getColor(android.R.color.black);
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {
        View myView = view;
        ViewHolder viewHolder;
        // Only a new row inflates the layout and resolves its views; a recycled row reuses the
        // holder from its tag, so the text colour set here carries over.
        if (myView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            myView = inflater.inflate(R.layout.contact_entry, null);
            viewHolder = new ViewHolder();

            viewHolder.textView = (TextView) myView.findViewById(R.id.userName);
            viewHolder.textView.setTextColor(black);

            viewHolder.status = (TextView) myView.findViewById(R.id.status);

            // display picture
            viewHolder.pic = (ImageView) myView.findViewById(R.id.imageView1);
            myView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) myView.getTag();
        }

        // retrieve text
        String username = arrayList.get(position);
        // get username
        String user = RosterDAO.getUsername(context, username);
        if (username != null && username.contains("@")) {
            username = username.split("@")[0];
        }

        if (user == null) {
            user = username;
        }
        // set username text
        viewHolder.textView.setText(user);

        // user's status
        viewHolder.status.setVisibility(View.GONE);

        imageLoader.DisplayImage(username, viewHolder.pic);
        return myView;
    }

    /**
     * delete all cached images
     */
    public void flush() {
        imageLoader.flush();
    }

    /**
     * Caches one row's name, status and picture views so getView skips findViewById on reused
     * rows.
     */
    static class ViewHolder {
        public TextView textView;

        public TextView status;

        public ImageView pic;
    }
}
