/*
 * SQLite helper for a single blink_list table of received pictures, with URL, take time, sender
 * name and number, and location. The two queries return rows newest first as maps keyed by column
 * name, with take_time replaced by FormatterTime.GetDistance text. Inserts skip a row whose
 * pic_url is already stored.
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

public class BlinkPhotobase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "picture_bsq4.db";
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	private static final String TABLE_NAME = "blink_list";
	private Context mContext;
	/**
	 * Code refers to columns by index here, so the order must match; index 0 is _id.
	 */
	private String[] colum_name;


	public BlinkPhotobase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		colum_name = new String[] { "_id", "pic_url", "take_time",
				"sender_name", "sender_number", "latitude","longitude","location" };
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// take_time is read back with Long.valueOf, so it must hold a numeric string despite the
		// datetime type.
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " ("
				+ colum_name[0]
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ colum_name[1] + " text not null," + colum_name[2]
				+ " datetime not null," + colum_name[3]
				+ " varchar(100) DEFAULT '',"
				+ colum_name[4] + " varchar(100) DEFAULT '',"
				+ colum_name[5] + " varchar(100),"
				+ colum_name[6] + " varchar(100),"
				+ colum_name[7] + " text DEFAULT ''"
				+")";
		sqLiteDatabase.execSQL(CREATE_TABLE);
	}

	/**
	 * Does nothing, so raising TABLE_VERSION keeps the existing table and rows unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

	}

	/**
	 * 查询所有的PIC项目
	 */
	public ArrayList<HashMap<String, String>> GetAllImageList() {

		ArrayList<HashMap<String, String>> mlist = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase sdb = this.getReadableDatabase();
		String Sql = "select * from " + TABLE_NAME + " ORDER BY "
				+ colum_name[2] + " DESC";

		Cursor cursor = sdb.rawQuery(Sql, null);
		int count = cursor.getCount();

		if (count > 0) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> tmp = new HashMap<String, String>();

					// Starting at 1 leaves out _id, so each map has seven keys, and latitude and
					// longitude are null when never set.
					for (int i = 1, len = colum_name.length; i < len; i++) {
						if (i==2) {

							String str_time = cursor.getString(cursor
									.getColumnIndex(colum_name[i]));
							// Non-numeric take_time throws NumberFormatException and aborts the
							// whole read.
							String p_time = new FormatterTime()
									.GetDistance(Long.valueOf(str_time));
							tmp.put(colum_name[i], p_time);

						} else {
							tmp.put(
									colum_name[i],
									cursor.getString(cursor
											.getColumnIndex(colum_name[i])));
						}

					}
					mlist.add(tmp);

				} while (cursor.moveToNext());
			}

		}
		cursor.close();
		sdb.close();
		return mlist;
	}


	public ArrayList<HashMap<String, String>> GetImageListbyNumber(String userNumber) {

		ArrayList<HashMap<String, String>> mlist = new ArrayList<HashMap<String, String>>();

		SQLiteDatabase sdb = this.getReadableDatabase();
		String Sql = "select * from " + TABLE_NAME + " where "+ colum_name[4]+"=? ORDER BY "
				+ colum_name[2] + " DESC";

		// The bound value is compared as text, so a null userNumber becomes the string "null".
		Cursor cursor = sdb.rawQuery(Sql, new String[] { String.valueOf(userNumber) });
		int count = cursor.getCount();

		if (count > 0) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> tmp = new HashMap<String, String>();

					for (int i = 1, len = colum_name.length; i < len; i++) {
						if (i==2) {

							String str_time = cursor.getString(cursor
									.getColumnIndex(colum_name[i]));
							String p_time = new FormatterTime()
									.GetDistance(Long.valueOf(str_time));
							tmp.put(colum_name[i], p_time);

						} else {
							tmp.put(
									colum_name[i],
									cursor.getString(cursor
											.getColumnIndex(colum_name[i])));
						}

					}
					mlist.add(tmp);

				} while (cursor.moveToNext());
			}

		}
		cursor.close();
		sdb.close();
		return mlist;
	}


	public void InsertBlinkItem(HashMap<String, String> hashMap) {
		SQLiteDatabase sdb = this.getWritableDatabase();
		String pic_url = hashMap.get("pic_url");
		// Deduplicates on pic_url alone, so a repeated URL keeps the first row's sender and time.
		if (!Has_Imported(pic_url)) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(colum_name[1], pic_url);
			contentValues.put(colum_name[2], hashMap.get("take_time"));
			// A missing sender_number key throws NullPointerException before anything is inserted.
			String number = hashMap.get("sender_number").toString();
			contentValues.put(colum_name[4], number);
			contentValues.put(colum_name[3], hashMap.get("sender_name"));
			sdb.insert(TABLE_NAME, null, contentValues);
		}
		sdb.close();
	}

	private boolean Has_Imported(String pic_url) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select count(*) from " + TABLE_NAME + " where "
				+ colum_name[1] + "=?";

		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(pic_url) });
		if (cursor.moveToFirst()) {
			// SQLite names the unaliased expression column count(*).
			int count = cursor.getInt(cursor.getColumnIndex("count(*)"));
			if (count > 0) {
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;
	}

	public void ClearTable(){
		SQLiteDatabase sdb = this.getWritableDatabase();
		// Removes all rows but keeps the table, and AUTOINCREMENT still does not reuse old ids.
		String sql="Delete from "+TABLE_NAME;
		sdb.execSQL(sql);
	}

}
