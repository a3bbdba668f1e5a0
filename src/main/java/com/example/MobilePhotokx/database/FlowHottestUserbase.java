/*
 * Keeps the list of hot users, each a ranking, user number and user name stored as text, in the
 * hottest_user table of the shared picture_bsq4.db file. InsertItem adds one row per map,
 * GetAllUserList reads all rows back as maps keyed by the same three column names, and ClearTable
 * empties the table. Another helper may have created the file, in which case this onCreate never
 * ran, which is why GetAllUserList creates the table before reading.
 */
package com.example.MobilePhotokx.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class FlowHottestUserbase extends SQLiteOpenHelper
{
	private static final String TABLE_NAME = "hottest_user";
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	public static final String COLUMN_NAME_RANKING = "ranking";
	public static final String COLUMN_NAME_USER_NUM = "UserNumber";
	public static final String COLUMN_NAME_USER_NAME = "UserName";
	/**
	 * Reading and inserting both loop over these three names, so a name added here must also be a
	 * column in the CREATE statement.
	 */
	private String[] colum_name={FlowHottestUserbase.COLUMN_NAME_RANKING,
			FlowHottestUserbase.COLUMN_NAME_USER_NUM,
			FlowHottestUserbase.COLUMN_NAME_USER_NAME};
	private Context mContext = null;
	public FlowHottestUserbase(Context context)
	{
		super(context,"picture_bsq4.db",null,DATABASE_VERSION);
		mContext=context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		String sql="CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
				"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
				COLUMN_NAME_RANKING +" text DEFAULT ''"+","+
				COLUMN_NAME_USER_NUM +" text DEFAULT ''"+","+
				COLUMN_NAME_USER_NAME +" text DEFAULT ''"+")";
		sqLiteDatabase.execSQL(sql);
		Log.i("msg","========== crerat table ==============");
	}

	/**
	 * 从数据库读取热门用户
	 * @return
     */
	public ArrayList<HashMap<String, Object>> GetAllUserList()
	{
		ArrayList<HashMap<String, Object>> userlist = new ArrayList<HashMap<String,Object>>();
		SQLiteDatabase sdb= null;
		Cursor cursor= null;
		boolean hasTable = false;
		final String sql="select * from "+TABLE_NAME;
		try
		{
			sdb = this.getReadableDatabase();
			// This probe query only brings a missing table into the log; its cursor is closed at
			// once and its result is unused.
			sdb.rawQuery(sql,null).close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			// 确保表存在后再查询
			if (sdb != null && !hasTable)
			{
				// hasTable is never set true, so whenever a database was opened, CREATE IF NOT
				// EXISTS runs and the table is queried again. If opening failed, cursor stays
				// null, getCount throws into the catch below, and an empty list is returned.
				onCreate(sdb);
				cursor=sdb.rawQuery(sql,null);
			}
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
						for(int i=0;i<len;i++)
						{
							// Values come back as text; the query has no ORDER BY, so ranking is
							// not used to sort the rows.
							tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
						}
						userlist.add(tmp);
					}while(cursor.moveToNext());
				}
			}
			cursor.close();
			sdb.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return userlist;
	}

	/**
	 * 向数据库中插入条热门用户信息记录
	 * @param hashMap
     */
	public void InsertItem(HashMap<String, Object> hashMap)
	{
		SQLiteDatabase sdb = this.getWritableDatabase();
		ContentValues contentValues= new ContentValues();
		int len = colum_name.length;
		for (int i=0;i<len;i++)
		{
			// A missing key or null value is stored as the empty string, matching the column
			// defaults; a non-String value throws ClassCastException.
			String val = (String) hashMap.get(colum_name[i]);
			if (val == null)
			{
				contentValues.put(colum_name[i], "");
			}
			else
			{
				contentValues.put(colum_name[i], val);
			}

		}

		sdb.insert(TABLE_NAME, null, contentValues);
		sdb.close();
	}

	/***
	 * 清除数据表信息
	 */
	public void ClearTable()
	{
		SQLiteDatabase sdb=this.getWritableDatabase();
		String sql="Delete from "+TABLE_NAME;
		sdb.execSQL(sql);
		sdb.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{

	}

}
