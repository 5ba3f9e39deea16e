/*
 * Shows roster entries from a cursor with "username" and _ID columns as contact rows with a name
 * and a photo. The name is shown without any "@domain" part, and the _ID value, cut at "@", is
 * what the photo loader receives. newView stores a holder in the view tag, and bindView reuses it
 * or builds it if missing. Text filtering goes to RosterDAO.filterSearch unless a
 * FilterQueryProvider is set.
 */
package com.elvitro.heyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvitro.heyu.R;
import com.elvitro.heyu.dao.RosterDAO;
import com.elvitro.heyu.utilities.UriPhotoLoader;

public class ContactsAdapter extends CursorAdapter implements Filterable {


    private Context mContext;
    private UriPhotoLoader imageLoader;
    public ContactsAdapter(Context context, Cursor c) {
        super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.mContext = context;
        imageLoader = new UriPhotoLoader(this.mContext);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        // Builds the holder for a view that arrives without one.
        if(holder == null){

            holder = new ViewHolder();
			holder.root = (LinearLayout)view.findViewById(R.id.rootLayout);
			holder.username = (((TextView) view.findViewById(R.id.userName)));
            holder.pic = ((ImageView) view.findViewById(R.id.imageView1));
            holder.status = (TextView) view.findViewById(R.id.status);
            view.setTag(holder);

        }

        String username = cursor.getString(cursor.getColumnIndex("username"));
		// The _ID column is read as the key for the photo loader, not used as a numeric id.
		String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        // "555123@host" becomes "555123" before being passed to DisplayImage.
        if (phoneNumber != null && phoneNumber.contains("@")) {
            phoneNumber = phoneNumber.split("@")[0];
        }
		// Only the part before the first "@" is displayed. A null username goes to setText as
		// null.
		if (username !=null && username.contains("@")) {
        String temp = username.split("@")[0];
			holder.username.setText(temp);
		}else {
			holder.username.setText(username);
		}
        // The status line is hidden on every row.
        holder.status.setVisibility(View.GONE);



        Log.d("rar", "rar displaying image " + phoneNumber);
        imageLoader.DisplayImage(phoneNumber, holder.pic);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);
        View ret = li.inflate(R.layout.contact_entry, parent, false);
        ViewHolder holder = new ViewHolder();
		holder.root = (LinearLayout)ret.findViewById(R.id.rootLayout);
        holder.username = (TextView) ret.findViewById(R.id.userName);
        holder.pic = (ImageView)ret.findViewById(R.id.imageView1);
        holder.status = (TextView) ret.findViewById(R.id.status);

        ret.setTag(holder);
        return ret;

    }

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A provider set through setFilterQueryProvider takes precedence; otherwise the constraint
		// text goes to the roster search.
		if (getFilterQueryProvider() != null) {
			return getFilterQueryProvider().runQuery(constraint);
		}
		return RosterDAO.filterSearch(mContext, constraint.toString());
	}

	static class ViewHolder {
		LinearLayout root;
		TextView username;
		String phoneNumber;
		Uri photoUri;
		ImageView pic;

		TextView status;
	}

    /**
     * Releases resources held by the photo loader.
     */
    public void flush() {
        imageLoader.flush();
    }
}
