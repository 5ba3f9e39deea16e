package com.elvitro.heyu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.elvitro.heyu.R;
import com.elvitro.heyu.provider.GroupsProvider;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.views.RoundedImageView;

/**
 * This class performs CRUD operations and helper methods used for saving and retrieving
 * group chat information into the phone's content provider.
 *
 */
public class GroupsDAO {

    private static final String TAG = GroupsDAO.class.getSimpleName();

    /**
     * Returns every saved group sorted by display_name A to Z. The caller owns the returned
     * cursor.
     */
    public static Cursor gueryGroups(Context context) {
        return context.getContentResolver().query(GroupsProvider.CONTENT_URI, null, null, null,
                "display_name ASC");
    }

    /**
     * The search text is wrapped in % on both sides, so it matches any group whose _id contains it
     * anywhere. For example, "abc" matches "xabcy@host". An empty search matches every row. Any %
     * or _ inside searchQuery acts as an SQL LIKE wildcard.
     */
    public static Cursor filterSearch(Context context, String searchQuery) {
        return context.getContentResolver().query(GroupsProvider.CONTENT_URI, null,
                "_id LIKE ?", new String[]{"%" + searchQuery + "%"}, null);
    }

    /*
     * inserts group chat info
     *
     * @param id Group chat jid
     * @param display_name Group chat room's subject or name
     *
     * @return the Uri returned is the URI of the new row.
     */
    public static Uri insertGroup(Context context, String id, String display_name, String owner) {
        // _id is always written. display_name is left out when it is null or empty, and owner is
        // left out when it is null, so this insert does not write those columns.
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", id);
        if (!TextUtils.isEmpty(display_name)) {
            initialValues.put("display_name", display_name);
        }
        if (owner != null) {
            initialValues.put("owner", owner);
        }
        // insert into the groups content provider
        return context.getContentResolver().insert(GroupsProvider.CONTENT_URI, initialValues);
    }

    /**
     * deletes all saved information of group chats
     *
     * @return number of rows deleted
     */
    public static int deleteGroups(Context context) {
        Log.i(TAG, "deleting all rooms");
        return context.getContentResolver().delete(GroupsProvider.CONTENT_URI, null,
                null);
    }

    /*
     * deletes group chat info
     *
     * @param id Group chat jid or group id
     *
     * @return number of rows deleted
     */
    public static int deleteGroup(Context context, String id) {
        Log.i(TAG, "deleting " + id);
        // A bare group id has no "@", so IMConstants.IM_GROUP_SUFFIX is appended to match the full
        // jid stored in _id. An id that already contains "@" is used as is. A null id throws
        // NullPointerException here.
        if (!(id.contains("@"))) {
            id = id + IMConstants.IM_GROUP_SUFFIX;
        }
        return context.getContentResolver().delete(GroupsProvider.CONTENT_URI,
                "_id = ?", new String[]{id});
    }

