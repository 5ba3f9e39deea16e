/*
 * Static helpers over chat-room rows at ChatroomsProvider.CONTENT_URI, keyed by the room jid in
 * _id with a name and a timestamp. A null timestamp marks a room as only available. Once
 * updateChatroom sets a timestamp, the room moves to the joined list, since the available and
 * joined queries split rooms on that column. bulkInsertChatrooms merges a fetched room list by
 * inserting unknown jids and refreshing names of known ones. getChatroomIcon maps the part of a
 * jid before "@" to a bundled drawable through chatroomIconMap.
 */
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
import com.elvitro.heyu.provider.ChatroomsProvider;
import com.elvitro.heyu.services.constants.IMConstants;
import com.elvitro.heyu.services.managers.IMChatRoomManager;
import com.elvitro.heyu.views.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatroomsDAO {
    private static final String TAG = ChatroomsDAO.class.getSimpleName();

    /**
     * Keys are the local part of a room jid, and values are drawable resource ids. The map is
     * filled once in the static block below and is public and mutable.
     */
    public static final HashMap<String,Integer> chatroomIconMap = new HashMap<>();
    static {
        chatroomIconMap.put("fashion", R.drawable.chatroom_fashion);
        chatroomIconMap.put("foodies", R.drawable.chatroom_foodie);
        chatroomIconMap.put("gaming", R.drawable.chatroom_gaming);
        chatroomIconMap.put("gimik", R.drawable.chatroom_gimik);
        chatroomIconMap.put("matchmaker", R.drawable.chatroom_match);
        chatroomIconMap.put("meetup", R.drawable.chatroom_meetup);
        chatroomIconMap.put("sale", R.drawable.chatroom_sale);
        chatroomIconMap.put("showbiz", R.drawable.chatroom_showbiz);
        chatroomIconMap.put("sports", R.drawable.chatroom_sports);
        chatroomIconMap.put("travel", R.drawable.chatroom_travel);
    }

    public static Cursor queryChatrooms(Context context) {
        // Sorts by timestamp, newest first, and breaks ties by name.
        return context.getContentResolver().query(
                ChatroomsProvider.CONTENT_URI,
                null,
                null,
                null,
                "timestamp DESC, name ASC"
                );
    }
    public static Cursor queryAvailableChatrooms(Context context) {
        // Rooms never given a timestamp, newest _id first.
        return context.getContentResolver().query(
                ChatroomsProvider.CONTENT_URI,
                null,
                "timestamp is null",
                null,
                "_id DESC"
        );
    }
    public static Cursor queryJoinedRooms(Context context) {
        // Rooms that have a timestamp, which updateChatroom sets, listed alphabetically.
        return context.getContentResolver().query(
                ChatroomsProvider.CONTENT_URI,
                null,
                "timestamp is not null",
                null,
                "name ASC"
        );
    }

    public static Cursor filterSearch(Context context, String value) {
        // Substring match on the room name, with the search text wrapped in "%" for LIKE.
        return context.getContentResolver().query(
                ChatroomsProvider.CONTENT_URI,
                null,
                "name LIKE ?",
                new String[] {"%" + value + "%"},
                null
                );
    }

    //inserts chatroom bare js pairs (got from array of objects)
    public static int bulkInsertChatrooms(Context context, ArrayList<IMChatRoomManager.RoomObject> objects) {
        int insertCount = 0;
        // Existence decides per room between an insert and a name-only update, and only inserts
        // are counted. For example, three rooms of which one is already stored make the method
        // return 2. Each room costs one query plus one write.
        for (int i = 0; i < objects.size(); i++) {
            IMChatRoomManager.RoomObject object = objects.get(i);
            // chatroomExists completes a bare jid with IM_CHATROOM_SUFFIX for the check, while the
            // insert below stores object.jid exactly as passed.
            if (!chatroomExists(context, object.jid)) {
                ContentValues value = new ContentValues();
                value.put("_id", object.jid);
                value.put("name", object.name);
                Log.i(TAG, "inserting " + object.name);
                insertCount++;
                context.getContentResolver().insert(ChatroomsProvider.CONTENT_URI, value);
            }
            else {
                ContentValues value = new ContentValues();
                value.put("name", object.name);
                context.getContentResolver().update(
                        ChatroomsProvider.CONTENT_URI,
                        value,
                        "_id = ?",
                        new String[] {object.jid}
                );
            }
        }
        return insertCount;
    }

    //inserts chatroom bare js pairs
    public static Uri insertChatroom(Context context, String jid, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", jid);
        // The name is omitted when it is null or empty, leaving that column to whatever the
        // provider stores by default.
        if(!TextUtils.isEmpty(name) ) {
            values.put("name", name);
        }
        return context.getContentResolver().insert(ChatroomsProvider.CONTENT_URI, values);
    }

    //updates the chatroom timestamp
    public static void updateChatroom(Context context, String jid, String timeStamp) {
        ContentValues values = new ContentValues();
        // Setting a timestamp turns the room into a joined room for queryJoinedRooms and takes it
        // out of queryAvailableChatrooms.
        values.put("timestamp", timeStamp);
        context.getContentResolver().update(
                ChatroomsProvider.CONTENT_URI, values,
                "_id = ? ",
                new String[]{jid}
        );
    }

    public static int deleteChatrooms(Context context) {
        Log.i(TAG,"deleting all chatroom");
        return context.getContentResolver().delete(ChatroomsProvider.CONTENT_URI,null,null);
    }

    public static int deleteChatroom(Context context, String jid) {
        Log.i(TAG, "deleting " + jid);
        // A bare room name gets IM_CHATROOM_SUFFIX so it matches the stored _id. jid must not be
        // null.
        if(!jid.contains("@")){
            jid += IMConstants.IM_CHATROOM_SUFFIX;
        }
        return context.getContentResolver().delete(
                ChatroomsProvider.CONTENT_URI,
                "_id = ?",
                new String[] {jid}
        );
    }

    public static boolean chatroomExists(Context context, String jid) {
        if(!jid.contains("@")){
            jid += IMConstants.IM_CHATROOM_SUFFIX;
        }
        Cursor cursor = context.getContentResolver().query(
                ChatroomsProvider.CONTENT_URI,
                new String[]{"_id"},
                "_id = ?",
                new String[]{jid},
                null
        );
        // moveToFirst is true exactly when a row with this _id exists.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

      public static String getChatroomName(Context context, String jid){
          if(!jid.contains("@")){
              jid += IMConstants.IM_CHATROOM_SUFFIX;
          }
          Cursor cursor = context.getContentResolver().query(
                  ChatroomsProvider.CONTENT_URI,
                  new String[]{"name"},
                  "_id = ?",
                  new String[]{jid},
                  null);
          // The finally block closes the cursor on both return paths.
          try {
              if(cursor.moveToFirst()){
                  return cursor.getString(cursor.getColumnIndex("name"));
              } else{
                  // An unknown room yields a fixed placeholder string rather than null, so callers
                  // cannot detect a missing room by checking for null.
                  return "Imakuni's Room!?";
              }
          } finally {
              cursor.close();
          }
      }

      public static Bitmap getChatroomIcon(Context context, String jid) {
          // Splitting on "@" keeps the local part, e.g. "sports@host" gives "sports", which maps
          // to R.drawable.chatroom_sports. A jid without "@" is used whole.
          String name = jid.split("@")[0];
          Integer iconId = chatroomIconMap.get(name);
          // Names missing from chatroomIconMap fall back to the travel drawable. Both branches
          // pass the decoded bitmap through RoundedImageView.getCroppedBitmap with its own width.
          if(iconId == null) {
              Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.chatroom_travel);
              return RoundedImageView.getCroppedBitmap(bitmap, bitmap.getWidth());
          }
          else{
              Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconId);
              return RoundedImageView.getCroppedBitmap(bitmap, bitmap.getWidth());
          }
      }

}
