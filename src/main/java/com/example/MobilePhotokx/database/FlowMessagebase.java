/*
 * Stores comments on pictures in the message_list table of the shared picture_bsq4.db file.
 * InsertItem adds one comment under a pic_id, GetMessageList returns a picture's comments oldest
 * first with create_time turned into the text from FormatterTime.GetDistance, and ClearTable
 * removes one picture's comments. onOpen creates the table if it is missing each time the file is
 * opened. The two private getters retry opening the database for a short time before giving up.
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

public class FlowMessagebase extends SQLiteOpenHelper
{
	private static final String TABLE_NAME = "message_list";
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	/**
	 * Index 3 is create_time, which GetMessageList reformats; index 0 (_id) is never returned.
	 */
	private String[] colum_name={"_id","pic_id","message","create_time","sender"};
	private Context mContext = null;
	public FlowMessagebase(Context context)
	{
		super(context,"picture_bsq4.db",null,DATABASE_VERSION);
		mContext=context;
	}
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		String sql="CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
				"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
				"pic_id INTEGER not null"+","+
				"message text not null"+","+
				"create_time datetime not null"+","+
				"sender varchar(11) not null"+")";
		sqLiteDatabase.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{

	}

	/** The shared file may have been made by another helper, so the table is created if missing. */
	@Override
	public void onOpen(SQLiteDatabase sqLiteDatabase)
	{
		onCreate(sqLiteDatabase);
	}

	/**
	 * Retries getReadableDatabase with a 10 ms sleep between tries. A failed pass normally adds 2
	 * to cnt, once after the sleep and once after the catch, so it stops after 10 failures (cnt
	 * 20) and returns null; an interrupted sleep adds only 1.
	 */
	private SQLiteDatabase getReadDBThread()
	{
		SQLiteDatabase sdb=null;
		int cnt=0;
		while(true)
		{
			try{
				sdb=this.getReadableDatabase();
				break;
			}catch(Exception e){
				Log.e("dblock","db is locked by other threads!");
			}
			try
			{
				Thread.sleep(10);
				cnt++;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			cnt++;
			if(cnt>=20)
			{
				break;
			}
		}
		return sdb;
	}
	/**
	 * Same retry rule as getReadDBThread, for a writable handle; it can also return null.
	 */
	private SQLiteDatabase getWriteDBThread()
	{
		SQLiteDatabase sdb=null;
		int cnt=0;
		while(true)
		{
			try{
				sdb=this.getWritableDatabase();
				break;
			}catch(Exception e){
				Log.e("dblock","db is locked by other threads!");
			}
			try
			{
				Thread.sleep(10);
				cnt++;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			cnt++;
			if(cnt>=20)
			{
				break;
			}
		}
		return sdb;
	}
	public ArrayList<HashMap<String, Object>> GetMessageList(String pic_id)
	{

		ArrayList<HashMap<String,Object>> mList = new ArrayList<HashMap<String,Object>>();
		SQLiteDatabase sdb=getReadDBThread();
		// Rows for one picture, oldest create_time first; the NUMERIC affinity of the datetime
		// column makes digit strings sort by value.
		String sql="select * from "+TABLE_NAME+" where pic_id=? ORDER BY create_time ASC";
		Cursor cursor=sdb.rawQuery(sql, new String[]{String.valueOf(pic_id)});
		int count=cursor.getCount();
		if(count>0)
		{
			HashMap<String, Object> tmp=new HashMap<String, Object>();
			if(cursor.moveToFirst())
			{
				do
				{
					tmp = new HashMap<String, Object>();
					int len=colum_name.length;
					for(int i=1;i<len;i++)
					{
						String p_time;
						if(i==3)
						{
							String str_time=cursor.getString(cursor.getColumnIndex(colum_name[i]));
							FormatterTime formatterTime=new FormatterTime();
							// create_time must be digits only, as InsertItem is expected to write
							// it, or Long.valueOf throws and the read stops.
							p_time = formatterTime.GetDistance(Long.valueOf(str_time));
							tmp.put(colum_name[i],p_time);
						}
						else
						{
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

	public void InsertItem(HashMap<String, Object> tmp, String pic_id)
	{

		SQLiteDatabase db = getWriteDBThread();
		ContentValues values = new ContentValues();

		// pic_id comes from the parameter, not from the map, and an all-digit string is stored as
		// a number in the INTEGER column.
		values.put("pic_id",pic_id);
		// message, create_time and sender must all be present in the map; toString on a missing
		// key throws before anything is written.
		values.put("message",tmp.get("message").toString());
		values.put("create_time",tmp.get("create_time").toString());
		values.put("sender",tmp.get("sender").toString());
		db.insert(TABLE_NAME, null, values);
		db.close();
		Log.i("sed","add:("+pic_id+")"+"("+tmp.get("message").toString()+")"+"("+tmp.get("sender").toString()+")"+
				"("+tmp.get("create_time").toString()+")");
	}



	/**
	 * 删除指定图片的全部记录
	 *
	 * @param pic_id
	 */
	public void ClearTable(String pic_id)
	{
		// Deletes only this picture's comments; it opens the database directly rather than through
		// the retry getter.
		SQLiteDatabase sdb = this.getWritableDatabase();
		String where_clause = "pic_id=?";
		String[] where_args = {pic_id};
		sdb.delete(TABLE_NAME, where_clause, where_args);
		sdb.close();
	}
}
