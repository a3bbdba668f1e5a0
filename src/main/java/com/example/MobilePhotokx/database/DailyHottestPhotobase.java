/*
 * Keeps a local SQLite table of daily-hottest photo records in the file picture_bsq4.db, which
 * FlowHottestMessagebase also opens. onCreate builds the photo table and then runs
 * DailyHottestMessagebase's onCreate on the same connection, so both tables appear when the file
 * is first created. InsertFlowItem adds a row only when Has_Imported finds no row with that
 * pic_id. The read methods return maps keyed by column name, with take_time turned into relative
 * text by FormatterTime and sender_number left-padded with zeros to six characters. Updates and
 * deletes match rows by pic_id or by sender_number.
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

//每日热点，图片基本数据库
public class DailyHottestPhotobase extends SQLiteOpenHelper {
	
	/**
	 * Kept only so onCreate can build the message helper with the same context.
	 */
	private Context mContext;
	
	//启动时，表版本
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	private static final String TABLE_NAME = "daily_hottest_list";
	
	/**
	 * Every method indexes this array, and the read loops treat index 3 as the time column and
	 * index 9 as the sender number, so reordering entries changes which columns get converted or
	 * padded.
	 */
	private String[] colum_name = new String[]{
			"_id", //0
			"pic_id",//1
			"pic_url", //2
			"take_time", //3
			"collect_num",//4
			"message", //5
			"sender", //6
			"praised",//7
			"followed",//8
			"sender_number",//9
			"money",//10
			"location",//11
	};
	
	public DailyHottestPhotobase(Context context) {
		// SQLiteOpenHelper runs onCreate only when this file is first created, which is why
		// onCreate also creates the message table here.
		super(context, "picture_bsq4.db", null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// take_time must be stored as digit-only text, because every reader parses it with
		// Long.valueOf; praised and followed hold 0 or 1.
		String sql="CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
				 	colum_name[0]+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
				 	colum_name[1]+" INTEGER not null,"+
					colum_name[2]+" text not null,"+	//文件路径
					colum_name[3]+" datetime not null,"+	//拍照时间
					colum_name[4]+" INTEGER DEFAULT '0',"+	//最爱数
					colum_name[5]+" text DEFAULT '',"+ //感言
					colum_name[6]+" varchar(100) DEFAULT '',"+ //昵称
					colum_name[7]+" boolean DEFAULT '0',"+ //是否已赞
					colum_name[8]+" boolean DEFAULT '0',"+ //是否已关注
					colum_name[9]+" varchar(100) DEFAULT '',"+ //用户编号
					colum_name[10]+" int DEFAULT '0',"+ //金额
					colum_name[11]+" varchar(100) DEFAULT ''"+
					")";
		sqLiteDatabase.execSQL(sql);
		
		//创建信息所在的表
		DailyHottestMessagebase mbase = new DailyHottestMessagebase(mContext);
		// Passes the already open database so the message table is created in the same creation
		// step instead of through a second open.
		mbase.onCreate(sqLiteDatabase);
	}
	
	
	
	
	/**
	 * Reads all photos, newest take_time first; with no rows it returns an empty list. Each map
	 * leaves out _id and gets an extra "expanded" entry set to "0".
	 */
	public ArrayList<HashMap<String,String>> GetAllImageList(){
		ArrayList<HashMap<String,String>> mlist = new ArrayList<HashMap<String,String>>();
		SQLiteDatabase sdb = this.getReadableDatabase();
		String sql="select * from "+TABLE_NAME+" ORDER BY "+colum_name[3]+" DESC";
		Cursor cursor = sdb.rawQuery(sql, null);
		int num=cursor.getCount();	//获得记录数
		if(num>0){
			HashMap<String,String> tmp = new HashMap<String,String>();
			if(cursor.moveToFirst()){
				do{//第一个属性不要
					tmp=new HashMap<String,String>();
					// Starting at 1 skips the _id column.
					for(int i=1,len=colum_name.length;i<len;++i){
						if(i==3){
							//将时间转换为相对时间
							String str_time = cursor.getString(cursor.getColumnIndex(colum_name[i]));
							FormatterTime aformatter = new FormatterTime();
							// A take_time that is not a digit-only string makes Long.valueOf throw
							// NumberFormatException, which ends the whole read.
							String p_time = aformatter.GetDistance(Long.valueOf(str_time));
							
							tmp.put(colum_name[i], p_time);
						}
						else{
							tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
						}
						
						// This overwrites the raw value stored by the else branch, e.g. "123"
						// becomes "000123"; values of six or more characters are left as they are.
						if(i==9){
							String sender_number = cursor.getString(cursor.getColumnIndex(colum_name[i]));
							while(sender_number.length()<6){
								sender_number = "0"+sender_number;
							}
							tmp.put(colum_name[i], sender_number);
							Log.e("sender_num_get",tmp.get(colum_name[9]));
						}
					}
					// Every row starts with "expanded" set to "0".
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
	 * Same query and conversions as GetAllImageList, but in Object-valued maps; every value is
	 * still a String.
	 */
	public ArrayList<HashMap<String,Object>> GetAllImageItem(){
		ArrayList<HashMap<String,Object>> mlist = new ArrayList<HashMap<String,Object>>();
		SQLiteDatabase sdb = this.getReadableDatabase();
		String sql="select * from "+TABLE_NAME+" ORDER BY "+colum_name[3]+" DESC";
		Cursor cursor = sdb.rawQuery(sql, null);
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
							String p_time = aformatter.GetDistance(Long.valueOf(str_time));
							
							tmp.put(colum_name[i], p_time);
						}
						else{
							tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
						}
						
						if(i==9){
							String sender_number = cursor.getString(cursor.getColumnIndex(colum_name[i]));
							while(sender_number.length()<6){
								sender_number = "0"+sender_number;
							}
							tmp.put(colum_name[i], sender_number);
							Log.e("sender_num_get",(String)tmp.get(colum_name[9]));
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
	
	
	//根据图片id获得图片内容
	public HashMap<String,String> GetItemByPicID(String pic_id){
		// Only the first matching row is read; if no row matches, the map comes back empty.
		HashMap<String,String> tmp = new HashMap<String,String>();
		SQLiteDatabase sdb = this.getReadableDatabase();
		String sql="select * from "+TABLE_NAME+" where "+colum_name[1]+"=?";
		Cursor cursor = sdb.rawQuery(sql, new String[]{ String.valueOf(pic_id) });
		if(cursor.moveToFirst()){
			for(int i=1,len=colum_name.length;i<len;++i){
				if(i==3){
					//将时间转换为相对时间
					String str_time = cursor.getString(cursor.getColumnIndex(colum_name[i]));
					FormatterTime aformatter = new FormatterTime();
					String p_time = aformatter.GetDistance(Long.valueOf(str_time));
					
					tmp.put(colum_name[i], p_time);
				}
				else{
					tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
				}
				
				if(i==9){
					String sender_number = cursor.getString(cursor.getColumnIndex(colum_name[i]));
					while(sender_number.length()<6){
						sender_number = "0"+sender_number;
					}
					tmp.put(colum_name[i], sender_number);
					Log.e("sender_num_get",tmp.get(colum_name[9]));
				}
			}
		}
		cursor.close();
		
		return tmp;
	}
	
	
	
	
	
	//根据用户编号获得图片内容
	public HashMap<String,String> GetItemByUserNum(String sender_num){
		// The argument is compared with the stored sender_number, which is saved unpadded, so
		// callers must pass that form and not the six-digit padded one. Only the first matching
		// row is returned, and with no ORDER BY any of that sender's photos may be the one picked.
		HashMap<String,String> tmp = new HashMap<String,String>();
		SQLiteDatabase sdb = this.getReadableDatabase();
		String sql="select * from "+TABLE_NAME+" where "+colum_name[9]+"=?";
		Cursor cursor = sdb.rawQuery(sql, new String[]{ String.valueOf(sender_num) });
		if(cursor.moveToFirst()){
			for(int i=1,len=colum_name.length;i<len;++i){
				if(i==3){
					//将时间转换为相对时间
					String str_time = cursor.getString(cursor.getColumnIndex(colum_name[i]));
					FormatterTime aformatter = new FormatterTime();
					String p_time = aformatter.GetDistance(Long.valueOf(str_time));
					
					tmp.put(colum_name[i], p_time);
				}
				else{
					tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
				}
				
				if(i==9){
					String sender_number = cursor.getString(cursor.getColumnIndex(colum_name[i]));
					while(sender_number.length()<6){
						sender_number = "0"+sender_number;
					}
					tmp.put(colum_name[i], sender_number);
					Log.e("sender_num_get",tmp.get(colum_name[9]));
				}
			}
		}
		cursor.close();
		
		return tmp;
	}
	
	
	
	
	/**
	 * Expects the keys pic_id, pic_url, take_time, z_num (stored as collect_num), message, sender,
	 * sender_number, praised, followed, Moneys and location. A pic_id already in the table makes
	 * the call do nothing.
	 */
	public void InsertFlowItem(HashMap<String,Object> tmp){
		
		
		
		String pic_id = (String)tmp.get("pic_id");
		
		if(!Has_Imported(pic_id)){
			SQLiteDatabase sdb = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(colum_name[1], (String)tmp.get("pic_id") );
			cv.put(colum_name[2], (String)tmp.get("pic_url") );
			cv.put(colum_name[3], (String)tmp.get("take_time") );
			cv.put(colum_name[4], (String)tmp.get("z_num") );
			cv.put(colum_name[5], (String)tmp.get("message") );
			cv.put(colum_name[6], (String)tmp.get("sender") );
			// toString lets the number arrive as any object, e.g. Integer 42 is stored as "42" and
			// read back as "000042".
			String sender_number=tmp.get("sender_number").toString();
			Log.e("sender_num_insert",sender_number);
			cv.put(colum_name[9], sender_number );
			
			
			String praised_state = (String)tmp.get("praised");
			int is_praised=1;
			// Only the exact string "0" maps to 0; any other value, such as "1" or "true", counts
			// as praised.
			if(praised_state.equals("0")){
				is_praised=0;
			}
			int is_followed=1;
			String followed_state = (String)tmp.get("followed");
			if(followed_state.equals("0")){
				is_followed=0;
			}
			cv.put(colum_name[7], is_praised );
			cv.put(colum_name[8], is_followed );
			// Moneys must be an Integer; the cast unboxes it, so a missing key throws
			// NullPointerException.
			cv.put(colum_name[10], (int)tmp.get("Moneys") );
			
			String location = (String)tmp.get("location");
			cv.put(colum_name[11], location);
			
			sdb.insert(TABLE_NAME, null, cv);
		}
		
	}
	
	
	/**
	 * Reports whether any row already uses pic_id, by reading the count(*) of matching rows.
	 */
	private boolean Has_Imported(String pic_id){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql="select count(*) from "+TABLE_NAME+" where "+colum_name[1]+"=?"; 
		
		Cursor cursor =db.rawQuery(sql, new String[]{ String.valueOf(pic_id) });
		if(cursor.moveToFirst()){
			// The result column is named by the literal expression text "count(*)".
			int index = cursor.getColumnIndex("count(*)");  
			int total= cursor.getInt(index); 
			if(total>0){
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;
	}
	
	
	//点赞，修改数量
	public void UpdatePraiseNumber(String pic_id,int collect_num){
		// The caller supplies the new collect_num total, since nothing is incremented here. Every
		// row with this pic_id also gets praised set to 1.
		SQLiteDatabase sdb = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(colum_name[4], collect_num);
		String whereClause = colum_name[1]+"=?";//修改条件
		cv.put(colum_name[7], 1);
		String[] whereArgs ={ pic_id };//修改条件的参数
		sdb.update(TABLE_NAME, cv, whereClause, whereArgs);
	}
	
	//更改关注状态
	public void UpdateFollowState(String sender_number,boolean followed){
		// Follow state belongs to a sender, so every photo row with this sender_number is changed
		// at once.
		SQLiteDatabase sdb = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(colum_name[8], followed);
		
		String whereClause = colum_name[9]+"=?";//修改条件
		String[] whereArgs ={ sender_number };//修改条件的参数
		
		sdb.update(TABLE_NAME, cv, whereClause, whereArgs);
	}
	
	//删除一条信息
	public void DeleteRecord(String pic_id){
		SQLiteDatabase sdb = this.getWritableDatabase();
		String whereClause = colum_name[1]+"=?";//删除的条件
		String[] whereArgs ={ pic_id };//删除的条件参数
		sdb.delete(TABLE_NAME, whereClause, whereArgs);
	
	}
	
	
	/**
	 * Empties the photo table but keeps its schema and leaves the message table untouched.
	 */
	public void ClearTable(){
		SQLiteDatabase sdb = this.getWritableDatabase();
		String sql="Delete from "+TABLE_NAME;
		sdb.execSQL(sql);
	}
	
	
	/**
	 * Left empty, so raising TABLE_VERSION changes no existing table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

	}

}
