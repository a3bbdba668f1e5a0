/*
 * Keeps a local SQLite cache of photos shared by other users, one row per photo in Share_List,
 * keyed by an autoincrement _id and grouped by the sender number in fromNumber. InsertItems takes
 * a map keyed by the names in colum_name. The readers turn each row back into such a map,
 * replacing postTime with the relative text from FormatterTime.GetDistance. colloectPic finds a
 * row by pic_url and hands its map to DownloadImages.CollectImage. No open handle is kept between
 * calls; each method asks the helper for the database when it runs.
 */
package com.example.MobilePhotokx.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import com.example.MobilePhotokx.soaptool.DownloadImages;
import com.example.MobilePhotokx.tools.FormatterTime;

import java.util.ArrayList;
import java.util.HashMap;

public class NetworkPhotoBase extends SQLiteOpenHelper{
	
	// 数据库表
	private static final String TABLE_NAME = "Share_List";
	/**
	 * Positions matter here. Index 9 (picMD5) is skipped on insert and on read, and index 13
	 * (postTime) becomes a long on insert and relative text on read, so reordering the array moves
	 * that treatment to other columns. Reads and writes go by name, so the different column order
	 * in onCreate does not matter.
	 */
	private String colum_name[] = {"pic_name", "pic_url", "Orientation", "take_time", "aperture",
		    	"iso", "camera", "exposure", "focal_length", "picMD5", 
		    	"fromNumber", "fromUser", "Message", "postTime"};
	/**
	 * This is static, so every instance shares it. Each GetImageList call replaces it with a new
	 * list and returns that same object.
	 */
	private static ArrayList<HashMap<String, String>> list;
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	private Context mContext;
	
	public NetworkPhotoBase(Context context) {
		super(context, "picture_bsq4.db", null, DATABASE_VERSION);
		mContext = context;
	}
	
