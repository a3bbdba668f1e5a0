/*
 * Describes one table column by type code, name, nullability, default and capacity, and builds its
 * definition text for a CREATE TABLE statement. readColumnValue reads a cursor cell back as a
 * boxed object chosen by the same type codes.
 */
package com.example.MobilePhotokx.database;

import android.database.Cursor;

public final class DataBaseColumnConfig {
	
	// 数据库数据类型定义
    public static final int COLUMN_DATA_TYPE_STRING = 1;
    public static final int COLUMN_DATA_TYPE_INT = 2;
    public static final int COLUMN_DATA_TYPE_LONG = 3;
    public static final int COLUMN_DATA_TYPE_BOOLEAN = 4;
    
    public int mColumnType;
    public String mColumnName;
    public boolean mCanNull;
    public String mDefaultValue;
    public int mCapacity;
    
    /**
     * Always nullable. The default is "" for string columns and "0" for every other type, and
     * capacity 0 makes a string column TEXT.
     */
    public DataBaseColumnConfig(int columnType, String columnName) {
	mColumnType = columnType;
	mColumnName = columnName;
	if (mColumnType == COLUMN_DATA_TYPE_STRING) {
	    mDefaultValue = "";
	} else {
	    mDefaultValue = "0";
	}
	mCapacity = 0;
	mCanNull = true;
    }

    /**
     * A null defVal makes the column NOT NULL with no default; any other value makes it nullable
     * with that default.
     */
    public DataBaseColumnConfig(int columnType, String columnName, String defVal) {
	mColumnType = columnType;
	mColumnName = columnName;
	mCapacity = 0;
	if (defVal != null) {
	    mDefaultValue = defVal;
	    mCanNull = true;
	} else {
	    mDefaultValue = "";
	    mCanNull = false;
	}
    }

    public DataBaseColumnConfig(int columnType, String columnName,
	    String defVal, int capacity) {
	mColumnType = columnType;
	mColumnName = columnName;
	mCapacity = capacity;
	if (defVal != null) {
	    mDefaultValue = defVal;
	    mCanNull = true;
	} else {
	    mDefaultValue = "";
	    mCanNull = false;
	}
    }

    /**
     * Example: a STRING column named "nick" with capacity 100 and default "" gives "nick
     * VARCHAR(100) DEFAULT ''". INT, LONG and BOOLEAN all become INTEGER, and an unknown type code
     * yields just the name and the constraint.
     */
    public static String getColumnSql(DataBaseColumnConfig col) {
	String sql = col.mColumnName + " ";
	switch (col.mColumnType) {
	    case COLUMN_DATA_TYPE_STRING:
		if (col.mCapacity <= 0) {
		    sql += "TEXT";
		} else {
		    sql += "VARCHAR(" + col.mCapacity + ")";
		}
		break;
	    case COLUMN_DATA_TYPE_INT:
		sql += "INTEGER";
		break;
	    case COLUMN_DATA_TYPE_LONG:
		sql += "INTEGER";
		break;
	    case COLUMN_DATA_TYPE_BOOLEAN:
		sql += "INTEGER";
		break;
	}

	if (!col.mCanNull) {
	    sql += " NOT NULL";
	} else {
	    sql += " DEFAULT '" + col.mDefaultValue + "'";
	}
	return sql;
    }

    /**
     * A negative idx, which is what getColumnIndex returns for a missing column, gives null.
     * BOOLEAN is true only for 1, and an unknown type code also gives null.
     */
    public static Object readColumnValue(Cursor cursor, int idx, int type) {
	Object obj = null;

	if (idx < 0) {
	    return obj;
	}

	switch (type) {
	    case COLUMN_DATA_TYPE_STRING:
		obj = cursor.getString(idx);
		break;
	    case COLUMN_DATA_TYPE_INT:
		obj = cursor.getInt(idx);
		break;
	    case COLUMN_DATA_TYPE_LONG:
		obj = cursor.getLong(idx);
		break;
	    case COLUMN_DATA_TYPE_BOOLEAN:
		int i = cursor.getInt(idx);
		obj = (i == 1) ? true : false;
		break;
	}
	return obj;
    }
    
}
