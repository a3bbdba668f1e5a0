/*
 * Keeps a local table of hot photos in the shared picture_bsq4.db file. InsertFlowItem stores one
 * row per pic_id from a map, the Get methods read rows back as maps, and the Update, Delete and
 * Clear methods change rows in place. Every read turns the stored take_time digits into the text
 * returned by FormatterTime.GetDistance and left-pads sender_number to six characters, so values
 * handed out differ from what is stored. Each public method gets the database from the helper and
 * closes it before returning, so no connection is held between calls.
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

public class FlowHottestPhotobase extends SQLiteOpenHelper
{
	private static final String TABLE_NAME = "hottest_list";
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	/**
	 * Column order matters: the read loops start at index 1 to skip _id and treat index 3
	 * (take_time) and index 9 (sender_number) specially, so moving entries breaks them.
	 */
	private String[] colum_name={"_id","pic_id","pic_url","take_time","collect_num","message","sender","praised","followed",
			"sender_number","money","location"};
	private Context mContext = null;
	public FlowHottestPhotobase(Context context)
	{
		// The file name is shared with the other helpers in this package, so onCreate here runs
		// only if this helper is the one that first creates the file.
		super(context,"picture_bsq4.db",null,DATABASE_VERSION);
		mContext=context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		// IF NOT EXISTS lets this run against a file where the table already exists. take_time
		// must hold digits only, because every read parses it with Long.valueOf; praised and
		// followed hold 0 or 1.
		String sql="CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
				"_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
				"pic_id INTEGER not null"+","+
				"pic_url text not null"+","+
				"take_time datetime not null"+","+
				"collect_num INTEGER DEFAULT '0'"+","+
				"message text DEFAULT ''"+","+
				"sender varchar(100) DEFAULT ''"+","+
				"praised boolean DEFAULT '0'"+","+
				"followed boolean DEFAULT '0'"+","+
				"sender_number varchar(100) DEFAULT ''"+","+
				"money int DEFAULT '0'"+","+
				"location varchar(100) DEFAULT ''"+")";
		sqLiteDatabase.execSQL(sql);
		//创建评论表
		FlowHottestMessagebase flowHMessagebase=new FlowHottestMessagebase(mContext);
		// Called with the same open database, so both tables are made in one creation pass.
		flowHMessagebase.onCreate(sqLiteDatabase);
	}

	/**
	 * Empty upgrade: raising DBTableConfig.TABLE_VERSION leaves existing tables and rows as they
	 * are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{

	}
	/**
	 * Returns every row, newest take_time first, as a map keyed by column name without _id, plus
	 * an "expanded" key set to "0"; an empty table gives an empty list.
	 */
	public ArrayList<HashMap<String, String>> GetAllImageList()
	{

		ArrayList<HashMap<String,String>> mlist = new ArrayList<HashMap<String,String>>();
		SQLiteDatabase sdb=this.getReadableDatabase();
		// A datetime column has NUMERIC affinity in SQLite, so digit strings are kept as integers
		// and sorted by value, not as text.
		String sql="select * from "+TABLE_NAME+" ORDER BY "+"take_time"+" DESC";
		Cursor cursor=sdb.rawQuery(sql, null);
		int count=cursor.getCount();
		if(count>0)
		{
			HashMap<String,String> tmp=new HashMap<String,String>();
			if(cursor.moveToFirst())
			{
				do
				{
					tmp = new HashMap<String,String>();
					int len=colum_name.length;
					for(int i=1;i<len;i++)
					{
						String p_time;
						if(i==3)
						{
							String str_time=cursor.getString(cursor.getColumnIndex(colum_name[i]));
							FormatterTime formatterTime=new FormatterTime();
							// Long.valueOf throws for an empty or non-numeric take_time, so one
							// such row stops the whole read.
							p_time = formatterTime.GetDistance(Long.valueOf(str_time));
							tmp.put(colum_name[i],p_time);
						}
						else
						{
							tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
						}
						//增加附加信息
						if (i==9){
							String sender_number;
							sender_number = cursor.getString(cursor.getColumnIndex(colum_name[i]));
							while (sender_number.length()<6){
								sender_number = "0" + sender_number;
							}
							tmp.put(colum_name[i], sender_number);
							Log.e("sender_num_get",tmp.get(colum_name[9]));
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
	 * Same rows, order and padding as GetAllImageList, but in Object-valued maps; here
	 * sender_number goes through the else-if, so it is put only once.
	 */
	public ArrayList<HashMap<String, Object>> GetAllImageItem()
	{

		ArrayList<HashMap<String, Object>> mlist = new ArrayList<HashMap<String,Object>>();
		SQLiteDatabase sdb=this.getReadableDatabase();
		String sql="select * from "+TABLE_NAME+" ORDER BY "+"take_time"+" DESC";
		Cursor cursor=sdb.rawQuery(sql, null);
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
							p_time = formatterTime.GetDistance(Long.valueOf(str_time));
							tmp.put(colum_name[i],p_time);

						}
						else if (i==9){
							String sender_number;
							sender_number = cursor.getString(cursor.getColumnIndex(colum_name[i]));
							while (sender_number.length()<6){
								sender_number = "0" + sender_number;
							}
							tmp.put(colum_name[i], sender_number);
							Log.e("sender_num_get",(String) tmp.get(colum_name[9]));
						}
						else
						{
							tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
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
	 * Fills the map from the first row whose pic_id matches; if none matches, the map comes back
	 * empty, not null.
	 */
	public HashMap<String,String> GetItemByPicID(String pic_id)
	{
		HashMap<String,String> tmp=new HashMap<String,String>();
		SQLiteDatabase sdb=this.getReadableDatabase();
		String sql="select * from "+TABLE_NAME+" where pic_id=?";
		// The bound text is compared with the INTEGER pic_id column after numeric conversion, so
		// "17" matches a stored 17.
		Cursor cursor=sdb.rawQuery(sql, new String[]{String.valueOf(pic_id)});

		if(cursor.moveToFirst())
		{
			int len=colum_name.length;
			for(int i=1;i<len;i++)
			{
				String p_time;
				if(i==3)
				{
					String str_time=cursor.getString(cursor.getColumnIndex(colum_name[i]));
					FormatterTime formatterTime=new FormatterTime();
					p_time = formatterTime.GetDistance(Long.valueOf(str_time));
					tmp.put(colum_name[i],p_time);
				}
				else if (i==9){
					String sender_number;
					sender_number = cursor.getString(cursor.getColumnIndex(colum_name[i]));
					while (sender_number.length()<6){
						sender_number = "0" + sender_number;
					}
					tmp.put(colum_name[i], sender_number);
					Log.e("sender_num_get",tmp.get(colum_name[9]));
				}
				else
				{
					tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
				}
			}

		}
		cursor.close();
		sdb.close();
		return tmp;
	}

	/**
	 * Returns the first row stored for this sender_number, or an empty map. The match is against
	 * the stored, unpadded value, so a padded "000042" finds only rows stored in that form.
	 */
	public HashMap<String, String> GetItemByUserNum(String sender_num)
	{
		HashMap<String, String> tmp= new HashMap<String, String>();
		SQLiteDatabase sdb=this.getReadableDatabase();
		String sql="select * from "+TABLE_NAME+" where sender_number=?";
		Cursor cursor=sdb.rawQuery(sql, new String[]{String.valueOf(sender_num)});
		if(cursor.moveToFirst())
		{
			int len=colum_name.length;
			for(int i=1;i<len;i++)
			{
				String p_time;
				if(i==3)
				{
					String str_time=cursor.getString(cursor.getColumnIndex(colum_name[i]));
					FormatterTime formatterTime=new FormatterTime();
					p_time = formatterTime.GetDistance(Long.valueOf(str_time));
					tmp.put(colum_name[i],p_time);
				}
				else
				{
					tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
				}
				if (i==9){
					String sender_number;
					sender_number = cursor.getString(cursor.getColumnIndex(colum_name[i]));
					while (sender_number.length()<6){
						sender_number = "0" + sender_number;
					}
					tmp.put(colum_name[i], sender_number);
					Log.e("sender_num_get",tmp.get(colum_name[9]));
				}
			}

		}
		cursor.close();
		sdb.close();
		return tmp;
	}

	/**
	 * 向热门表中插入一条记录（热门消息）
	 * @param hashMap
	 */
	public void InsertFlowItem(HashMap<String, Object> hashMap)
	{
		// The insert happens only if no row has this pic_id yet, so a repeated item is dropped and
		// the old row keeps its values.
		String pic_id = (String) hashMap.get("pic_id");
		if (!Has_Imported(pic_id))
		{
			// The writable handle is taken after Has_Imported has closed its handle; taking it
			// first would let that close() shut the helper's shared connection before the insert.
			SQLiteDatabase sdb = this.getWritableDatabase();
			ContentValues contentValues= new ContentValues();
			contentValues.put("pic_id", (String)hashMap.get("pic_id"));
			contentValues.put("pic_url", (String)hashMap.get("pic_url"));
			contentValues.put("take_time", (String) hashMap.get("take_time"));
			// The count arrives under the key "z_num", not "collect_num".
			contentValues.put("collect_num", (String) hashMap.get("z_num"));
			contentValues.put("message", (String) hashMap.get("message"));
			contentValues.put("sender", (String) hashMap.get("sender"));
			//增加附加信息
			Object sender_number = hashMap.get("sender_number");
			// toString lets the caller pass a number or a string; e.g. an Integer 42 is stored as
			// "42", unpadded.
			String sender_num = sender_number.toString();
			Log.e("sender_num_insert",sender_num);
			contentValues.put("sender_number", sender_num);
			// Any value other than "0" counts as set, e.g. "2" or "true" both store 1.
			int isPraised = ((String) hashMap.get("praised")).equals("0") ? 0 : 1;
			int isFollowed = ((String) hashMap.get("followed")).equals("0") ? 0 : 1;
			contentValues.put("praised", isPraised);
			contentValues.put("followed", isFollowed);
			//增加money信息
			contentValues.put("money", ((Integer)hashMap.get("Moneys")).intValue());
			//增加地址
			String location = (String) hashMap.get("location");
			contentValues.put("location", location);

			sdb.insert(TABLE_NAME, null, contentValues);
			sdb.close();
		}
	}

	/**
	 * Counts rows with this pic_id and reports whether any exist; cursor and database are closed
	 * on both return paths.
	 */
	private boolean Has_Imported(String pic_id)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select count(*) from " + TABLE_NAME + " where pic_id=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(pic_id)});
		if (cursor.moveToFirst())
		{
			int count = cursor.getInt(cursor.getColumnIndex("count(*)"));
			if (count > 0)
			{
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
	 * 更新图片点赞信息
	 * @param pic_id
	 * @param num
	 */
	public void UpdatePraiseNumber(String pic_id, int num)
	{
		// Every row with this pic_id gets the new count and praised = 1; this method only ever
		// sets praised to 1.
		SQLiteDatabase sdb = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("collect_num", num);
		contentValues.put("praised", 1);
		String where_clause="pic_id=?";
		String[] where_args={pic_id};
		sdb.update(TABLE_NAME, contentValues, where_clause, where_args);
		sdb.close();
	}
	/**
	 * 更新图片关注信息
	 * @param sender_num
	 * @param is_followed
	 */
	public void UpdateFollowState(String sender_num, boolean is_followed)
	{
		// A Boolean in ContentValues is stored as 1 or 0. The where clause uses sender_number, so
		// every photo of that sender gets the same follow state.
		SQLiteDatabase sdb = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("followed", is_followed);
		String where_clause="sender_number=?";
		String[] where_args={sender_num};
		sdb.update(TABLE_NAME, contentValues, where_clause, where_args);
		sdb.close();
	}

	/**
	 * 删除一条记录
	 * @param pic_id
	 */
	public void DeleteRecord(String pic_id)
	{
		// Removes every row with this pic_id; when no row matches, nothing changes and no error is
		// raised.
		SQLiteDatabase sdb = this.getWritableDatabase();
		String where_clause="pic_id=?";
		String[] where_args={pic_id};
		sdb.delete(TABLE_NAME, where_clause, where_args);
		sdb.close();
	}



	/***
	 * 清除数据表信息
	 *
	 */
	public void ClearTable()
	{
		// Deletes all rows but keeps the table, so later inserts need no onCreate.
		SQLiteDatabase sdb=this.getWritableDatabase();
		String sql="Delete from "+TABLE_NAME;
		sdb.execSQL(sql);
		sdb.close();
	}


}
