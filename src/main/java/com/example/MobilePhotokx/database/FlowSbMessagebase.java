/*
 * Stores comment messages for each picture in a separate SQLite database, sub_message.db, keyed by
 * pic_id. InsertItem adds one message from a map, GetMessageList returns a picture's messages
 * oldest first, with create_time changed into text from FormatterTime.GetDistance, and ClearTable
 * removes every message for one picture.
 */
package com.example.MobilePhotokx.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.MobilePhotokx.tools.FormatterTime;

import java.util.ArrayList;
import java.util.HashMap;

public class FlowSbMessagebase extends SQLiteOpenHelper {
	private String[] colum_name;
	private static final String TABLE_NAME = "message_sb_list";
	private static final String DATABASE_NAME = "sub_message.db";
	private Context mContext;
	public FlowSbMessagebase(Context context){
		super(context, DATABASE_NAME, null, 1);
		// Index 3 (create_time) is the column that gets time formatting in GetMessageList, so it
		// must stay at that position.
		colum_name = new String[]{"_id","pic_id","message","create_time","sender"};
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		String sql = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"pic_id INTEGER not null,"
				+"message text not null,"
				+"create_time datetime not null,"
				+"sender varchar(11) not null)";
		sqLiteDatabase.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	}
	public ArrayList<HashMap<String, Object>> GetMessageList(String pic_id){
		ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String,Object>>();
		SQLiteDatabase sdb = this.getReadableDatabase();
		// Sorting is done on the stored create_time values, before they are changed into relative
		// text, so the order stays by time. _id is left out of each map.
		String sql = "select * from "+TABLE_NAME+" where pic_id=? ORDER BY create_time ASC";
		Cursor cursor = sdb.rawQuery(sql, new String[]{String.valueOf(pic_id)});
		int count = cursor.getCount();
		if(count>0){
			HashMap<String, Object> tmp = new HashMap<String, Object>();
			if(cursor.moveToFirst()){
				do{
					tmp = new HashMap<String, Object>();
					int len = colum_name.length;
					for(int i=1;i<len;i++){
						if(i==3){
							String str_time = cursor.getString(cursor.getColumnIndex(colum_name[i]));
							// create_time must be numeric text, or Long.valueOf throws
							// NumberFormatException.
							String p_time = new FormatterTime().GetDistance(Long.valueOf(str_time));
							tmp.put(colum_name[i], p_time);
						}
						else{
							tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
						}
					}
					mList.add(tmp);
				}while(cursor.moveToNext());
			}
		}
		cursor.close();
		sdb.close();
		return mList;
	}
	
	/**
	 * Reads message, create_time and sender with toString, so each of these keys must be present
	 * and non-null; pic_id comes from the argument, not from the map.
	 */
	public void InsertItem(HashMap<String, Object> tmp,String pic_id){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("pic_id", pic_id);
		values.put("message", tmp.get("message").toString() );
		values.put("create_time", tmp.get("create_time").toString());
		values.put("sender", tmp.get("sender").toString());
		db.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * Deletes only the rows for the given pic_id; messages for other pictures stay.
	 */
	public void ClearTable(String pic_id){
		SQLiteDatabase sdb = this.getWritableDatabase();
		String whereClause = "pic_id=?";
		String[] whereArgs = {pic_id};
		sdb.delete(TABLE_NAME, whereClause, whereArgs);
		sdb.close();
	}

}
