/*
 * Declares one table, user_message_list, with seven columns described by DataBaseColumnConfig
 * entries. It turns message operations into selections and ContentValues for the inherited
 * insertItem, setItem, readAll and deleteItem. The visible and un_read flags are written and
 * matched as the strings "1" and "0". Reads only return visible rows, so hiding a sender's
 * messages removes them from getMessageList without deleting them.
 */
package com.example.MobilePhotokx.database;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public final class MessageProvider extends BsqDatabase {

    private static final String LOG_TAG = "FriendProvider";

    private static final String DB_NAME = "message_list.db";
    private static final int DB_VERSION = 1;

    public static final String TABLE_NAME = "user_message_list";
    public static final String COLUMN_SENDER_NO = "sender_no";
    public static final String COLUMN_SENDER_NAME = "sender_name";
    public static final String COLUMN_SEND_TIME = "send_time";
    public static final String COLUMN_RECEIVE_TIME = "receive_time";
    public static final String COLUMN_CONTEXT = "msg_context";
    public static final String COLUMN_UN_READ = "un_read";
    public static final String COLUMN_VISIBLE = "visible";

    /**
     * This one array is returned for every table name that getTableConfig is asked about.
     */
    private static final DataBaseColumnConfig[] mConfigList = new DataBaseColumnConfig[]{
            new DataBaseColumnConfig(DataBaseColumnConfig.COLUMN_DATA_TYPE_STRING, COLUMN_SENDER_NO),
            new DataBaseColumnConfig(DataBaseColumnConfig.COLUMN_DATA_TYPE_STRING, COLUMN_SENDER_NAME),
            new DataBaseColumnConfig(DataBaseColumnConfig.COLUMN_DATA_TYPE_STRING, COLUMN_SEND_TIME),
            new DataBaseColumnConfig(DataBaseColumnConfig.COLUMN_DATA_TYPE_LONG, COLUMN_RECEIVE_TIME),
            new DataBaseColumnConfig(DataBaseColumnConfig.COLUMN_DATA_TYPE_STRING, COLUMN_CONTEXT),
            new DataBaseColumnConfig(DataBaseColumnConfig.COLUMN_DATA_TYPE_BOOLEAN, COLUMN_UN_READ),
            new DataBaseColumnConfig(DataBaseColumnConfig.COLUMN_DATA_TYPE_BOOLEAN, COLUMN_VISIBLE)
    };

    public MessageProvider(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    @Override
    protected String[] getTableList() {
        return new String[]{TABLE_NAME};
    }

    @Override
    protected DataBaseColumnConfig[] getTableConfig(String tableName) {
        return mConfigList;
    }

    /**
     * Adds the visible flag to the caller's own ContentValues before inserting. A null argument
     * does nothing.
     */
    public void insertMessage(ContentValues contentValues, boolean visible) {
        if (contentValues != null) {
            contentValues.put(COLUMN_VISIBLE, visible ? "1" : "0");
            insertItem(TABLE_NAME, contentValues);
        }
    }

    /**
     * Sets the flag on every message from the sender. A null or empty number is ignored.
     */
    public void setMessageVisible(String bsqNo, boolean visible) {
        if (bsqNo != null && bsqNo.length() > 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_VISIBLE, visible ? "1" : "0");
            setItem(TABLE_NAME, contentValues, COLUMN_SENDER_NO + "=?", new String[]{bsqNo});
        }
    }

    /**
     * With unReadOnly set, the selection becomes "visible=? AND un_read=?" with {"1","1"}.
     * Otherwise only visible is matched. The result is null after an OutOfMemoryError or any other
     * exception.
     */
    public ArrayList<HashMap<String, Object>> getMessageList(boolean unReadOnly) {
        ArrayList<HashMap<String, Object>> ret = null;
        String selection;
        String[] selectionArgs;

        try {
            if (unReadOnly) {
                selection = COLUMN_VISIBLE + "=? AND " + COLUMN_UN_READ + "=?";
                selectionArgs = new String[]{"1", "1"};
            } else {
                selection = COLUMN_VISIBLE + "=?";
                selectionArgs = new String[]{"1"};
            }

            ret = readAll(TABLE_NAME, selection, selectionArgs, COLUMN_SEND_TIME, SORT_TYPE_DEC, 0, 0);

        } catch (java.lang.OutOfMemoryError e) {
            System.gc();
            ret = null;

        } catch (Exception e) {

        }

        return ret;
    }

    /**
     * A negative id leaves the selection and arguments null when they are passed to deleteItem.
     */
    public void deleteMessage(long id) {
        String selection = null;
        String[] whereArgs = null;

        if (id >= 0) {
            selection = "_id=?";
            whereArgs = new String[]{Long.toString(id)};
        }

        deleteItem(TABLE_NAME, selection, whereArgs);
    }

    /**
     * Deletes only rows whose content equals the given text exactly. A null text does nothing.
     */
    public void deleteMessageContext(String context) {
        if (context != null) {
            String selection = COLUMN_CONTEXT + "=?";
            String[] whereArgs = new String[]{context};

            deleteItem(TABLE_NAME, selection, whereArgs);
        }
    }

    /**
     * Removes every message from the sender. A null or empty number is ignored.
     */
    public void deleteMessage(String bsqNo) {
        if (bsqNo != null && bsqNo.length() > 0) {
            deleteItem(TABLE_NAME, COLUMN_SENDER_NO + "=?", new String[]{bsqNo});
        }
    }

    /**
     * For id 5, the where clause is "_id=? AND un_read=?" with {"5","1"}. A negative id clears the
     * flag on every unread row.
     */
    public void clearUnReadFlag(long id) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_UN_READ, "0");

        String whereClause;
        String[] whereArgs;

        if (id >= 0) {
            whereClause = "_id=? AND " + COLUMN_UN_READ + "=?";
            whereArgs = new String[]{Long.toString(id), "1"};
        } else {
            whereClause = COLUMN_UN_READ + "=?";
            whereArgs = new String[]{"1"};
        }

        setItem(TABLE_NAME, contentValues, whereClause, whereArgs);
    }
}
