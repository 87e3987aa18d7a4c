/*
 * Stores picture id and URL pairs in a local SQLite table. openorCreateDB must run before any data
 * method, because every one of them uses the database handle it opens. close or closeDB releases
 * that handle afterwards. The nested helper creates the table on first use and rebuilds it on a
 * version change.
 */
package com.solrofen.plbce.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PicDataBaseAdapter {

	private static final String TAG = "PicDataBaseAdapter";
	/** 数据库名 */
	private static final String DB_NAME = "pic.db";
	/** 表名 */
	private static final String DB_TABLE = "pic_info";
	/** 数据库版本 */
	private static final int DB_VERSION = 3;
	/** 建表语句 */
	private static final String TABLE_CREATE = "CREATE TABLE pic_info (" + "picId TEXT"
			+ "," + "picUrl TEXT);";
	
	private Context mcontext = null;
	
	private SQLiteDatabase mSqlDB = null;
	private DatabaseHelper mDBHelper = null;
	
	/**
	 * The table has no primary key or unique constraint, so inserting an existing picId adds a
	 * second row, and queries by id can return several rows.
	 */
	private static final String KEY_ID = "picId";
	private static final String KEY_URL = "picUrl";

	public PicDataBaseAdapter(Context context) {
		mcontext = context;
	}
	
	public void openorCreateDB()
	{
		System.out.println("---->createDB");
		mDBHelper = new DatabaseHelper(mcontext);
		mSqlDB = mDBHelper.getWritableDatabase();
	}
	
	public void close()
	{
		mDBHelper.close();
	}
	
	public long insertData(String pic_id,String pic_url)
	{
		ContentValues cv = new ContentValues();
		cv.put(KEY_URL, pic_url);
		cv.put(KEY_ID, pic_id);
		
		// Returns the new row id, or -1 if SQLite rejects the insert.
		return mSqlDB.insert(DB_TABLE, null, cv);
	}
	
	public boolean deleteData(String pic_id)
	{
		return mSqlDB.delete(DB_TABLE, KEY_ID + "=?", new String[] { String.valueOf(pic_id) }) > 0;
	}
	
	public boolean deleteAllData()
	{
		// A where clause of 1=1 matches every row; the result is true only if the table held at
		// least one row.
		return mSqlDB.delete(DB_TABLE, "1=1", null) > 0;
	}
	
	public Cursor queryAllData() {
		return mSqlDB.query(DB_TABLE, new String[] { KEY_ID,
				KEY_URL }, null, null, null, null, KEY_ID);
	}

	public Cursor queryOne(String pic_id) {
		V5Log.i("nHandler","queryOne ==picId:"+pic_id );
		V5Log.i("nHandler","mSqlDB ==null:"+(mSqlDB==null) );
		// Returns every row with that id, sorted by picId; the caller must close the cursor.
		Cursor mCursor = mSqlDB.query(DB_TABLE, new String[] { KEY_ID,
				KEY_URL }, KEY_ID + "=?",
				new String[] { String.valueOf(pic_id) }, null, null, KEY_ID);
		V5Log.i("nHandler","mCursor ==null:"+(mCursor==null) );
		return mCursor;
	}
	
	public boolean updateData(String id, String url) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_URL, url);

		// Only the URL changes; when no row has the id, nothing is inserted and the result is
		// false.
		return mSqlDB.update(DB_TABLE, cv, KEY_ID + "=?", new String[] { String.valueOf(id) }) > 0;
	}
	
	public void closeDB() {
		mSqlDB.close();
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/* 创建表 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE);
		}

		/* 更新表 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			V5Log.i(TAG, "account database upgrated");
			// With DB_VERSION at 3, any upgrade passes this test, so stored rows are dropped and
			// an empty table is recreated.
			if (newVersion > 1) {
				db.execSQL("DROP TABLE IF EXISTS pic_info");
				db.execSQL(TABLE_CREATE);
			}
		}
	}
}
