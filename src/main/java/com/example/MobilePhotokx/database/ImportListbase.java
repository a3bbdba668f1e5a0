/*
 * Keeps a table of contacts, recv_list, inside picture_bsq4.db, keyed by user_number, where each
 * row records a picture count, the last fetch date, a machine id and friend, refused, selected and
 * new-content flags. onCreate also passes the same database to the onCreate of several other
 * helpers, so their tables are created alongside this one. Is_Exist and setIMGcount share the
 * field last_date: Is_Exist loads the stored date and setIMGcount compares the incoming date
 * against it, so InsertIMGCount must run Is_Exist first. The list queries and getCount only see
 * rows with user_type 1. The updates, deletes and single-number reads match a number under any
 * type.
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

public class ImportListbase extends SQLiteOpenHelper {


    /**
     * When this value is higher than the version stored in the file, SQLiteOpenHelper calls
     * onUpgrade.
     */
    private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
    private static final String TABLE_NAME = "recv_list";
    /**
     * Kept so that onCreate and the upgrade steps can construct the other helpers.
     */
    private Context mContext;

    /**
     * The indexes used below are 0 for the number, 1 for the display name and 2 for the
     * new-content flag.
     */
    private String[] colum_name = {"user_number", "user_name", "has_new"};
    /**
     * Is_Exist writes this field and setIMGcount reads it. It is either the last_get value of the
     * row Is_Exist just found, or "" when no row was found, so it only means something right after
     * an Is_Exist call.
     */
    private String last_date = "";

    public ImportListbase(Context context) {


        super(context, "picture_bsq4.db", null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // The boolean columns hold 0 or 1, because ContentValues binds Java booleans as integers.
        // The '0' and '1' literals used in the queries compare as numbers because of the columns'
        // numeric affinity.
        String sql = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME
                + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "user_number varchar(11) not null,"
                + "user_name varchar(100) not null,"
                + "remark varchar(100),"

                + "pic_count INTEGER DEFAULT '0',"

                + "last_get varchar(100),"

                + "machine_id varchar(100),"
                + "has_new boolean DEFAULT '0',"
                + "is_refused boolean DEFAULT '0',"
                + "is_friend boolean DEFAULT '0',"
                + "user_type INTEGER DEFAULT '0',"
                + "is_selected boolean DEFAULT '0'"
                + ")";
        // IF NOT EXISTS lets onUpgrade call onCreate again on a file that already holds this
        // table.
        sqLiteDatabase.execSQL(sql);

        // The helper's own database object is passed on, so these tables are created in the same
        // connection and the same create transaction.
        NetworkPhotoBase network_imagelist = new NetworkPhotoBase(mContext);
        network_imagelist.onCreate(sqLiteDatabase);


        FlowPhotobase flowPhotobase = new FlowPhotobase(mContext);
        flowPhotobase.onCreate(sqLiteDatabase);

        FlowHottestPhotobase flowHottestPhotobase = new FlowHottestPhotobase(mContext);
        flowHottestPhotobase.onCreate(sqLiteDatabase);
        FlowHottestUserbase flowHottestUserbase = new FlowHottestUserbase(mContext);
        flowHottestUserbase.onCreate(sqLiteDatabase);


        BlinkPhotobase blinkPhotobase = new BlinkPhotobase(mContext);
        blinkPhotobase.onCreate(sqLiteDatabase);
        DailyHottestPhotobase dailyHottestPhotobase = new DailyHottestPhotobase(mContext);
        dailyHottestPhotobase.onCreate(sqLiteDatabase);
    }

    /**
     * Looks only at user_type 1 rows for the number. It copies that row's last_get into last_date
     * and returns true. For example, a row with last_get "d1" gives true and leaves last_date as
     * "d1". Any query error is logged and treated as not found.
     */
    private boolean Is_Exist(String bsq_num) {
        Cursor cursor = null;
        boolean has_ins = false;
        try {
            SQLiteDatabase sdb = getReadableDatabase();
            String sql = "select * from " + TABLE_NAME.trim() + " where user_number=? and user_type='1'";
            cursor = sdb.rawQuery(sql, new String[]{String.valueOf(bsq_num)});
            Log.e("sql:", sql);
            int count = cursor.getCount();
            Log.e("count_exist" + count, "" + last_date);
            if (count > 0 && cursor.moveToFirst()) {
                // A row whose last_get is NULL leaves last_date null. setIMGcount then sees any
                // non-null date as different.
                last_date = cursor.getString(cursor.getColumnIndex("last_get"));
                has_ins = true;
            }

            cursor.close();
        } catch (Exception e) {
            Log.e("fail", "update last get");
        }

        if (cursor != null)
            cursor.close();
        // This reset stops a date loaded for an earlier number from being compared against the
        // next number's date.
        if (!has_ins) {
            last_date = "";
        }
        return has_ins;
    }

    /**
     * Returns true only if at least one row has the number, is_friend 1 and user_type 1. A query
     * failure is swallowed and gives false.
     */
    public boolean IsExistFriend(String add_num) {
        Cursor cursor = null;
        boolean isfriend = false;

        try {
            SQLiteDatabase sdb = getReadableDatabase();
            String sql = "select * from " + TABLE_NAME.trim() + " where user_number=? and is_friend='1' and user_type='1'";
            cursor = sdb.rawQuery(sql, new String[]{String.valueOf(add_num)});
            Log.e("sql:", sql);
            int count = cursor.getCount();
            Log.e("count", "" + count);
            if (count > 0) {
                isfriend = true;
            }

            cursor.close();
        } catch (Exception e) {

        }

        if (cursor != null)
            cursor.close();
        return isfriend;

    }


    /**
     * Reads the keys fri_count, fri_num, fri_name, fri_date and fri_machineId. Is_Exist both
     * chooses update or insert and loads last_date for setIMGcount. The result is false only when
     * an existing row already had the same date; the insert path returns true.
     */
    public boolean InsertIMGCount(HashMap<String, String> tmp) {
        boolean result = true;

        String bsq_count = tmp.get("fri_count");
        String bsq_num = tmp.get("fri_num");
        String name = tmp.get("fri_name");
        String date = tmp.get("fri_date");
        String m_id = tmp.get("fri_machineId");

        if (Is_Exist(bsq_num)) {
            Log.e("has_inserted", "true" + last_date + date);
            //更新
            result = setIMGcount(bsq_num, name, bsq_count, date, m_id);


        } else {
            //插入
            Log.e("has_inserted", "false" + last_date + m_id);

            // insertNewShare stores user_type 1, so later Is_Exist calls match this row.
            insertNewShare(name, bsq_num, bsq_count, date, m_id);

        }


        return result;
    }


    /**
     * Updates every row with the number, whatever its user_type. When the incoming date differs
     * from last_date, has_new becomes 1 and the method returns true. For example, stored "d1" and
     * incoming "d2" give has_new 1. A matching date sets has_new to 0 and returns false.
     * Integer.valueOf throws on a null or non-numeric count. A null date throws at equals.
     */
    private boolean setIMGcount(String bsq_num, String name, String bsq_count, String date, String mId) {
        boolean result = true;
        SQLiteDatabase sdb = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_name", name);
        values.put("pic_count", Integer.valueOf(bsq_count));

        values.put("last_get", date);
        values.put("machine_id", mId);
        if (!date.equals(last_date)) {
            values.put("has_new", Integer.valueOf(1));
            sdb.update(TABLE_NAME, values, "user_number=?", new String[]{bsq_num});

        } else {
            values.put("has_new", Integer.valueOf(0));
            sdb.update(TABLE_NAME, values, "user_number=?", new String[]{bsq_num});
            result = false;
        }


        return result;
    }

    /**
     * Does not check for an existing row; InsertIMGCount calls it only after Is_Exist returned
     * false. The count is stored as the given string, and the INTEGER column converts numeric
     * text. The row starts with has_new set.
     */
    public void insertNewShare(String sharename, String bsq_num, String count, String date, String machine_Id) {
        Log.e("sender_im", bsq_num + "!" + date);
        SQLiteDatabase sdb = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(colum_name[0], bsq_num);
        values.put(colum_name[1], sharename);
        values.put(colum_name[2], true);
        values.put("last_get", date);
        values.put("pic_count", count);
        values.put("machine_id", machine_Id);
        values.put("user_type", 1);
        sdb.insert(TABLE_NAME, null, values);
    }


    /**
     * An is_refused value of "0" stores 0, and any other value stores 1. Because Is_Exist only
     * sees user_type 1 rows, a number whose rows all have another type gets a new row here instead
     * of an update. Is_Exist also overwrites last_date as a side effect. The method returns true
     * after an insert, otherwise whatever setAsFriend returns.
     */
    public boolean insertNewFriend(String sharename, String bsq_num, String type, String is_refused, String last_get) {

        boolean result = false;
        if (!Is_Exist(bsq_num)) {
            SQLiteDatabase sdb = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(colum_name[0], bsq_num);
            values.put(colum_name[1], sharename);
            values.put("user_type", type);
            values.put("is_friend", true);
            if (is_refused.equals("0")) {
                values.put("is_refused", 0);
            } else {
                values.put("is_refused", 1);
            }
            values.put("last_get", last_get);

            sdb.insert(TABLE_NAME, null, values);
            result = true;
        } else {

            result = setAsFriend(bsq_num, is_refused, sharename);

        }
        return result;
    }

    /**
     * Walks every row with the number, of any type, and updates each one by _id with the name,
     * is_friend 1 and the refused flag. Any exception makes it return false.
     */
    private boolean setAsFriend(String pxqNum, String is_refused, String name) {
        boolean result;
        try {


            SQLiteDatabase sdb = getWritableDatabase();
            String sql = "select * from " + TABLE_NAME.trim() + " where user_number=?";

            Cursor cursor = sdb.rawQuery(sql, new String[]{String.valueOf(pxqNum)});
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    ContentValues values = new ContentValues();

                    values.put(colum_name[1], name);

                    values.put("is_friend", true);
                    if (is_refused.equals("0")) {
                        values.put("is_refused", 0);
                    } else {
                        values.put("is_refused", 1);
                    }
                    sdb.update(TABLE_NAME, values, "_id=?", new String[]{id});

                } while (cursor.moveToNext());
            }
            cursor.close();
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }


    /**
     * Removes every row for the number, of any user_type, so sender data such as pic_count and
     * last_get is removed along with the friend entry.
     */
    public void DeleteFriend(String pxqNum) {

        SQLiteDatabase sdb = getWritableDatabase();
        String sql = "select * from " + TABLE_NAME.trim() + " where user_number=?";

        Cursor cursor = sdb.rawQuery(sql, new String[]{String.valueOf(pxqNum)});
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                sdb.delete(TABLE_NAME, "_id=?", new String[]{id});

            } while (cursor.moveToNext());
        }
        cursor.close();
    }


    /**
     * The value of s is stored unchanged. GetFriendList returns it as a string under "select".
     */
    public void updateSelect(String pxqNum, int s) {
        SQLiteDatabase sdb = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_selected", s);

        sdb.update(TABLE_NAME, values, "user_number=?", new String[]{pxqNum});
    }


    /**
     * Sets is_refused on all rows of the number. getCount and GetSenderList leave refused rows
     * out, but GetFriendList still returns them.
     */
    public void ShieldFriend(String pxqNum) {

        Log.e("shield", pxqNum);
        SQLiteDatabase sdb = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_refused", 1);


        sdb.update(TABLE_NAME, values, "user_number=?", new String[]{pxqNum});
    }

    public void CancelShieldFriend(String number) {

        SQLiteDatabase sdb = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_refused", 0);


        sdb.update(TABLE_NAME, values, "user_number=?", new String[]{number});


    }


    /**
     * Zeroes pic_count on every row. Until new counts arrive, GetSenderList returns nothing,
     * because it requires pic_count > 0.
     */
    public void ClearLabel() {

        SQLiteDatabase sdb = getWritableDatabase();
        String sql = "select * from " + TABLE_NAME.trim() + "";

        Cursor cursor = sdb.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                ContentValues values = new ContentValues();
                values.put("pic_count", 0);

                sdb.update(TABLE_NAME, values, "_id=?", new String[]{id});

            } while (cursor.moveToNext());
        }
        cursor.close();

    }


    /**
     * Counts the user_type 1 rows that are not refused. The helper's database is closed
     * afterwards, and the next getReadableDatabase or getWritableDatabase call reopens it.
     */
    public int getCount() {
        SQLiteDatabase sdb = getReadableDatabase();
        String sql = "select count(*) from recv_list where is_refused='0' and user_type='1'";
        Cursor cursor = sdb.rawQuery(sql, null);
        int total = 0;
        if (cursor.moveToNext()) {
            total = cursor.getInt(0);//得到的值是总记录数
            Log.e("total", total + "");
        }
        cursor.close();
        sdb.close();
        return total;
    }

    /**
     * Returns the friends with user_type 1, including refused ones. Each map holds user_name,
     * user_number, user_remark ("" when NULL), is_refused as a string, user_type as an int and
     * select as a string.
     */
    public ArrayList<HashMap<String, Object>> GetFriendList() {
        HashMap<String, Object> tmp;
        ArrayList<HashMap<String, Object>> user_list = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase sdb = getReadableDatabase();
        String sql = "select * from " + TABLE_NAME.trim() + " where is_friend='1' and user_type='1'";

        Cursor cursor = sdb.rawQuery(sql, null);
        //有数据
        if (cursor.moveToFirst()) {
            do {
                tmp = new HashMap<String, Object>();

                // This 0 is replaced a few lines down by the row's real user_type. The same
                // happens to "select", which gets the is_selected string.
                tmp.put("user_type", 0);
                String user_name = cursor.getString(cursor.getColumnIndex("user_name"));
                tmp.put("user_name", user_name);
                String user_number = cursor.getString(cursor.getColumnIndex("user_number"));
                tmp.put("user_number", user_number);
                String remark = cursor.getString(cursor.getColumnIndex("remark"));
                remark = remark == null ? "" : remark;
                tmp.put("user_remark", remark);
                tmp.put("select", 0);
                tmp.put("is_refused", cursor.getString(cursor.getColumnIndex("is_refused")));
                tmp.put("user_type", cursor.getInt(cursor.getColumnIndex("user_type")));

                tmp.put("select", cursor.getString(cursor.getColumnIndex("is_selected")));

                Log.e("is_refused" + user_number, "" + cursor.getInt(cursor.getColumnIndex("user_type")));

                user_list.add(tmp);

            } while (cursor.moveToNext());
        }

        cursor.close();
        sdb.close();
        return user_list;
    }


    /**
     * Returns the user_type 1 rows that have pic_count > 0 and are not refused. In each map
     * user_type is always 0, and is_friend, has_new and pic_count are ints.
     */
    public ArrayList<HashMap<String, Object>> GetSenderList() {
        HashMap<String, Object> tmp;
        ArrayList<HashMap<String, Object>> user_list = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase sdb = getReadableDatabase();
        String sql = "select * from " + TABLE_NAME.trim() + " where pic_count>'0' and is_refused='0' and user_type='1'";

        Cursor cursor = sdb.rawQuery(sql, null);
        //有数据
        if (cursor.moveToFirst()) {
            do {
                tmp = new HashMap<String, Object>();

                tmp.put("user_type", 0);
                String user_name = cursor.getString(cursor.getColumnIndex("user_name"));
                tmp.put("user_name", user_name);
                String user_number = cursor.getString(cursor.getColumnIndex("user_number"));
                tmp.put("user_number", user_number);
                String remark = cursor.getString(cursor.getColumnIndex("remark"));
                remark = remark == null ? "" : remark;
                tmp.put("user_remark", remark);
                tmp.put("is_friend", cursor.getInt(cursor.getColumnIndex("is_friend")));
                tmp.put("has_new", cursor.getInt(cursor.getColumnIndex("has_new")));
                tmp.put("pic_count", cursor.getInt(cursor.getColumnIndex("pic_count")));
                String machine_id = cursor.getString(cursor.getColumnIndex("machine_id"));
                tmp.put("machine_id", machine_id);
                user_list.add(tmp);

            } while (cursor.moveToNext());
        }

        cursor.close();
        return user_list;

    }

    /**
     * Reads only the first row for the number, of any type. It returns an empty map when there is
     * none.
     */
    public HashMap<String, Object> GetSenderList(String bsq_num) {
        HashMap<String, Object> tmp;
        tmp = new HashMap<String, Object>();
        SQLiteDatabase sdb = getReadableDatabase();
        String sql = "select * from " + TABLE_NAME.trim() + " where user_number=?";

        Cursor cursor = sdb.rawQuery(sql, new String[]{String.valueOf(bsq_num)});
        //有数据
        if (cursor.moveToFirst()) {
            tmp.put("user_type", 0);
            String user_name = cursor.getString(cursor.getColumnIndex("user_name"));
            tmp.put("user_name", user_name);
            String user_number = cursor.getString(cursor.getColumnIndex("user_number"));
            tmp.put("user_number", user_number);
            String remark = cursor.getString(cursor.getColumnIndex("remark"));
            remark = remark == null ? "" : remark;
            tmp.put("user_remark", remark);
            tmp.put("is_friend", cursor.getInt(cursor.getColumnIndex("is_friend")));
            tmp.put("has_new", cursor.getInt(cursor.getColumnIndex("has_new")));
            tmp.put("pic_count", cursor.getInt(cursor.getColumnIndex("pic_count")));
            String machine_id = cursor.getString(cursor.getColumnIndex("machine_id"));
            tmp.put("machine_id", machine_id);

        }
        cursor.close();
        return tmp;
    }

    /**
     * Writes the remark onto every row with the number.
     */
    public void SetRemarkName(String bsq_num, String remark) {


        SQLiteDatabase sdb = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("remark", remark);
        sdb.update(TABLE_NAME, values, "user_number=?", new String[]{bsq_num});


    }


    /**
     * Returns the first row's remark. It returns "" when there is no row, when the remark is NULL
     * or when the query throws.
     */
    public String GetRemarkName(String bsq_num) {
        String re = "";
        try {
            SQLiteDatabase sdb = getReadableDatabase();
            String sql = "select * from " + TABLE_NAME.trim() + " where user_number=?";

            Cursor cursor = sdb.rawQuery(sql, new String[]{String.valueOf(bsq_num)});
            if (cursor.moveToFirst()) {
                re = cursor.getString(cursor.getColumnIndex("remark"));

            }
            cursor.close();
            re = re == null ? "" : re;

        } catch (Exception e) {
            re = "";

        }


        return re;

    }

    /**
     * Returns the first row's is_friend as a string, usually "0" or "1". It falls back to "0" when
     * there is no row, when the value is NULL or on any exception.
     */
    public String getFriendState(String bsq_num) {
        String re = "0";
        try {
            SQLiteDatabase sdb = getReadableDatabase();
            String sql = "select * from " + TABLE_NAME.trim() + " where user_number=?";

            Cursor cursor = sdb.rawQuery(sql, new String[]{String.valueOf(bsq_num)});
            if (cursor.moveToFirst()) {
                re = cursor.getString(cursor.getColumnIndex("is_friend"));

            }
            cursor.close();
            re = re == null ? "0" : re;

        } catch (Exception e) {
            re = "0";

        }


        return re;

    }

    /**
     * Each step calls the next one, so entering at this step applies steps 1 through 6 in order.
     */
    private void upgradeDatabaseToVersion1(SQLiteDatabase db) {

        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN user_type INTEGER DEFAULT '0'");
        upgradeDatabaseToVersion2(db);
    }

    private void upgradeDatabaseToVersion2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN is_selected boolean DEFAULT '0'");
        upgradeDatabaseToVersion3(db);
    }

    /**
     * This step runs the other helpers' onCreate before steps 4 to 6 alter flow_list and
     * hottest_list.
     */
    private void upgradeDatabaseToVersion3(SQLiteDatabase db) {
        FlowPhotobase flowPhotobase = new FlowPhotobase(mContext);
        flowPhotobase.onCreate(db);

        FlowHottestPhotobase flowHottestPhotobase = new FlowHottestPhotobase(mContext);
        flowHottestPhotobase.onCreate(db);

        BlinkPhotobase blinkPhotobase = new BlinkPhotobase(mContext);
        blinkPhotobase.onCreate(db);

        upgradeDatabaseToVersion4(db);
    }

    private void upgradeDatabaseToVersion4(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE flow_list ADD COLUMN pic_index int DEFAULT '0'");
        upgradeDatabaseToVersion5(db);
    }

    private void upgradeDatabaseToVersion5(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE flow_list ADD COLUMN money int DEFAULT '0'");
        db.execSQL("ALTER TABLE hottest_list ADD COLUMN money int DEFAULT '0'");
        upgradeDatabaseToVersion6(db);
    }

    /**
     * This is the last step in the chain.
     */
    private void upgradeDatabaseToVersion6(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE flow_list ADD location varchar(100) DEFAULT ''");
        db.execSQL("ALTER TABLE hottest_list ADD location varchar(100) DEFAULT ''");
    }

    /**
     * recv_list is created with CREATE TABLE IF NOT EXISTS, so an existing table keeps its rows;
     * a version 1 file first gets the missing columns from the upgrade steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int currentVersion) {
        // Only a file at version 1 gets the ALTER chain. For any other older version, only
        // onCreate's create-if-missing statements run.
        if (oldVersion == 1) {
            upgradeDatabaseToVersion1(sqLiteDatabase);
        }
        onCreate(sqLiteDatabase);


    }


}