    /*
     * checks if the group chat exists in the phone's content provider
     *
     * @param id Group chat jid or group id
     *
     * @return true if there is a match, false if there is no match
     */
    public static boolean groupExists(Context context, String id) {
        // Uses the same id normalisation as deleteGroup, so a bare group id and its full jid find
        // the same row.
        if (!(id.contains("@"))) {
            id = id + IMConstants.IM_GROUP_SUFFIX;
        }
        Cursor cursor = context.getContentResolver().query(GroupsProvider.CONTENT_URI,
                new String[]{"_id"},
                "_id = ?",
                new String[]{id}, null);
        // True only when at least one row has exactly this _id.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /*
     * retrieves the group chat's name
     *
     * @param id Group chat jid or group id
     *
     * @return String value of group chat's display name
     */
    public static String getGroupName(Context context, String id) {
        // Uses the same id normalisation as deleteGroup.
        if (!(id.contains("@"))) {
            id = id + IMConstants.IM_GROUP_SUFFIX;
        }
        Cursor cursor = context.getContentResolver().query(GroupsProvider.CONTENT_URI,
                new String[]{"display_name"},
                "_id = ?",
                new String[]{id}, null);
        // Returns the literal text "Group does not exist" when no row matches, never null for a
        // missing group. A stored null display_name is returned as null.
        String groupName = "";
        if (cursor.moveToFirst()) {
            groupName = cursor.getString(cursor.getColumnIndex("display_name"));
        } else {
            groupName = "Group does not exist";
        }
        cursor.close();
        return groupName;
    }

    /*
     * retrieves the group chat's owner
     *
     * @param id Group chat jid or group id
     *
     * @return String value of group chat's owner
     */
    public static String getOwner(Context context, String id) {
        // Uses the same id normalisation as deleteGroup.
        if (!(id.contains("@"))) {
            id = id + IMConstants.IM_GROUP_SUFFIX;
        }
        Cursor cursor = context.getContentResolver().query(GroupsProvider.CONTENT_URI,
                new String[]{"owner"},
                "_id = ?",
                new String[]{id}, null);
        // Stays null when no row matches.
        String groupOwner = null;
        if (cursor.moveToFirst()) {
            groupOwner = cursor.getString(cursor.getColumnIndex("owner"));
        }
        cursor.close();
        return groupOwner;
    }

    /*
     * updates the group chat's owner
     *
     * @param id Group chat jid
     * @param owner Group chat's new owner
     */
    public static void setOwner(Context context, String id, String owner) {
        // The id is used as is, with no suffix added, so it must already be the full group jid to
        // match _id.
        ContentValues groupValues = new ContentValues();
        groupValues.put("owner", owner);
        // update the groups content provider
        context.getContentResolver().update(GroupsProvider.CONTENT_URI, groupValues,
                "_id = ?", new String[]{id});
    }

    /*
     * updates the group chat's name
     *
     * @param id Group chat jid
     * @param subject Group chat's new name
     */
    public static void setGroupName(Context context, String id, String subject) {
        // The id is used as is, with no suffix added, so it must already be the full group jid to
        // match _id.
        ContentValues groupValues = new ContentValues();
        groupValues.put("display_name", subject);
        // update the groups content provider
        context.getContentResolver().update(GroupsProvider.CONTENT_URI, groupValues,
                "_id = ?", new String[]{id});
    }

    /*
     * retrieves the group chat's icon
     *
     * @param groupName Group chat room's subject or name
     *
     * @return group chat icon based on the string value's last character
     */
    public static Bitmap getGroupIcon(Context context, String groupName) {
        Bitmap icon = null;
        Bitmap roundedicon = null;
        // A null or empty name falls back to the chick_8 drawable.
        if (groupName == null || groupName.length() == 0) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.chick_8);
            roundedicon = RoundedImageView.getCroppedBitmap(icon, icon.getWidth());
            return roundedicon;
        }
        int resid = 0;
        // The icon depends only on the char code of the last character mod 7, so the same name
        // always gets the same icon. For example, 'A' is 65 and 65 % 7 = 2, which selects group_3.
        // A remainder of 6 falls to the default, group_8.
        char c = groupName.charAt(groupName.length() - 1);
        switch (c % 7) {
            case 0:
                resid = R.drawable.group_1;
                break;
            case 1:
                resid = R.drawable.group_2;
                break;
            case 2:
                resid = R.drawable.group_3;
                break;
            case 3:
                resid = R.drawable.group_5;
                break;
            case 4:
                resid = R.drawable.group_6;
                break;
            case 5:
                resid = R.drawable.group_7;
                break;
            default:
                resid = R.drawable.group_8;
                break;
        }

        icon = BitmapFactory.decodeResource(context.getResources(), resid);
        // The bitmap is cropped round, using its own width as the size.
        roundedicon = RoundedImageView.getCroppedBitmap(icon, icon.getWidth());
        return roundedicon;
    }
}