	/**
	 * This runs only when the database file does not exist yet. It creates every colum_name entry
	 * except picMD5, plus has_Imported with default '0'. pic_name, pic_url, take_time, fromNumber
	 * and fromUser are NOT NULL, so a row missing any of them is rejected.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// 创建分享到流域的相片列表
				String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			    	+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			    	+ colum_name[0] + " varchar(100) not null,"
			    	+ colum_name[1] + " text not null,"
			    	+ colum_name[2] + " varchar(50),"
			    	+ colum_name[3] + " Long not null,"
			    	+ colum_name[4] + " varchar(50),"
			    	+ colum_name[5] + " varchar(50),"
			    	+ colum_name[6] + " varchar(100),"
			    	+ colum_name[7] + " varchar(100),"
			    	+ colum_name[8] + " varchar(50),"
			    	+ colum_name[12] + " varchar(150),"
			    	+ colum_name[13] + " varchar(100),"	
			    	+ colum_name[10] + " varchar(11) not null,"
			    	+ colum_name[11] + " varchar(100) not null,"
			    	+ "has_Imported boolean DEFAULT '0')";
							
				sqLiteDatabase.execSQL(sql);
	}
	// retries a limited number of times while the database is locked
	private SQLiteDatabase getReadDBThread(){
		SQLiteDatabase sdb = null;
		// A failed open usually adds two to tryTime, once after the 10 ms sleep and once below.
		// After about ten failures the loop stops and returns sdb still null.
		int tryTime = 0;
			while(true){
				try{
					sdb = getReadableDatabase();
				}catch(Exception e){
					Log.e("dblock","db is locked by other threads!");
					try {
						Thread.sleep(10);
						tryTime++;
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
					tryTime++;
					if(tryTime<20){
						continue;
					}
				}
				break;
			}
		return sdb;
		
	}
	// retries a limited number of times while the database is locked
	private SQLiteDatabase getWriteDBThread(){
		SQLiteDatabase sdb = null;
		int tryTime = 0;
			while(true){
				try{
					sdb = getWritableDatabase();
				}catch(Exception e){
					Log.e("dblock", "db is locked by other threads!");
					try {
						Thread.sleep(10);
						tryTime++;
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
					tryTime++;
					if(tryTime<20){
						continue;
					}
				}
				break;
			}
		return sdb;
		
	}
	public void ClearTable(String fromNumber) {
		SQLiteDatabase sdb = getWritableDatabase();
		String where = " fromNumber=?";
    	String[] args = {fromNumber};
    	sdb.delete(TABLE_NAME, where, args);
	sdb.close();
	}

	public void ClearTable() {
		SQLiteDatabase sdb = getWritableDatabase();
		// This empties the whole table. SQLite keeps the AUTOINCREMENT counter, so new _id values
		// continue past the old highest one.
		String sql = "Delete from " + TABLE_NAME;
		sdb.execSQL(sql);
		sdb.close();
	}

	public void InsertItems(HashMap<String, String> tmp) {
		
		try {
			SQLiteDatabase db = getWritableDatabase();
		    ContentValues values = new ContentValues();
		    	    
		    // A key that is absent from tmp is stored as NULL.
		    for(int i = 0; i < colum_name.length; i++){
		    	if(i != 9) {
		    		if(i == 13){
		    			// postTime arrives as text and is stored as a long, which the readers
		    			// later parse back with Long.parseLong.
		    			values.put(colum_name[i], Long.valueOf(FormatterTime.stringToLong(tmp.get(colum_name[i]))));
		    		} else {
		    			values.put(colum_name[i], tmp.get(colum_name[i]));
		    		}   		
		    		Log.e("pic" + i, "" + tmp.get(colum_name[i]));
		    		}
		    }
		  
			    // insert reports a constraint failure, such as a missing NOT NULL value, by
			    // returning -1 rather than throwing. Other exceptions end in the empty catch, so
			    // the caller hears of neither.
			    db.insert(TABLE_NAME, null, values);
			    db.close();
		    Log.e("pic", "insert");
		} catch (Exception e) {
			
		}	
	}

	public int getCount(String bsq_num) {
		int total = 0;
		Log.e("bsq", bsq_num);
		SQLiteDatabase sdb = getReadableDatabase();
		String sql = "select count(*) from Share_List where fromNumber=?";
		
		Cursor cursor = sdb.rawQuery(sql, new String[]{bsq_num});
		if (cursor.moveToNext()) {
			total = cursor.getInt(0);
	    Log.e("total", total + " " + cursor.getCount());
			}
		cursor.close();
	    sdb.close();
		return total;
	}

	/**
	 * Returns one map per row whose fromNumber equals number; an unknown number gives an empty
	 * list. postTime is rendered from the stored long. When that text does not parse as a long,
	 * the String overload of GetDistance is used instead.
	 */
	public ArrayList<HashMap<String, String>> GetImageList(String number) {

		
		list = new ArrayList<HashMap<String, String>>(); 

		SQLiteDatabase sdb = getReadableDatabase();
		String sql = "select * from " + TABLE_NAME + " where fromNumber=?";
		
		Cursor cursor = sdb.rawQuery(sql, new String[]{String.valueOf(number)});
		int count = cursor.getCount();
		Log.e("count"+number, count + "");
		if (count > 0) {
			
		HashMap<String, String> tmp = new HashMap<String, String>();
	    if (cursor.moveToFirst()){ 	    				
		do { 
	    	tmp = new HashMap<String, String>();
	    	for(int i = 0; i < colum_name.length; i++) {
			    if(i != 9){ // picMD5 is not a column of the table
			    	tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
			    }
			    // This runs after the plain copy above, so the raw postTime just stored for i ==
			    // 13 is overwritten.
			    if(i == 13){
		        	String time = cursor.getString(cursor.getColumnIndex(colum_name[i]));
		        	String p_time = "";
		        	try{
		        		p_time = new FormatterTime().GetDistance(Long.parseLong(time));
		        	} catch (Exception e){
		        		p_time = new FormatterTime().GetDistance(time);
		        	}
		        	
		        	tmp.put(colum_name[i], p_time);
		        }	    	
	    	}
		    list.add(tmp);
			} while (cursor.moveToNext());
		}
	}

	    cursor.close();
	    sdb.close();	    	    	
		return list;
	}
	/**
	 * Uses the same conversion as GetImageList, but over all senders with the newest first; the
	 * sort runs on the stored numbers. Here postTime has no fallback, so a value that is not a
	 * long throws NumberFormatException out of the method.
	 */
	public ArrayList<HashMap<String, Object>> GetAllImageList() {

		
		ArrayList<HashMap<String, Object>> mlist = new ArrayList<HashMap<String, Object>>();

		SQLiteDatabase sdb = getReadableDatabase();
		String sql = "select * from Share_List ORDER BY postTime DESC";
		
		Cursor cursor = sdb.rawQuery(sql, null);
		int count = cursor.getCount();

		if (count > 0) {
			
		HashMap<String, Object> tmp = new HashMap<String, Object>();
	    if (cursor.moveToFirst()){ 
	    	
		do { 
	    	tmp = new HashMap<String, Object>();
	    	for(int i = 0; i < colum_name.length; i++) {
			    if(i != 9) {
			    	tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
			    }
			    if(i == 13){
			    	 Log.e("postTime-get", cursor.getString(cursor.getColumnIndex(colum_name[i])));
		        	String time = cursor.getString(cursor.getColumnIndex(colum_name[i]));
		        	String p_time = new FormatterTime().GetDistance(Long.parseLong(time));
		        	tmp.put(colum_name[i], p_time);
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
	public void UpdateUrl(String id, String pic_url) {
		SQLiteDatabase db = getWritableDatabase();
	    ContentValues values = new ContentValues();
	    values.put("pic_url", pic_url);
	    String where = "_id=?";
	    String[] selectionArgs = {id};
	    db.update(TABLE_NAME, values, where, selectionArgs);
	    db.close();
	}

	public void deletePic(String group_url) {
		SQLiteDatabase db = getWriteDBThread();
		// Removes every row with exactly this pic_url, so one call can remove several rows.
		db.delete("Share_List", "pic_url=?", new String[]{group_url});
		db.close();
	}


	
	/**
	 * Returns true when at least one row matches both md5 and userNum; any exception during the
	 * query gives false.
	 */
	private boolean Is_Exist(String md5, String userNum) {
		SQLiteDatabase db =null;
		Cursor cursor = null;
		try {
			db = getReadableDatabase();
			String sql = "select * from " + TABLE_NAME.trim() + " where picMD5=?" + " and " + "fromNumber=?";
			cursor = db.rawQuery(sql, new String[]{md5, userNum});
			int count = cursor.getCount();
			Log.e("import_sql"+count, sql);
			if (count > 0) {
				cursor.close();
				return true;
			}
		} catch (Exception e) {
		}
		if (cursor != null)
			cursor.close();
		if (db != null)
			db.close();
		return false;
	}
	
	/**
	 * Passes the first row with this pic_url, without picMD5 and with postTime raw, to
	 * CollectImage along with the content resolver and importPicHandler. true only means such a
	 * row was found, not how the collection ends.
	 */
	public boolean colloectPic(String thumb_url, String userNumber, Handler importPicHandler) {
		
		boolean hasImported = false;
		SQLiteDatabase db = getReadableDatabase();
		String sql = "select * from " + TABLE_NAME + " where pic_url=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(thumb_url)});
		
		if (cursor.moveToFirst()){
		
		HashMap<String, Object> tmp = new HashMap<String, Object>();
    	for(int i = 0; i < colum_name.length; i++) {
    		if(i != 9) { 
    			tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
    		} 		
    		}
		DownloadImages downlaodImages = new DownloadImages(userNumber, mContext, importPicHandler);
		downlaodImages.CollectImage(mContext.getContentResolver(), tmp);
		cursor.close();
		hasImported = true;
		} else {
			cursor.close();
			hasImported = false;
		}
	
		return hasImported;
	}
	
	/**
	 * This is empty, so raising DATABASE_VERSION leaves an existing Share_List as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {
		
	}
	
}
