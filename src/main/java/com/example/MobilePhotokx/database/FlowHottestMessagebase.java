/*
 * Stores comments about photos in the table hottest_message, inside the same picture_bsq4.db file
 * that DailyHottestPhotobase uses. Comments are written one at a time, read back per pic_id with
 * the oldest first and create_time shown as relative text, and cleared per photo or all at once.
 * Each public method opens the database itself and closes it before returning.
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

//记录图片传递的基本信息
public class FlowHottestMessagebase extends SQLiteOpenHelper {
	private Context mContext;
	
	//启动时，表版本
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	private static final String TABLE_NAME = "hottest_message";
	
	/**
	 * Index 3 is the time column that GetMessageList converts, so the array order matters.
	 */
	private String[] colum_name = new String[]{
			"_id", //0
			"pic_id",//1
			"message", //2
			"create_time", //3
			"sender",//4
	};
	
	public FlowHottestMessagebase(Context context) {
		// Shares the file name and version with DailyHottestPhotobase, so this onCreate runs only
		// if this helper is the one that first creates the file.
		super(context, "picture_bsq4.db", null, DATABASE_VERSION);
		this.mContext=context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		String sql="CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
				 	colum_name[0]+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
				 	colum_name[1]+" INTEGER not null,"+ //照片id
					colum_name[2]+" text not null,"+	//内容
					colum_name[3]+" datetime not null,"+	//时间
					colum_name[4]+" varchar(11) not null"+  //发送者
					")";
		sqLiteDatabase.execSQL(sql);
	}
	
	
	/**
	 * Returns an empty list when the photo has no comments. Each map holds pic_id, message,
	 * create_time and sender, with no "expanded" entry.
	 */
	public ArrayList<HashMap<String,Object>> GetMessageList(String pic_id){
		ArrayList<HashMap<String,Object>> mList = new ArrayList<HashMap<String,Object>>();
		SQLiteDatabase sdb = this.getReadableDatabase();
		String sql="select * from "+TABLE_NAME+" where "+colum_name[1]+"=?"+" ORDER BY "+colum_name[3]+" ASC";
		Cursor cursor = sdb.rawQuery(sql, new String[]{ String.valueOf(pic_id) });
		int num=cursor.getCount();	//获得记录数
		if(num>0){
			HashMap<String,Object> tmp = new HashMap<String,Object>();
			if(cursor.moveToFirst()){
				do{//第一个属性不要
					tmp=new HashMap<String,Object>();
					for(int i=1,len=colum_name.length;i<len;++i){
						if(i==3){
							//将时间转换为相对时间
							String str_time = cursor.getString(cursor.getColumnIndex(colum_name[i]));
							FormatterTime aformatter = new FormatterTime();
							// create_time must be digit-only text, or Long.valueOf throws
							// NumberFormatException.
							String p_time = aformatter.GetDistance(Long.valueOf(str_time));
							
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
	
	//写入一条评论
	public void InsertItem(HashMap<String,Object> tmp,String pic_id){
		// pic_id comes from the argument, not from the map. The map must contain message,
		// create_time and sender, because toString on a missing key throws NullPointerException.
		SQLiteDatabase sdb = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		
		
		cv.put(colum_name[1], pic_id );
		cv.put(colum_name[2], tmp.get("message").toString() );
		cv.put(colum_name[3], tmp.get("create_time").toString() );
		cv.put(colum_name[4], tmp.get("sender").toString() );
		
		sdb.insert(TABLE_NAME, null, cv);
		sdb.close();
	}
	
	//清空评论
	public void ClearTable(String pic_id){
		// Removes only the comments of one photo.
		SQLiteDatabase sdb = this.getWritableDatabase();
		String whereClause = colum_name[1]+"=?";//删除的条件
		String[] whereArgs = {pic_id};
		sdb.delete(TABLE_NAME, whereClause,whereArgs);
		sdb.close();
	}
	public void ClearTable(){
		// Removes the comments of every photo.
		SQLiteDatabase sdb = this.getWritableDatabase();
		String sql="Delete from "+TABLE_NAME;
		sdb.execSQL(sql);
		sdb.close();
		sdb.close();
	}
	
	
	/**
	 * Left empty, so a version change keeps the existing comment table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

	}

}
