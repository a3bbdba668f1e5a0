/*
 * Stores comment messages with their picture id, creation time and sender in one SQLite table, and
 * reads them back as lists of maps. Reads sort by create_time ascending and replace the stored
 * time with the result of FormatterTime.GetDistance. Other methods insert one message or delete
 * the rows of one picture or of the whole table.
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

public class DailyHottestMessagebase extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "daily_hottest_message";
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	/**
	 * Column order used by index throughout: 0 _id, 1 pic_id, 2 message, 3 create_time, 4 sender.
	 */
	private String[] colum_name = { "_id", "pic_id", "message", "create_time", "sender" };
	
	/**
	 * Uses the shared file name and version from DBTableConfig.
	 */
	public DailyHottestMessagebase( Context context )
	{
		super( context,DBTableConfig.DATABASE_NAME, null, DATABASE_VERSION ); 
		mContext = context;
	}

	/**
	 * Runs only when the helper creates a new database file; every column except _id is NOT NULL.
	 */
	@Override
	public void onCreate( SQLiteDatabase sqLiteDatabase )
	{
		String sql = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+colum_name[0]+" INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ colum_name[1] +" INTEGER not null,"+colum_name[2]+" text not null,"+colum_name[3]+" datetime not null,"
				+ colum_name[4] +" varchar(11) not null)"; 
		sqLiteDatabase.execSQL( sql );   	
	}

	@Override
	public void onUpgrade( SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion )
	{
	}
	
	/**
	 * Returns all messages of one picture, oldest first, as maps of pic_id, message, create_time
	 * and sender as strings; with no rows it returns an empty list, never null.
	 */
	public ArrayList<HashMap<String, Object>> GetMessageList( String pic_id )
	{
		ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>( );
		SQLiteDatabase sdb = this.getReadableDatabase( );

		String sql = "select * from "+TABLE_NAME+" where pic_id=?"+" ORDER BY create_time ASC";
		Cursor cursor = sdb.rawQuery( sql, new String[] { String.valueOf( pic_id ) } );
		int count = cursor.getCount( );
		if (count > 0)
		{
			HashMap<String, Object> tmp = new HashMap<String, Object>( );
			if (cursor.moveToFirst( ))
			{
				do
				{
					tmp = new HashMap<String, Object>( );
					int len = colum_name.length;
					// Starts at 1, so _id is left out of each map.
					for (int i = 1; i < (len); i++)
					{
						// create_time must hold a decimal long; another value makes Long.valueOf
						// throw, and the exception leaves the method.
						if (i == 3)
						{
							String str_time = cursor.getString( cursor.getColumnIndex( colum_name[i] ) );
							FormatterTime temp = new FormatterTime();
							String p_time = temp.GetDistance(Long.valueOf(str_time));
							tmp.put( colum_name[i], p_time );
						} else
						{
							tmp.put( colum_name[i], cursor.getString( cursor.getColumnIndex( colum_name[i] ) ) );
						}
					}
					mList.add( tmp );
				} while (cursor.moveToNext( ));
			}
		}
		cursor.close( );
		sdb.close( );
		return mList;
	}
	
	/**
	 * Same as the per-picture read, but over every row of the table.
	 */
	public ArrayList<HashMap<String, Object>> GetMessageList()
	{
		ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>( );
		SQLiteDatabase sdb = this.getReadableDatabase( );

		String sql = "select * from "+TABLE_NAME+""+" ORDER BY create_time ASC";
		Cursor cursor = sdb.rawQuery( sql, null );
		int count = cursor.getCount( );
		if (count > 0)
		{
			HashMap<String, Object> tmp = new HashMap<String, Object>( );
			if (cursor.moveToFirst( ))
			{
				do
				{
					tmp = new HashMap<String, Object>( );
					int len = colum_name.length;
					for (int i = 1; i < (len); i++)
					{
						if (i == 3)
						{
							String str_time = cursor.getString( cursor.getColumnIndex( colum_name[i] ) );
							FormatterTime temp = new FormatterTime();
							String p_time = temp.GetDistance(Long.valueOf(str_time));
							tmp.put( colum_name[i], p_time );
						} else
						{
							tmp.put( colum_name[i], cursor.getString( cursor.getColumnIndex( colum_name[i] ) ) );
						}
					}
					mList.add( tmp );
				} while (cursor.moveToNext( ));
			}
		}
		cursor.close( );
		sdb.close( );
		return mList;
	}
	
	/**
	 * tmp must hold non-null message, create_time and sender values, as toString is called on
	 * each; the insert result is not checked.
	 */
	public void InsertItem( HashMap<String, Object> tmp,String pic_id )
	{
		SQLiteDatabase db = this.getWritableDatabase( );
		ContentValues values = new ContentValues( );
		values.put( colum_name[1], pic_id );
		values.put( colum_name[2], tmp.get( "message" ).toString( ) );
		values.put( colum_name[3], tmp.get( "create_time" ).toString( ) );
		values.put( colum_name[4], tmp.get( "sender" ).toString( ) );
		db.insert( TABLE_NAME, null, values );
	}
	
	  /**
	   * Removes only the rows of the given picture.
	   */
	  public void ClearTable( String pic_id )
	  {
	    SQLiteDatabase sdb = this.getWritableDatabase( );
	    String whereClause = "pic_id=?";
	    String[] whereArgs =
	    { pic_id };
	    sdb.delete( TABLE_NAME, whereClause, whereArgs );
	  }
	  
	  /**
	   * Removes every row; the table itself remains.
	   */
	  public void ClearTable( )
	  {
	    SQLiteDatabase sdb = this.getWritableDatabase( );
	    String sql = "Delete from "+TABLE_NAME;
	    sdb.execSQL( sql );
	  }
	
	private Context mContext;

}
