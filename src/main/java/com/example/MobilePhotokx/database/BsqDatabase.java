/*
 * Gives subclasses table creation and CRUD helpers over SQLite without writing SQL. A subclass
 * supplies the table names and each table's column configs, from which the create statement, the
 * column lists and the value types are built. Most read methods follow one path: build the column
 * list (_id first, then the configured columns), run the query, map cursor indexes, then copy each
 * row into a HashMap keyed by column name. Each operation opens the database, catches and prints
 * its own exceptions, returns null, 0 or -1 on failure, and closes the database before returning.
 */
package com.example.MobilePhotokx.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *	数据库类
 *	对其他类开发者透明，不需要了解sqlite的操作语句就能直接进行CRUD操作
 */
public abstract class BsqDatabase extends SQLiteOpenHelper {
	
    /**
     * Sort selectors taken by getCursor, readItem, readAll and listDistinctValue; any other value,
     * like SORT_TYPE_NULL, adds no ORDER BY.
     */
    protected static final int SORT_TYPE_NULL = 0x0;
    protected static final int SORT_TYPE_ASC = 0x1;
    protected static final int SORT_TYPE_DEC = 0x2;
    
    /**
     * SQL keywords that the sort selectors turn into.
     */
    protected static final String SORT_TYPE_SQL_ASC = "ASC";
    protected static final String SORT_TYPE_SQL_DESC = "DESC";
    
    /**
     * Auto-increment key that every table built by getSQL_onCreate gets, always as the first
     * column and always read as a long.
     */
    public static final String COLUMN_PRIMARY_ID = "_id";
    
    /**
     * Values for the joinMethod argument of the two-table readAll; they are pasted between the
     * table names unchanged.
     */
    protected static final String INNER_JOIN = "INNER JOIN";
    protected static final String LEFT_JOIN = "LEFT JOIN";
    protected static final String RIGHT_JOIN = "RIGHT JOIN";

	/**
	 * Passes a null cursor factory, so the platform default cursor is used.
	 */
	public BsqDatabase(Context context, String name, int version) {
		super(context, name, null, version);
	}

	/**
	 * Must return the non-_id columns of the given table; the arrays sized from it and the create
	 * statement depend on its order and length.
	 */
	protected abstract DataBaseColumnConfig[] getTableConfig(String tableName);
	/**
	 * Tables created in onCreate; null or empty creates nothing.
	 */
	protected abstract String[] getTableList();
	
	
	
