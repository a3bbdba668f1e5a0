/*
 * Keeps a local SQLite table of picture feed entries and turns its rows into string-keyed maps for
 * callers. InsertFlowItem copies one entry map into a row, skipping any pic_id already present,
 * and the readers return each row with take_time rewritten by FormatterTime.GetDistance,
 * sender_number left-padded to six digits and an extra "expanded" key. The update methods change
 * the praise count and flag by picture, or the follow flag for every row from one sender. Each
 * public method opens its own database handle and closes it before returning.
 */
package com.example.MobilePhotokx.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.example.MobilePhotokx.tools.FormatterTime;

import java.util.ArrayList;
import java.util.HashMap;

public class FlowSbPhotobase extends SQLiteOpenHelper {

    private Context mContext;
    /**
     * The SQL strings below spell out "flow_sub_list" instead of using this constant, so a rename
     * has to change both.
     */
    private static final String TABLE_NAME = "flow_sub_list";
    /**
     * Readers and onCreate pick columns by position: index 0 "_id" is skipped by every loop, index
     * 3 is the stored time and index 9 the sender number, so reordering this array changes which
     * column gets special handling.
     */
    private String[] column_name =
            {"_id", "pic_id","pic_url", "take_time", "collect_num",  "message", "sender","praised","followed","sender_number","pic_index","money","location"};


    public FlowSbPhotobase(Context context) {
        // Version 1 with an empty onUpgrade, so raising it runs no migration and existing tables
        // stay as they are.
        super(context, "picture_bsq_sub_list.db", null,1);
        mContext=context;
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        String sql = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + column_name[1]+" INTEGER not null,"
                + column_name[2]+" text not null,"
                + column_name[3]+" datetime not null,"
                + column_name[4]+" INTEGER DEFAULT '0',"
                + column_name[5]+" text DEFAULT '',"
                + column_name[6]+" varchar(100) DEFAULT '',"
                + column_name[7]+" boolean DEFAULT '0',"
                + column_name[8]+" boolean DEFAULT '0',"
                + column_name[9]+" varchar(100) DEFAULT '',"
                + column_name[10]+" int DEFAULT '0',"
                + column_name[11]+" int DEFAULT '0',"
                + column_name[12]+" varchar(100) DEFAULT ''"
                +")";


        // Defaults are given as quoted strings; numeric-typed columns such as praised then read
        // back as "0" through getString.
        sqLiteDatabase.execSQL(sql);

        // Runs FlowMessagebase's onCreate against this same database, so whatever it builds lives
        // in this file and is made only when this file is first created.
        FlowMessagebase flow_message = new FlowMessagebase(mContext);
        flow_message.onCreate(sqLiteDatabase);


    }

    /**
     * Returns every row with String values; the query has no ORDER BY, so pic_index is stored but
     * not used for sorting here, and an empty table gives an empty list.
     */
    public ArrayList<HashMap<String,String>> GetAllImageList()
    {
        ArrayList<HashMap<String, String>> mlist = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase sdb = getReadableDatabase();
        String sql = "select * from flow_sub_list";
        Cursor cursor = sdb.rawQuery(sql,null);
        int count = cursor.getCount();
        if(count>0)
        {
            HashMap<String,String> tmp = new HashMap<>();
            if (cursor.moveToFirst())
            {
                do {
                    HashMap<String,String> row = new HashMap<>();
                    int len = column_name.length;
                    for(int i = 1; i < len; i++)
                    {
                        if(i == 3)
                        {
                            String str_time = cursor.getString(cursor.getColumnIndex(column_name[i]));
                            // take_time must hold digits only: Long.valueOf throws
                            // NumberFormatException on any other text, including an empty string.
                            String p_time = new FormatterTime().GetDistance(Long.valueOf(str_time));
                            row.put(column_name[i],p_time);
                        }
                        else if(i == 9)
                        {
                            // pad the sender number with leading zeros to six digits
                            String sender_number = cursor.getString(cursor.getColumnIndex(column_name[i]));
                            // Worked example: "42" becomes "000042", the column default "" becomes
                            // "000000", and "1234567" is left unchanged because only shorter
                            // values are padded.
                            while(sender_number.length() < 6)
                            {
                                sender_number = "0" + sender_number;
                            }
                            row.put(column_name[i], sender_number);
                            // Logs the padded value at error level under the tag "sender_num_get".
                            Log.e("sender_num_get",row.get(column_name[9]));
                        }else
                            {
                                row.put(column_name[i], cursor.getString(cursor.getColumnIndex(column_name[i])));
                            }

                    }
                    // "expanded" is not a table column; each row map gets it as "0" for the caller
                    // to change.
                    row.put("expanded","0");
                    mlist.add(row);
                }while (cursor.moveToNext());
            }

        }
        cursor.close();
        sdb.close();

        return mlist;
    }

