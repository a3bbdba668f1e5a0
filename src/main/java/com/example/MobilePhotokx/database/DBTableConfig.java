/*
 * Database file name and schema version shared by the open helpers.
 */
package com.example.MobilePhotokx.database;

public class DBTableConfig {
	
	public static final String DATABASE_NAME = "picture_bsq4.db";
	public static int TABLE_VERSION = 2;
}