	/**
	 * Runs one statement per entry, using the entry both as the indexed column and as the stem of
	 * the index name; an exception stops the loop, so later indexes are not created.
	 */
	protected void createIndex(SQLiteDatabase sqLiteDatabase, String tableName, String[] indexList) {
		try {
			for (String idxName : indexList) {
		       
                // For table photo and entry path this builds "CREATE INDEX IF NOT EXISTS path_INX
                // ON photo (path)", so running it again on an existing index does nothing.
                StringBuilder sb = new StringBuilder();               
                sb.append("CREATE INDEX IF NOT EXISTS ");
                sb.append(idxName);
                sb.append("_INX");
                sb.append(" ON ");
                sb.append(tableName);
                sb.append(" ");
                sb.append("(");
                sb.append(idxName);
                sb.append(")");

                sqLiteDatabase.execSQL(sb.toString());
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds the CREATE TABLE statement: _id first, then each configured column's SQL in config
	 * order, then an optional foreign-key clause. With two configs the result reads "CREATE TABLE
	 * IF NOT EXISTS t (_id INTEGER PRIMARY KEY AUTOINCREMENT, c1..., c2...)".
	 */
	private String getSQL_onCreate(String tableName,  String refTableName, String refColumnName, String currColumnName) {
		
		DataBaseColumnConfig[] configList;
		StringBuilder sb = new StringBuilder();       
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(tableName);
		sb.append(" ");
	    sb.append("("); 
	    sb.append(COLUMN_PRIMARY_ID);//_id 自增长ID
	    sb.append(" ");
        sb.append("INTEGER PRIMARY KEY AUTOINCREMENT");
	    
	    configList = getTableConfig(tableName);
	    for (DataBaseColumnConfig c : configList) {
            sb.append(",");
            sb.append(" ");
            sb.append(DataBaseColumnConfig.getColumnSql(c));
	    }
	    
	    // The foreign key is added only when refTableName is non-null, giving ", FOREIGN KEY(curr)
	    // REFERENCES ref(col)" before the closing bracket.
	    if(refTableName != null){
	    	sb.append(",");
	        sb.append(" ");
	        sb.append("FOREIGN KEY(");
	        sb.append(currColumnName);
	        sb.append(")");
	        sb.append(" ");
	        sb.append("REFERENCES");
	        sb.append(" ");
	        sb.append(refTableName);
	        sb.append("(");
	        sb.append(refColumnName);
	        sb.append(")");
	    }
	    
	    sb.append(")");
	    return sb.toString();
	}
	
	/**
	 * Table without a foreign key; the form used by onCreate.
	 */
	private String getSQL_onCreate(String tableName) {
		return getSQL_onCreate(tableName, null, null, null);
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file is new, so each listed table is
	 * created once from its config.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		try {
			String[] tableList = getTableList();
			// All tables run in one try, so a failing statement stops the tables after it.
			if (tableList != null && tableList.length > 0) {
				String sql;
				for (String tableName : tableList) {	
					sql = getSQL_onCreate(tableName);
					sqLiteDatabase.execSQL(sql);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty, so a version change leaves existing tables as they are, and tables added to
	 * getTableList after the file exists are not created by this helper.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	}
	
	/**
	 * Deletes every row of the table with no WHERE; the table and SQLite's AUTOINCREMENT counter
	 * remain, so new _id values keep rising.
	 */
	protected void clearTable(String tableName){
		SQLiteDatabase sdb = null;
		try{
			sdb = getWritableDatabase();
			if(sdb!=null){
				
				StringBuilder sb = new StringBuilder();
				sb.append("DELETE FROM ");
				sb.append(tableName);
				
				String sql = sb.toString();
			    sdb.execSQL(sql);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Closes even after a failed delete, as long as the database opened.
		if(sdb != null){
			try {
				sdb.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Wraps SQLiteDatabase.query with no GROUP BY or HAVING. An ORDER BY is built only when
	 * columnSortBy is non-empty and sortType is ASC or DEC, e.g. ("time", SORT_TYPE_DEC) gives
	 * "time DESC".
	 */
	private Cursor getCursor(SQLiteDatabase db, 
			                 final String tableName,
			                 final String []columns,
			                 final String whereClause,
			                 final String [] whereArgs,
			                 final String columnSortBy,
			                 final int sortType){
		
		String orderBy = null;
		if(columnSortBy != null && columnSortBy.length() > 0){
			switch(sortType){
				case SORT_TYPE_NULL:
					break;
				case SORT_TYPE_ASC:
					orderBy = columnSortBy + " " + SORT_TYPE_SQL_ASC;
					break;
				case SORT_TYPE_DEC:
					orderBy = columnSortBy + " " + SORT_TYPE_SQL_DESC;
					break;
			}
		}
		
		return db.query(tableName, columns, whereClause, whereArgs, null, null, orderBy);
	}
	
	/**
	 * Fills the parallel columns and columnTypes arrays in one of two modes, chosen only by array
	 * length.
	 */
	private void getColumns(DataBaseColumnConfig []columnConfigList, String []columns, int []columnTypes){                         
	    
		// Full mode: an array exactly one longer than the config becomes _id plus every config
		// column in order. With 3 configs and length 4: _id, c0, c1, c2. A caller-filled array of
		// that length is overwritten as well.
		if((columns.length == (columnConfigList.length+1))){
			columns[0] = COLUMN_PRIMARY_ID;//_id
			columnTypes[0] = DataBaseColumnConfig.COLUMN_DATA_TYPE_LONG;
		
			for(int i=0, cnt=(columns.length-1); i<cnt; i++){			        
		        columns[i+1] = columnConfigList[i].mColumnName;
		        columnTypes[i+1] = columnConfigList[i].mColumnType;
		    }
		}else{
		
		    // Lookup mode: columns already holds names, and only their types are filled; _id is
		    // long, a name with no match in the config keeps type 0, the int array default.
		    for(int i=0, cnt0=columns.length, cnt1=columnConfigList.length; i<cnt0; i++){
		        if(columns[i].equals(COLUMN_PRIMARY_ID)){
		        	columnTypes[i] = DataBaseColumnConfig.COLUMN_DATA_TYPE_LONG;
		        }else{
		        	for(int j=0; j<cnt1; j++){
		        		if(columnConfigList[j].mColumnName.equals(columns[i])){
		        			columnTypes[i] = columnConfigList[j].mColumnType;
		        			break;
		        		}
		        	}
		        }
		    }
		}
	}
	
	/**
	 * Maps each name to its cursor position; Cursor.getColumnIndex gives -1 for a name not in the
	 * result.
	 */
	private void getColumns(Cursor cursor, String []columns, int []columnIdx) {
		
		for(int i=0, cnt=columns.length; i<cnt; i++){
			columnIdx[i] = cursor.getColumnIndex(columns[i]);
		}
	}
	
	/**
	 * Puts one row into item, keying column i by columnsAs[i] (or columns[i] when columnsAs is
	 * null) and reading it at columnIdx[i] as type columnTypes[i].
	 */
	private void pushColumnValue(int []columnIdx, String []columns, String []columnsAs, int []columnTypes, Cursor cursor, HashMap<String, Object> item){
		
		if(columnsAs == null){
			columnsAs = columns;
		}
		
		for(int i=0, cnt=columns.length; i<cnt; i++){
	    	item.put(columnsAs[i], DataBaseColumnConfig.readColumnValue(
	    			cursor, 
	    			columnIdx[i], 
	    			columnTypes[i]));
	    }
	}
	
	/**
	 * Returns one row, with _id and all configured columns, at position index among the rows
	 * matching the filter and sort. Gives null on no rows, an index past the end, or an exception.
	 */
	protected HashMap<String, Object> readItem(final String table,
			                                   int index,
			                                   final String whereClause, 
			                                   final String[] whereArgs,
			                                   final String columnSortBy,
			                                   final int sortType){
		HashMap<String, Object> ret = null;
		
		DataBaseColumnConfig[] columnConfigList;
		SQLiteDatabase db = null;
		try{
			db = getReadDBThread();
		
		   if(db != null){
			    columnConfigList = getTableConfig(table);
			    // Sizes are config length plus one, so getColumns takes the full mode.
			    String []columns = new String[columnConfigList.length + 1];
			    int []columnTypes = new int[columnConfigList.length + 1];
			    int []columnIdx = new int[columnConfigList.length + 1];
			    
			    getColumns(columnConfigList, columns, columnTypes);

			    Cursor cursor = getCursor(db, table, columns, whereClause, whereArgs, columnSortBy, sortType);
			    // Indexes are resolved only once a first row exists; an empty result returns null
			    // after closing the cursor.
			    if (cursor != null && cursor.moveToFirst()) {
			    	
			    	getColumns(cursor, columns, columnIdx);				     	
			    	// move is relative to the first row, so index 0 reads row one and index 2
			    	// reads row three; it returns false when the target is out of range, leaving
			    	// ret null.
			    	if(cursor.move(index)){
			    		ret = new HashMap<String, Object>();
			    		pushColumnValue(columnIdx, columns, columns, columnTypes, cursor, ret);
			    	}
			    	
			    	cursor.close();		                 
			     }else if(cursor != null){
			    	cursor.close();
			     }
		   }
		}catch(Exception e){
			e.printStackTrace();
			// Any row partly built before the exception is discarded.
			ret = null;
		}
		
		if(db != null){
			try{
				db.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	    return ret;
	}
	
	/**
	 * Same lookup without ordering.
	 */
	protected HashMap<String, Object> readItem(final String table,
			                                   int index,
			                                   final String whereClause, 
			                                   final String[] whereArgs){
		return readItem(table, index, whereClause, whereArgs, null, SORT_TYPE_NULL);
	}

	/**
	 * Returns every distinct value of one column as objects of columnType, optionally sorted on
	 * that column. Gives null when the table has no rows, the column is missing from the result,
	 * or the query fails. Opens the database directly, without the retry loop.
	 */
	protected ArrayList<Object> listDistinctValue(String tableName,
                                                  String columnName,
                                                  int columnType,
                                                  int orderByType){
		
		ArrayList<Object> ret = null;
		
		SQLiteDatabase sdb = null;
		try{
			sdb = getWritableDatabase();
			if(sdb!=null){
			
				StringBuilder sb = new StringBuilder();
	            sb.append("SELECT DISTINCT");
	            sb.append(" ");
	            sb.append(columnName);
	            sb.append(" ");
	            sb.append("FROM");
	            sb.append(" ");
	            sb.append(tableName);
	            	
				// Only ASC or DEC append an ORDER BY; other values keep SQLite's own row order.
				switch(orderByType){
				    case SORT_TYPE_ASC:
					    sb.append(" ");
                        sb.append("ORDER BY");
                        sb.append(" ");
                        sb.append(columnName);
                        sb.append(" ");
                        sb.append(SORT_TYPE_SQL_ASC);
				    	break;
				    case SORT_TYPE_DEC:
				    	sb.append(" ");
                        sb.append("ORDER BY");
                        sb.append(" ");
                        sb.append(columnName);
                        sb.append(" ");
                        sb.append(SORT_TYPE_SQL_DESC);
                        break;
				}
				
				String sql = sb.toString();
 				Cursor cursor = sdb.rawQuery(sql, null);
				
				if (cursor != null && cursor.moveToFirst()) {
				    int columnIdx = cursor.getColumnIndex(columnName);
					 
					// A column index of -1 leaves ret null, not an empty list.
					if(columnIdx >= 0){
						ret = new ArrayList<Object>();
						do{	
							Object val = DataBaseColumnConfig.readColumnValue(cursor, columnIdx, columnType);
						    ret.add(val);
						}while (cursor.moveToNext());
					}
			 	    cursor.close();
			    }else if(cursor != null){
			    	cursor.close();
			    }
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(sdb != null){
			try {
				sdb.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	    return ret;
	}
	
	
	/**
	 * Shared row reader. The keys come from columnsAs, or from the column names when it is null.
	 * readSize <= 0 reads every row; otherwise a page starts at startIdx. No rows or an exception
	 * gives null, never an empty list.
	 */
	private ArrayList<HashMap<String, Object>> readAll(final String table, 
			                                   final String []columns, 
			                                   final String []columnsAs, 
			                                   final int []columnTypes,
			                                   final String whereClause, 
			                                   final String[] whereArgs,
			                                   final String columnSortBy,
			                                   final int sortType,
			                                   int startIdx,
			                                   int readSize){
		
		ArrayList<HashMap<String, Object>> ret = null;
		SQLiteDatabase db = null;
		try{
			db = getReadDBThread();
			if(db != null){
		        Cursor cursor = getCursor(db, table, columns, whereClause, whereArgs, columnSortBy, sortType);
		        if (cursor != null) {
		        	 // Non-positive readSize ignores startIdx and reads from the first row to the
		        	 // end.
		        	 if(readSize <= 0){
		        		 if (cursor.moveToFirst()) {
						     
				     	     int []columnIdx = new int[columns.length];
				     	    
				     	     getColumns(cursor, columns, columnIdx);
						     do{
						    	 HashMap<String, Object> item = new HashMap<String, Object>();
						    	 pushColumnValue(columnIdx, columns, columnsAs, columnTypes, cursor, item);
						    	 
						    	 if(ret == null){
						    		 ret = new ArrayList<HashMap<String, Object>>();
						    	 }
						    	 ret.add(item);
						     }while (cursor.moveToNext());
						 }
		        	 }else{
		        		 if (cursor.moveToFirst()) {
						     
				     	     int []columnIdx = new int[columns.length];
				     	    
				     	     getColumns(cursor, columns, columnIdx);
				     	     // Relative move from the first row, so startIdx 20 begins at row 21;
				     	     // zero or negative starts at row one.
				     	     if(startIdx > 0){
				     	    	cursor.move(startIdx);
				     	     }
				     	     // The loop stops when readSize rows are read or the cursor ends:
				     	     // startIdx 20 and readSize 10 yield rows 21 to 30 if they exist.
				     	     int cnt=0;
						     do{
						    	 HashMap<String, Object> item = new HashMap<String, Object>();
						    	 pushColumnValue(columnIdx, columns, columns, columnTypes, cursor, item);
						    	 
						    	 if(ret == null){
						    		 ret = new ArrayList<HashMap<String, Object>>();
						    	 }
						    	 ret.add(item);
						    	 
				                 cnt++;						    	
						     }while (cursor.moveToNext() && cnt<readSize);
						 }
		        	 }
		        	 
		        	 cursor.close();
		           
		         }
			}
		}catch(Exception e){
			e.printStackTrace();
			// Rows gathered before an error are dropped, so a caller sees either a full result or
			// null.
			ret = null;
		}
		
		if(db != null){
			try{
				db.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads _id and every configured column of one table, keyed by their plain names.
	 */
	protected ArrayList<HashMap<String, Object>> readAll(final String table,				                                   
	                                   final String whereClause, 
	                                   final String[] whereArgs,
	                                   final String columnSortBy,
	                                   final int sortType,
	                                   int startIdx,
	                                   int readSize){
		DataBaseColumnConfig[] columnConfigList;
		
		columnConfigList = getTableConfig(table);
	    String []columns = new String[columnConfigList.length + 1];
	    int []columnTypes = new int[columnConfigList.length + 1];
	    getColumns(columnConfigList, columns, columnTypes);
	    
	    return readAll(table, columns, null, columnTypes, whereClause, whereArgs, columnSortBy, sortType, startIdx, readSize);
	}
	
	/**
	 * Same read without ordering.
	 */
	protected ArrayList<HashMap<String, Object>> readAll(final String table,				                                   
            final String whereClause, 
            final String[] whereArgs,
            int startIdx,
            int readSize){
		return readAll(table, whereClause, whereArgs, null, SORT_TYPE_NULL, startIdx, readSize);
	}
	
	/**
	 * Reads rows from table1 joined to table2 on table1.joinColumn1 = table2.joinColumn2. A null
	 * columnsTable1 takes _id and all of table1's configured columns; a null columnsTable2 selects
	 * nothing from table2. Supports the same readSize/startIdx paging as the one-table reader.
	 */
	protected ArrayList<HashMap<String, Object>> readAll(final String table1, 
			                                             final String table2,			                                         
			                                             final String []columnsTable1, 
			                                             final String []columnsTable2, 
			                                             final String joinColumn1, 
			                                             final String joinColumn2,			                                  
			                                             final String joinMethod,
			                                             final String whereClause, 
			                                             final String[] whereArgs,
			                                             final String columnSortBy,
			                                             int startIdx,
			                                             int readSize){
		String []columns1;
		String []columns;
        int []columnTypes1;	
		DataBaseColumnConfig[] columnConfigList;
		
		columnConfigList = getTableConfig(table1);
		// A null list gets length config+1 so getColumns fills the full column set; a given list
		// only gets its types looked up.
		if(columnsTable1 == null){
		    columns1 = new String[columnConfigList.length + 1];
		    columnTypes1 = new int[columnConfigList.length + 1];
		}else{
			columns1 = columnsTable1;
	        columnTypes1 = new int[columns1.length];
		}
		
		getColumns(columnConfigList, columns1, columnTypes1);
		// 查询用的列名带表名前缀，结果中的键名不带
		columns = columns1.clone();
		for(int i=0, cnt1=columns.length; i<cnt1; i++){
			columns[i] = table1 + "." + columns1[i];
		}
		
		String []columnsTable;
		int []columnTypes;
		// Types for table2 names come from table2's config; names not in it keep type 0.
		if(columnsTable2 != null){
			columnConfigList = getTableConfig(table2);
			    
			String []columns2 = columnsTable2;		
	        int []columnTypes2 = new int[columns2.length];
	        
	        // The prefixed copy is made before getColumns, so its names come from the caller's
	        // list as passed.
	        String []columns2Tmp = columns2.clone();
	        for(int i=0, cnt1=columns2Tmp.length; i<cnt1; i++){
	    		columns2Tmp[i] = table2 + "." + columns2Tmp[i];
	    	}
			
            getColumns(columnConfigList, columns2, columnTypes2);
	    
		    // Three parallel arrays, table1 first then table2: plain names for map keys, types,
		    // and prefixed names for the SELECT list.
		    columnsTable = new String[columns1.length + columns2.length];
		    System.arraycopy(columns1, 0, columnsTable, 0, columns1.length);
		    System.arraycopy(columns2, 0, columnsTable, columns1.length, columns2.length);
		    
		    columnTypes = new int[columnTypes1.length + columnTypes2.length];
		    System.arraycopy(columnTypes1, 0, columnTypes, 0, columnTypes1.length);
		    System.arraycopy(columnTypes2, 0, columnTypes, columnTypes1.length, columnTypes2.length);
		    
		    columns = new String[columns1.length + columns2.length];
		    System.arraycopy(columns1, 0, columns, 0, columns1.length);
		    System.arraycopy(columns2Tmp, 0, columns, columns1.length, columns2.length);
		}else{
			// Without table2 columns, keys and types are table1's alone.
			columnsTable = columns1;
			columnTypes = columnTypes1;
		}
	    
		ArrayList<HashMap<String, Object>> ret = null;
		
		SQLiteDatabase db = null;
		
	    try{
		    db = getReadDBThread();
		    if(db != null){
		    	StringBuilder sb = new StringBuilder();
	
			    sb.append("SELECT");
			    sb.append(" ");
			    for (int i = 0, cnt = columns.length; i < cnt; i++) {
			    	if (i > 0) {
			    		sb.append(',');
					}
					sb.append(columns[i]);
			    }
			    sb.append(" ");
			    sb.append("FROM");
			    sb.append(" ");
			    sb.append(table1);
			    sb.append(" ");
			    sb.append(joinMethod);
			    sb.append(" ");
			    sb.append(table2);
			    sb.append(" ");
			    sb.append("ON");
			    sb.append(" ");
			    sb.append(table1);
			    sb.append('.');
			    sb.append(joinColumn1);
			    sb.append('=');
			    sb.append(table2);
			    sb.append('.');
			    sb.append(joinColumn2);
			    // The filter is joined to the ON condition with AND, not placed in a WHERE; its ?
			    // marks are bound from whereArgs at rawQuery.
			    if(whereClause!=null){
			    	sb.append(" ");
			    	sb.append("AND");
			    	sb.append(" ");
			        sb.append(whereClause);
			    }
			    
			    // The sort text is pasted as given, so direction and any table prefix must be part
			    // of columnSortBy.
			    if(columnSortBy != null){
			    	sb.append(" ");
			    	sb.append("ORDER BY");
			    	sb.append(" ");
			    	sb.append(columnSortBy);
			    }
			    
			    String sql = sb.toString();
			    
			    Cursor cursor = db.rawQuery(sql, whereArgs);      
	                     
	             if(readSize <= 0){
	            	 if (cursor.moveToFirst()){
				     
		     	         int []columnIdx = new int[columns.length];
		     	    
		     	         getColumns(cursor, columns, columnIdx);
				     
		     	         do{
		     	    	     HashMap<String, Object> item = new HashMap<String, Object>();
		     	    	     // Keys are the plain names, so when both tables supply a column with
		     	    	     // the same name, e.g. _id, the table2 value replaces the table1 value
		     	    	     // in the map.
		     	    	     pushColumnValue(columnIdx, columns, columnsTable, columnTypes, cursor, item);
		     	    	 
		     	    	     if(ret == null){
		     	    		    ret = new ArrayList<HashMap<String, Object>>();
		     	    	     }
		     	    	     ret.add(item);
		     	         }while (cursor.moveToNext());
				     }
	            }else{
	            	 if(cursor.moveToFirst()){
			     
	     	             int []columnIdx = new int[columns.length];
	     	    
	     	             getColumns(cursor, columns, columnIdx);
	     	             if(startIdx > 0){
	     	    	        // Paging as in the one-table reader: startIdx rows are skipped from
	     	    	        // the first, then at most readSize rows are read.
	     	    	        cursor.move(startIdx);
	     	             }
	     	             int cnt=0;
	     	             do{
	     	    	        HashMap<String, Object> item = new HashMap<String, Object>();
	     	    	        pushColumnValue(columnIdx, columns, columnsTable, columnTypes, cursor, item);
	     	    	 
	     	    	        if(ret == null){
	     		    	       ret = new ArrayList<HashMap<String, Object>>();
	     	    	        }
	     	    	        ret.add(item);
	     	    	 
			                cnt++;						    	
	     	            }while (cursor.moveToNext() && cnt<readSize);
			         }
	            }
	             
	             cursor.close();
		     }
	    }catch(Exception e){
		    e.printStackTrace();
		    ret = null;
	    }
	    
	    if(db != null){
	    	try{
	    	    db.close();
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }
	    
	    return ret;
	}
	
	
	/**
	 * Counts the rows matching the filter by running the query and reading the cursor size; an
	 * empty result or an error gives 0.
	 */
	protected int getCount(final String table, final String whereClause, final String[] whereArgs){
		int count = 0;
		
	    SQLiteDatabase db = null;
	    try{
		    db = getReadDBThread();
		    if(db != null){
		        Cursor cursor = getCursor(db, table, null, whereClause, whereArgs, null, SORT_TYPE_NULL);
		        if (cursor != null) {
		        	// Stays 0 unless a first row exists.
		        	if(cursor.moveToFirst()){
		        		count = cursor.getCount();
		        	}		     
		        	
		            cursor.close();
		        }
		    }
	   }catch(Exception e){
		   e.printStackTrace();
		   count = 0;
	   }
	    
	   if(db != null){
		   try{
			   db.close();
		   }catch(Exception e){
			   e.printStackTrace();
		   }
	   }
	   
	   return count;
	}
	
	/**
	 * Counts rows of two tables joined through a FROM list and an equality in the filter, narrowed
	 * by columnVal equal to val; val must be non-null, as its toString is bound as the only
	 * argument.
	 */
	protected int getCount(
			final String table1, final String table2, final String column1, final String column2, final String columnVal, final Object val){		
		// For (a, b, pid, _id, "a.owner", 5) the filter is "a.pid=b._id AND a.owner=?" with
		// argument "5", over the table list "a,b".
		String selection = table1+"."+column1+"="+table2+"."+column2+" AND "+columnVal+"=?";
		String [] selectionArgs = {val.toString()};
		return getCount(table1+","+table2, selection, selectionArgs);
	}

	/**
	 * Returns how many rows were deleted, or 0 on failure.
	 */
	protected int deleteItem(final String table, final String whereClause, final String[] whereArgs){	
		int count = 0;
		
		SQLiteDatabase db = null;
		try{
			db = getReadDBThread();
		    if(db != null){
			    count = db.delete(table, whereClause, whereArgs);
		    }
		}catch(Exception e){
			e.printStackTrace();
			count = 0;
		}
		
		if(db != null){
			try{
				db.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return count;
	}
	
	/**
	 * Returns the new row's _id; -1 is kept when the insert fails, including when no database
	 * could be opened.
	 */
	protected long insertItem(final String table, ContentValues values){
		
		SQLiteDatabase db = null;

		long id = -1;
		
		try{
			db = getWriteDBThread();
		    id = db.insert(table, null, values);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(db != null){
			try{
				db.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return id;
	}
	
	/**
	 * The number of rows updated is not returned, and a failure is only printed.
	 */
	protected void setItem(final String table, ContentValues contentValues, final String whereClause, final String[] whereArgs){
		
		SQLiteDatabase db = null;
		try{
			db = getWriteDBThread();
			db.update(table, contentValues, whereClause, whereArgs);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(db != null){
			try{
				db.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Tries getReadableDatabase at most 10 times, about 10 ms apart, and returns null if every try
	 * fails. If a sleep is interrupted, that attempt counts only once.
	 */
	protected SQLiteDatabase getReadDBThread(){
		SQLiteDatabase sdb = null;
		// 打开失败时等待后重试，每次成功等待计两次
		for(int i=0; i <20; i++){
			try{
				sdb = getReadableDatabase();
				break;
			}catch(Exception e){
				try {
					Thread.sleep(10);
					i++;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}    
		}
		
		return sdb;
	}
	
	/**
	 * Same retry pattern as getReadDBThread, using getWritableDatabase.
	 */
	protected SQLiteDatabase getWriteDBThread(){
		SQLiteDatabase sdb = null;
		// 打开失败时等待后重试，每次成功等待计两次
		for(int i=0; i <20; i++){
			try{
				sdb = getWritableDatabase();
				break;
			}catch(Exception e){
				try {
					Thread.sleep(10);
					i++;
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}    
		}
		
		return sdb;
	}
}