    /**
     * Same row mapping as GetAllImageList but with Object values and no logging; every value
     * placed in the map is still a String.
     */
    public ArrayList<HashMap<String,Object>> GetAllImageItem()
    {
        ArrayList<HashMap<String, Object>> mlist = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase sdb = getReadableDatabase();
        String sql = "select * from flow_sub_list";
        Cursor cursor = sdb.rawQuery(sql,null);
        int count = cursor.getCount();
        if(count>0)
        {
            HashMap<String,Object> tmp = new HashMap<>();
            if (cursor.moveToFirst())
            {
                do {
                    HashMap<String,Object> row = new HashMap<>();
                    int len = column_name.length;
                    for(int i = 1; i < len; i++)
                    {
                        if(i == 3)
                        {
                            String str_time = cursor.getString(cursor.getColumnIndex(column_name[i]));
                            String p_time = new FormatterTime().GetDistance(Long.valueOf(str_time));
                            row.put(column_name[i],p_time);
                        }else if(i == 9)
                        {
                            String sender_number = cursor.getString(cursor.getColumnIndex(column_name[i]));
                            while(sender_number.length() < 6)
                            {
                                sender_number = "0" + sender_number;
                            }
                            row.put(column_name[i], sender_number);
                        }
                        else{
                            row.put(column_name[i], cursor.getString(cursor.getColumnIndex(column_name[i])));
                        }
                    }
                    row.put("expanded","0");
                    mlist.add(row);
                }while (cursor.moveToNext());
            }

        }
        cursor.close();
        sdb.close();

        return mlist;
    }

    /**
     * Only the first matching row is read; with no match the returned map is empty, and
     * InsertFlowItem keeps pic_id to at most one row when rows are added through it.
     */
    public HashMap<String,String> GetItemByPicID(String pic_id)
    {
        HashMap<String ,String> tmp = new HashMap<>();

        SQLiteDatabase sdb = getReadableDatabase();
        String sql = "select * from flow_sub_list where pic_id=?";

        Cursor cursor = sdb.rawQuery(sql,new String[]{pic_id});
        if (cursor.moveToFirst())
        {
            int len = column_name.length;
            for(int i = 1; i <  len;i++)
            {
                if(i == 3)
                {
                    String str_time = cursor.getString(cursor.getColumnIndex(column_name[i]));
                    String p_time = new FormatterTime().GetDistance(Long.valueOf(str_time));
                    tmp.put(column_name[i],p_time);
                }else if(i == 9)
                {
                    String sender_number = cursor.getString(cursor.getColumnIndex(column_name[i]));
                    while(sender_number.length() < 6)
                    {
                        sender_number = "0" + sender_number;
                    }
                    tmp.put(column_name[i], sender_number);
                    Log.e("sender_num_get",tmp.get(column_name[9]));
                }
                else
                    {
                        tmp.put(column_name[i], cursor.getString(cursor.getColumnIndex(column_name[i])));
                    }
            }
        }

        cursor.close();
        sdb.close();

        return tmp;
    }

    /**
     * Several rows can share a sender number, and only the first one SQLite returns is mapped.
     */
    public HashMap<String,String> GetItemByUserNum(String sender_num)
    {


        HashMap<String ,String> tmp = new HashMap<>();

        SQLiteDatabase sdb = getReadableDatabase();
        String sql = "select * from flow_sub_list where sender_number=?";

        // Matches against the stored, unpadded text, so "42" finds a row while the padded "000042"
        // handed out by the readers does not.
        Cursor cursor = sdb.rawQuery(sql,new String[]{sender_num});
        if (cursor.moveToFirst())
        {
            int len = column_name.length;
            for(int i = 1; i <  len;i++)
            {
                if(i == 3)
                {
                    String str_time = cursor.getString(cursor.getColumnIndex(column_name[i]));
                    String p_time = new FormatterTime().GetDistance(Long.valueOf(str_time));
                    tmp.put(column_name[i],p_time);
                }else if(i == 9)
                {
                    String sender_number = cursor.getString(cursor.getColumnIndex(column_name[i]));
                    while(sender_number.length() < 6)
                    {
                        sender_number = "0" + sender_number;
                    }
                    tmp.put(column_name[i], sender_number);
                    Log.e("sender_num_get",tmp.get(column_name[9]));
                }
                else
                    {
                        tmp.put(column_name[i], cursor.getString(cursor.getColumnIndex(column_name[i])));
                    }
            }
        }

        cursor.close();
        sdb.close();

        return tmp;
    }

