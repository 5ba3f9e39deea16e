/*
 * Binds rows of a group cursor to list entries that show each group's name, owner, member count
 * and icon. newView inflates either the white or the default row layout, depending on the
 * constructor flag. bindView takes the group id from the row's _id column and pulls the owner,
 * name, participant count and icon through the DAO classes; when the owner has no roster name, it
 * shows the part of the owner id before '@'. Filtering goes through runQueryOnBackgroundThread,
 * which prefers a caller-set FilterQueryProvider and otherwise asks GroupsDAO to search on the
 * constraint text. Callers can toggle and read a static normal/delete state flag.
 */
package com.elvitro.heyu.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvitro.heyu.BabbleIMApplication;
import com.elvitro.heyu.R;
import com.elvitro.heyu.dao.GroupsDAO;
import com.elvitro.heyu.dao.ParticipantsDAO;
import com.elvitro.heyu.dao.RosterDAO;

import java.util.HashMap;

/**
 * Adapter responsible for viewing the groups
 */
public class GroupsAdapter extends CursorAdapter implements Filterable {

    /**
     * Holds a row's child views in the row's tag, so findViewById runs only the first time a
     * recycled view is bound.
     */
    static class ViewHolder {
        ImageView pic;
        TextView groupname;
        TextView owner;
        TextView number;
        TextView textView1;
        TextView member;
    }

    /**
     * Object encapsulating for group details
     */
    private class GroupDetail {
        private String name;
        private String owner;
        private int member_numbers;
        private Bitmap group_icon;
    }

    /**
     * Values for mState; the adapter only stores and reports them, and bindView does not read
     * them.
     */
    public static final int LIST_STATE_NORMAL = 0x00;
    public static final int LIST_STATE_DELETE = 0x01;

    private Context mContext;
    /**
     * Static, so every GroupsAdapter instance in the process shares one normal/delete state.
     */
    private static int mState = 0;

    /**
     * Picks the row layout in newView; the two-argument constructor leaves it false, which selects
     * group_entry.
     */
    private boolean isWhite;
    /**
     * Keyed by group id; bindView looks a group up here before querying the DAOs for its details.
     */
    HashMap<String, GroupDetail> groupList = new HashMap<String, GroupDetail>();

    /**
     * Class constructor
     * @param context   context
     * @param c cursor containing query result
     */
    public GroupsAdapter(final Context context, final Cursor c) {
        // FLAG_REGISTER_CONTENT_OBSERVER registers an observer on the cursor, so changes to its
        // content reach the adapter.
        super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mContext = context;
    }

    /**
     * Class constructor
     * @param context   context
     * @param c cursor containing query result
     * @param isWhite   TRUE if using white theme, FALSE otherwise
     */
    public GroupsAdapter(final Context context, final Cursor c, final boolean isWhite) {
        super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mContext = context;
        this.isWhite = isWhite;
    }

    /**
     * This function is where to bind the cursor to the data being viewed
     */
    @Override
    public void bindView(final View tv, final Context context, final Cursor cursor) {
        ViewHolder holder = (ViewHolder) tv.getTag();
        if(holder == null){
            holder = new ViewHolder();
            holder.pic = (ImageView)tv.findViewById(R.id.imageView1);
            holder.groupname = (TextView)tv.findViewById(R.id.userName);
            holder.owner = (TextView)tv.findViewById(R.id.textViewOwner);
            holder.number = (TextView)tv.findViewById(R.id.textViewNumMembers);
            holder.member = (TextView)tv.findViewById(R.id.textViewMembers);
            holder.textView1 = (TextView)tv.findViewById(R.id.textView1);
            tv.setTag(holder);
        }

        // The _id column carries the group id that every DAO lookup below uses.
        String jid = cursor.getString(cursor.getColumnIndex("_id"));
        String owner = null;

        GroupDetail group = groupList.get(jid);
        if( group == null ) {
            group = new GroupDetail();
            // A null owner id leaves owner null, and that later hides the owner label and its
            // caption.
            String ownerJid = GroupsDAO.getOwner(context, jid);

            if(ownerJid != null){
                owner = RosterDAO.getUsername(context, ownerJid);
                if(owner == null){
                    // not in the roster: fall back to the bare id of the owner
                    if(ownerJid.contains("@")){
                        // Example: an owner id of 'alice@host' with no roster entry is shown as
                        // 'alice'; an id without '@' is shown as it is.
                        ownerJid = ownerJid.split("@")[0];
                        if(ownerJid.startsWith(((BabbleIMApplication)context.getApplicationContext()).getUsername())){
                        }
                    }
                    owner = ownerJid;
                }
            }
            group.owner = owner;

            group.name = GroupsDAO.getGroupName(context, jid);
            Cursor participants = ParticipantsDAO.queryParticipant(context, jid);
            // The member count is the number of participant rows for the group; the cursor is
            // closed right after counting.
            group.member_numbers = participants.getCount();
            participants.close();
            // The icon is looked up by group name, not by group id.
            group.group_icon = GroupsDAO.getGroupIcon(context, group.name);

        }

        holder.groupname.setText(group.name);

        // The owner text and its caption, textView1, are shown or hidden together.
        if(group.owner != null){
            holder.owner.setText(group.owner);
            holder.owner.setVisibility(View.VISIBLE);
            holder.textView1.setVisibility(View.VISIBLE);
        }else{
            holder.owner.setVisibility(View.GONE);
            holder.textView1.setVisibility(View.GONE);
        }

        // A count of zero hides both the number and its label instead of showing 0.
        if(group.member_numbers != 0){
            holder.number.setText(group.member_numbers+"");
            holder.number.setVisibility(View.VISIBLE);
            holder.member.setVisibility(View.VISIBLE);
        }else{
            holder.number.setVisibility(View.GONE);
            holder.member.setVisibility(View.GONE);
        }

        // If the icon is null, the image is cleared, so a recycled row does not keep the previous
        // group's picture.
        holder.pic.setImageBitmap(group.group_icon);
    }

    /**
     * Create a new blank view for the user
     */
    @Override
    public View newView(final Context context, final Cursor cur, final ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view;
        // attachToRoot is false because the list adds the row itself; parent still supplies the
        // layout params.
        if (isWhite) {
             view = inflater.inflate(R.layout.group_entry_white, parent, false);
        } else {
             view = inflater.inflate(R.layout.group_entry, parent, false);
        }
        return view;
    }

    /**
     * Toggles the state of the adapter between LIST_STATE_NORMAL and LIST_STATE_DELETE
     * @param state unused
     */
    public void setListAdapterState(final int state) {
        // The argument is ignored, and each call flips the shared state: NORMAL becomes DELETE,
        // and a second call restores NORMAL. Then notifyDataSetChanged redraws the rows.
        if(mState == LIST_STATE_DELETE){
            Log.d("ViewPagerFragmentActivity", "LIST_STATE_NORMAL");
            mState = LIST_STATE_NORMAL;
        }else {
            Log.d("ViewPagerFragmentActivity", "LIST_STATE_DEELTE");
            mState = LIST_STATE_DELETE;
        }
        notifyDataSetChanged();
    }

    /**
     * @return  The state of the adapter.  LIST_STATE_NORMAL or LIST_STATE_DELETE
     */
    public int getListAdapterState() {
        return mState;
    }

    /**
     * Query method used to filter results.
     * @param constraint    Constraints used for the query
     */
    @Override
    public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
        // A provider set by the caller takes precedence; without one, the search falls back to
        // GroupsDAO with the constraint's text.
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }
        return GroupsDAO.filterSearch(mContext, constraint.toString());
    }

}
