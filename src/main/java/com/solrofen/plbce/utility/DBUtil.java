/*
 * Creates and opens the video_info SQLite database, which keeps a queue of videos with their
 * paths, sizes, upload status and owning user. Callers share one instance through getInstance.
 * DBUtilService reads and writes the table through it, using the column names in VideoInfoUpQueue.
 */
package com.solrofen.plbce.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBUtil extends SQLiteOpenHelper {
	
	private static final String TAG = "DBUtil";
	
	public static final String DATABASE_NAME = "video_info.db";
	private static final int VERSION = 1;
	public static final String TABLE_NAME = "video_info" ;
	/**
	 * The single shared helper, created lazily by getInstance.
	 */
	private static DBUtil dbUtil = null;

	/**
	 * table video_info
	 *
	 */
	public interface VideoInfoUpQueue {
		public static final String _ID = "_id"; 
		public static final String TITLE = "title";
		public static final String BOOKMARK = "bookmark";
		public static final String DATETAKEN = "date_taken";
		public static final String DURATION = "duration";
		public static final String INDEX_SIZE = "index_size";
		public static final String SIZE = "size";
		public static final String THUMB_PATH = "thumb_path";
		public static final String PATH = "path";
		public static final String UPLOAD_URL = "upload_url";
		public static final String STATUS =  "status";
		public static final String UUID = "uuid";
		public static final String ISUPLOADING = "is_uploading";
		public static final String VIDEOWIDTH = "video_width";
		public static final String VIDEOHEIGHT = "video_height";
		public static final String USERID = "user_id";
		
	}

	static private String SQL = "CREATE TABLE video_info("
		+ "_id INTEGER primary key autoincrement," + "title varchar(100),"
		+ "upload_url varchar(100)," + "bookmark varchar(100),"
		+ "duration INTEGER," + "size INTEGER," + "date_taken TEXT,"
		+ "path varchar(100)," + "thumb_path varchar(100)," 
		+ "status INTEGER," + "uuid varchar(100)," + "is_uploading INTEGER,"
		+ "video_width INTEGER," + "video_height INTEGER,"
		+ "user_id INTEGER," + "index_size INTEGER" + ");" ;
	
	private DBUtil(Context context){
		
		super(context, DATABASE_NAME, null, VERSION);
	}
	@Override	
	public void onCreate(SQLiteDatabase sqlitedatabase) {

		Log.i(TAG, DATABASE_NAME+"===========>"+"onCreate()"+"=====excute SQL = "+SQL);
		sqlitedatabase.execSQL(SQL);
	}

	@Override	
	public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion) {
		// Runs only when VERSION rises above the version stored in the file. It reissues the
		// creation statement.
		onCreate(sqlitedatabase);
	}
	
	/**
	 * Synchronized so that two first calls cannot build two helpers. The context from the first
	 * call is kept, and later contexts are ignored.
	 */
	synchronized static public DBUtil getInstance(Context context){
		
		if(dbUtil == null){
			dbUtil = new DBUtil(context);
		}
		
		return dbUtil ;
	}

}