    /**
     * Expects String values under pic_id, pic_url, take_time, z_num, message, sender, praised and
     * followed, an Integer under "Moneys" and any non-null object under sender_number; a wrong
     * type throws ClassCastException and a null praised, followed, sender_number or Moneys throws
     * NullPointerException.
     */
    public void InsertFlowItem(HashMap<String, Object> hashMap,int index)
    {
        String pic_id = (String)hashMap.get("pic_id");

        // A pic_id that already has a row is skipped without error, so re-inserting the same entry
        // never changes or duplicates it.
        if(!Has_Imported(pic_id))
        {
            SQLiteDatabase sdb = getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("pic_id", (String) hashMap.get("pic_id"));
            contentValues.put("pic_url", (String) hashMap.get("pic_url"));
            contentValues.put("take_time", (String) hashMap.get("take_time"));
            // The incoming count arrives under "z_num" and is stored as collect_num.
            contentValues.put("collect_num", (String) hashMap.get("z_num"));
            contentValues.put("message", (String) hashMap.get("message"));
            contentValues.put("sender", (String) hashMap.get("sender"));
            // toString lets a numeric sender number be stored as text, so 42 is written as "42"
            // and padded only when read.
            String number = hashMap.get("sender_number").toString();
            contentValues.put("sender_number", number);
            String praised = (String) hashMap.get("praised");
            // Only the exact string "0" maps to 0; "1", "true" or any other text is stored as 1.
            int is_praised = 1;
            if (praised.equals("0")) {
                is_praised = 0;
            }
            int is_followed = 1;
            if (((String) hashMap.get("followed")).equals("0")) {
                is_followed = 0;
            }

            contentValues.put("praised", is_praised);

            contentValues.put("followed", is_followed);
            // index is written as pic_index and is not checked for uniqueness.
            contentValues.put("pic_index", index);
            contentValues.put("money",((Integer)hashMap.get("Moneys")).intValue());

            String location = (String)hashMap.get("location");
            contentValues.put("location",location);

            sdb.insert(TABLE_NAME, null, contentValues);
            sdb.close();
        }


    }

    /**
     * Counts rows with this pic_id and reports true when the count is above zero.
     */
    private boolean Has_Imported(String pic_id)
    {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "select count(*) from flow_sub_list where pic_id=?";
        Cursor cursor = db.rawQuery(sql,new String[]{pic_id});
        if(cursor.moveToFirst())
        {
            // The column is looked up by the literal name "count(*)", which is how SQLite names
            // the unaliased aggregate.
            int count = cursor.getInt(cursor.getColumnIndex("count(*)"));
            if(count > 0)
            {
                cursor.close();
                db.close();
                return true;
            }
        }
        cursor.close();
        db.close();
        return  false;
    }

    /**
     * Sets collect_num to num and praised to 1 on every row with this pic_id; it never sets
     * praised back to 0.
     */
    public void UpdatePraiseNumber(String pic_id,int num)
    {
        SQLiteDatabase sdb = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("collect_num", num);
        contentValues.put("praised",1);
        String whereClause = "pic_id=?";
        String[] whereArgs = {pic_id};
        sdb.update(TABLE_NAME, contentValues,whereClause,whereArgs);
        sdb.close();
    }

    /**
     * Every row from this sender gets the same flag, so following one picture's sender marks all
     * of that sender's pictures.
     */
    public void UpdateFollowState(String sender_num, boolean is_followed)
    {
        SQLiteDatabase sdb = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // ContentValues stores a Boolean as 1 or 0, the same values InsertFlowItem writes.
        contentValues.put("followed",is_followed);
        String whereClause = "sender_number=?";
        // As with GetItemByUserNum, sender_num must be the stored unpadded text to match.
        String[] whereArgs = {sender_num};
        sdb.update(TABLE_NAME,contentValues,whereClause,whereArgs);
        sdb.close();

    }

    /**
     * Removes the row for one pic_id; a pic_id with no row changes nothing.
     */
    public void DeleteRecord(String pic_id)
    {
        SQLiteDatabase sdb = getWritableDatabase();
        String whereClause ="pic_id=?";
        String[] whereArgs = {pic_id};
        sdb.delete(TABLE_NAME,whereClause,whereArgs);
        sdb.close();
    }

    /**
     * Empties only this table; FlowMessagebase's table in the same file keeps its rows, and
     * AUTOINCREMENT keeps counting from the highest _id already used instead of restarting.
     */
    public void ClearTable()
    {
        SQLiteDatabase sdb = getWritableDatabase();
        String sql = "Delete from flow_sub_list";
        sdb.execSQL(sql);
        sdb.close();
    }

    /**
     * Left empty, so the schema built in onCreate is never migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
