/*
 * Caches feed pictures in a local SQLite database, flow_list.db, as one row per picture in the
 * flow_list table. Rows come from caller-built maps through InsertFlowItem, which skips any pic_id
 * already stored. The read methods turn each row into a map of strings: they leave out _id, change
 * take_time into text from FormatterTime.GetDistance and left-pad sender_number with zeros. Praise
 * and follow updates change stored rows in place. Each method opens its own database handle and
 * closes it before returning.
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

public class FlowPhotobase extends SQLiteOpenHelper{
	private static final String TABLE_NAME = "flow_list";
	private static final String DATABASE_NAME = "flow_list.db";
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	/**
	 * Column order matters: the read loops start at index 1 to skip _id, and they pick out index 3
	 * (take_time) and index 9 (sender_number) by position, so reordering this array changes which
	 * column gets special handling.
	 */
	private String[] column_name;

	private Context mContext;
	public FlowPhotobase(Context context){
		super(context,DATABASE_NAME,null,1);
		column_name = new String[]{"_id","pic_id","pic_url","take_time","collect_num","message","sender","praised","followed","sender_number","pic_index","money","location","total_pic"};
		this.mContext = context;
	}
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase){
		String sql = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"pic_id INTEGER not null," +
				"pic_url text not null," +
				"take_time datetime not null," +
				"collect_num INTEGER DEFAULT '0'," +
				"message text DEFAULT ''," +
				"sender varchar(100) DEFAULT ''," +
				"praised boolean DEFAULT '0'," +
				"followed boolean DEFAULT '0'," +
				"sender_number varchar(100) DEFAULT ''," +
				"pic_index int DEFAULT '0'," +
				"money int DEFAULT '0'," +
				"location varchar(100) DEFAULT ''," +
				"total_pic INTEGER  DEFAULT '0')";
		sqLiteDatabase.execSQL(sql);

        // Runs FlowMessagebase's onCreate on this same database, so whatever it creates is built
        // inside flow_list.db when this database file is first created.
        FlowMessagebase flowMessagebase = new FlowMessagebase(mContext);
        flowMessagebase.onCreate(sqLiteDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	}
	
	/**
	 * Builds one map per stored row, with every column but _id. An empty table gives an empty
	 * list.
	 */
	public ArrayList<HashMap<String, String>> GetAllImageList(){
		ArrayList<HashMap<String, String>> mlist = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase sdb = this.getReadableDatabase();
		String sql = "select * from "+TABLE_NAME;
		Cursor cursor = sdb.rawQuery(sql, null);
		int count = cursor.getCount();
		if(count>0){
			HashMap<String, String> tmp = new HashMap<String, String>();
			if(cursor.moveToFirst()){
				do{
					tmp = new HashMap<String, String>();
					int len = column_name.length;
					for(int i=1;i<len;i++){
						if(i==3){
							String str_time = cursor.getString(cursor.getColumnIndex(column_name[i]));
							// take_time must hold a numeric string; a value that is not numeric
							// makes Long.valueOf throw NumberFormatException.
							String p_time = new FormatterTime().GetDistance(Long.valueOf(str_time));
							tmp.put(column_name[i], p_time);
						}
						else if(i==9){
							String sender_number = cursor.getString(cursor.getColumnIndex(column_name[i]));
							// Pads the number to at least six characters: "42" becomes "000042",
							// while "1234567" stays as it is.
							while (sender_number.length()<6)
								sender_number = '0'+sender_number;
							tmp.put(column_name[i], sender_number);
							Log.e("sender_num_get",tmp.get(column_name[9]));
						}
						else{
							tmp.put(column_name[i], cursor.getString(cursor.getColumnIndex(column_name[i])));
						}
					}
					// "expanded" is not a table column; each row map starts with it set to "0".
					tmp.put("expanded", "0");
					mlist.add(tmp);
				}while(cursor.moveToNext());
			}
		}
		cursor.close();
		sdb.close();
		return mlist;
	}
	
	/**
	 * Builds the same row maps as GetAllImageList, typed as String to Object for callers that need
	 * Object values; the values put in are still all strings.
	 */
	public ArrayList<HashMap<String, Object>> GetAllImageItem(){
		ArrayList<HashMap<String, Object>> mlist = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase sdb = this.getReadableDatabase();
		String sql = "select * from "+TABLE_NAME;
		Cursor cursor = sdb.rawQuery(sql, null);
		int count = cursor.getCount();
		if(count>0){
			HashMap<String, Object> tmp = new HashMap<String, Object>();
			if(cursor.moveToFirst()){
				do{
					tmp = new HashMap<String, Object>();
					int len = column_name.length;
					for(int i=1;i<len;i++){
						if(i==3){
							String str_time = cursor.getString(cursor.getColumnIndex(column_name[i]));
							String p_time = new FormatterTime().GetDistance(Long.valueOf(str_time));
							tmp.put(column_name[i], p_time);
						}
						else if(i==9){
							String sender_number = cursor.getString(cursor.getColumnIndex(column_name[i]));
							while (sender_number.length()<6)
								sender_number = '0'+sender_number;
							tmp.put(column_name[i], sender_number);
						}
						else{
							tmp.put(column_name[i], cursor.getString(cursor.getColumnIndex(column_name[i])));
						}
					}
					tmp.put("expanded", "0");
					mlist.add(tmp);
				}while(cursor.moveToNext());
			}
		}
		cursor.close();
		sdb.close();
		return mlist;
	}

	/**
	 * Returns only the first row whose pic_id matches, formatted like the list methods; if nothing
	 * matches, the map is empty.
	 */
	public HashMap<String,String> GetItemByPicID(String pic_id){
		HashMap<String,String> tmp = new HashMap<String, String>();
		SQLiteDatabase sdb = this.getReadableDatabase();
		String sql = "select * from "+TABLE_NAME+" where pic_id=?";
		Cursor cursor = sdb.rawQuery(sql, new String[]{String.valueOf(pic_id)});
		if(cursor.moveToFirst()){
			int len = column_name.length;
			for(int i=1;i<len;i++){
				if(i==3){
					String str_time = cursor.getString(cursor.getColumnIndex(column_name[i]));
					String p_time = new FormatterTime().GetDistance(Long.valueOf(str_time));
					tmp.put(column_name[i], p_time);
				}
				else if(i==9){
					String sender_number = cursor.getString(cursor.getColumnIndex(column_name[i]));
					while (sender_number.length()<6)
						sender_number = '0'+sender_number;
					tmp.put(column_name[i], sender_number);
					Log.e("sender_num_get",tmp.get(column_name[9]));
				}
				else{
					tmp.put(column_name[i], cursor.getString(cursor.getColumnIndex(column_name[i])));
				}
			}
		}
		cursor.close();
		sdb.close();
		return tmp;
	}

	/**
	 * Looks up by sender_number instead of pic_id. Only the first matching row is returned, even
	 * if that sender has several pictures, and the result is an empty map when none match.
	 */
	public HashMap<String,String> GetItemByUserNum(String sender_num){
		HashMap<String,String> tmp = new HashMap<String, String>();
		SQLiteDatabase sdb = this.getReadableDatabase();
		String sql = "select * from "+TABLE_NAME+" where sender_number=?";
		Cursor cursor = sdb.rawQuery(sql, new String[]{String.valueOf(sender_num)});
		if(cursor.moveToFirst()){
			int len = column_name.length;
			for(int i=1;i<len;i++){
				if(i==3){
					String str_time = cursor.getString(cursor.getColumnIndex(column_name[i]));
					String p_time = new FormatterTime().GetDistance(Long.valueOf(str_time));
					tmp.put(column_name[i], p_time);
				}
				else if(i==9){
					String sender_number = cursor.getString(cursor.getColumnIndex(column_name[i]));
					while (sender_number.length()<6)
						sender_number = '0'+sender_number;
					tmp.put(column_name[i], sender_number);
					Log.e("sender_num_get",tmp.get(column_name[9]));
				}
				else{
					tmp.put(column_name[i], cursor.getString(cursor.getColumnIndex(column_name[i])));
				}
			}
		}
		cursor.close();
		sdb.close();
		return tmp;
	}
	
	public void InsertFlowItem(HashMap<String, Object> hashMap,int index){
		// 插入数据
		String pic_id = (String) hashMap.get("pic_id");
		// Deduplicates by pic_id: a picture already in the table is neither inserted nor updated,
		// so a second call with changed fields has no effect.
		if(Has_Imported(pic_id))
			return;

		SQLiteDatabase sdb = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("pic_id", (String)hashMap.get("pic_id"));
		contentValues.put("pic_url", (String)hashMap.get("pic_url"));
		contentValues.put("take_time", (String)hashMap.get("take_time"));
		// The count is read from the map key "z_num", not "collect_num".
		contentValues.put("collect_num", (String)hashMap.get("z_num"));
		contentValues.put("message", (String)hashMap.get("message"));
		contentValues.put("sender", (String)hashMap.get("sender"));
		// sender_number is read with toString, so any value type is accepted; the other text
		// fields are cast and must be Strings.
		String number = hashMap.get("sender_number").toString();
		contentValues.put("sender_number", number);
		String praised_temp = (String)hashMap.get("praised");
		int praised =0;
		// Any value other than the exact string "0" counts as true: "1" and "2" are both stored as
		// 1.
		if(praised_temp.equals("0"))
			praised = 0;
		else
			praised=1;
		
		String followed_temp = (String)hashMap.get("followed");
		int followed = 0;
		if(followed_temp.equals("0"))
			followed = 0;
		else
			followed = 1;

		int total_pic = 0;
		// total_pic is optional and defaults to 0; when the key is present its value must be an
		// Integer for the cast to work.
		if(hashMap.containsKey("total_pic")){
			total_pic = (int)hashMap.get("total_pic");
		}
		
		contentValues.put("praised", praised);
		contentValues.put("followed", followed);
		contentValues.put("pic_index", index);
		// "Moneys" is required and must be an Integer; if the key is missing, unboxing null throws
		// NullPointerException.
		contentValues.put("money", (int)hashMap.get("Moneys"));
		String location = (String) hashMap.get("location");
		contentValues.put("location", location);
		contentValues.put("total_pic",total_pic );
		sdb.insert(TABLE_NAME, null, contentValues);
		sdb.close();
	}

	/**
	 * Counts the rows that have this pic_id and returns true when there is at least one. It closes
	 * its own handle on both return paths before InsertFlowItem opens a writable one.
	 */
	private boolean Has_Imported(String pic_id){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select count(*) from "+TABLE_NAME+" where pic_id=?";
		Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(pic_id)});
		if(cursor.moveToFirst()){
			int count = cursor.getInt(cursor.getColumnIndex("count(*)"));
			if(count>0){
				cursor.close();
				db.close();
				return true;
			}
		}
		cursor.close();
		db.close();
		return false;
	}
	
	/**
	 * Overwrites collect_num with num rather than adding to it, and always sets praised to 1; this
	 * method never clears praised.
	 */
	public void UpdatePraiseNumber(String pic_id,int num){
		SQLiteDatabase sdb = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("collect_num", num);
		contentValues.put("praised", 1);
		String whereClause = "pic_id=?";
		String[] whereArgs = {pic_id};
		sdb.update(TABLE_NAME, contentValues, whereClause, whereArgs);
		sdb.close();
	}
	
	public void UpdateFollowState(String sender_num,boolean is_followed){
		SQLiteDatabase sdb = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		// SQLite stores the Boolean as 1 or 0, the same encoding InsertFlowItem writes. Every row
		// from this sender is updated.
		contentValues.put("followed", is_followed);
		String whereClause = "sender_number=?";
		String[] whereArgs = {sender_num};
		sdb.update(TABLE_NAME, contentValues, whereClause, whereArgs);
		sdb.close();
	}

	public void DeleteRecord(String pic_id){
		SQLiteDatabase sdb = this.getWritableDatabase();
		String whereClause = "pic_id=?";
		String[] whereArgs = {pic_id};
		sdb.delete(TABLE_NAME,whereClause,whereArgs);
		sdb.close();
	}
	
	/**
	 * Deletes all rows but keeps the table; because _id is AUTOINCREMENT, new rows carry on from
	 * the highest _id used before.
	 */
	public void ClearTable(){
		SQLiteDatabase sdb = this.getWritableDatabase();
		String sql = "Delete from "+TABLE_NAME;
		sdb.execSQL(sql);
		sdb.close();
	}
}
