/*
 * Reads and changes rows of the video upload queue through the shared DBUtil helper.
 * queryVideoUploadQueue maps each row owned by the static VideoInfo.userId into a VideoInfo.
 * insertVideo, updateVideoInfoById and deleteVideoInfoByID each run one SQL statement. Every
 * method opens the database, runs its statement and closes it, storing the handle in the db field,
 * which each call overwrites.
 */
package com.solrofen.plbce.utility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrofen.plbce.entity.VideoInfo;
import com.solrofen.plbce.utility.DBUtil.VideoInfoUpQueue;

import java.util.ArrayList;
import java.util.List;

public class DBUtilService {
	
	private static final String TAG = "DBUtilService" ;
	private DBUtil dbUtil ;
	private SQLiteDatabase db ;
	
	public DBUtilService(Context context){
		
		dbUtil = DBUtil.getInstance(context);
	}
	
	public List<VideoInfo> queryVideoUploadQueue() {
		
		List<VideoInfo> videoInfoSet = new ArrayList<VideoInfo>();
		VideoInfo videoInfo = null;		
		String SQL = "select * from " + DBUtil.TABLE_NAME + 
						" where "+ VideoInfoUpQueue.USERID 
						+ "= ?";

		db = dbUtil.getWritableDatabase() ;
		Log.i(TAG, "queryVideoUploadQueue========" + SQL);
		// The user id is bound as text. SQLite's integer affinity on user_id lets "42" match rows
		// storing 42.
		Cursor cursor =  db.rawQuery(SQL, new String[] { String.valueOf(VideoInfo.userId) });
		
		// With no rows the count check skips the loop and an empty list is returned.
		cursor.moveToFirst();
		
		if(cursor.getCount() > 0){
			
			do {
				videoInfo = new VideoInfo();

				videoInfo.set_id(cursor.getInt(cursor.getColumnIndex(VideoInfoUpQueue._ID)));
				videoInfo.setTitle(cursor.getString(cursor.getColumnIndex(VideoInfoUpQueue.TITLE)));
				videoInfo.setBookmark(cursor.getString(cursor.getColumnIndex(VideoInfoUpQueue.BOOKMARK)));
				// date_taken is a TEXT column, and getLong converts the stored text to a number.
				videoInfo.setDateTaken(cursor.getLong(cursor.getColumnIndex(VideoInfoUpQueue.DATETAKEN)));
				videoInfo.setDuration(cursor.getInt(cursor.getColumnIndex(VideoInfoUpQueue.DURATION)));
				videoInfo.setIndexSize(cursor.getInt(cursor.getColumnIndex(VideoInfoUpQueue.INDEX_SIZE)));
				videoInfo.setSize(cursor.getInt(cursor.getColumnIndex(VideoInfoUpQueue.SIZE)));
				videoInfo.setThumbPath(cursor.getString(cursor.getColumnIndex(VideoInfoUpQueue.THUMB_PATH)));
				// The path column fills setUrl.
				videoInfo.setUrl(cursor.getString(cursor.getColumnIndex(VideoInfoUpQueue.PATH)));
				videoInfo.setUploadUrl(cursor.getString(cursor.getColumnIndex(VideoInfoUpQueue.UPLOAD_URL)));
				videoInfo.setStatus(cursor.getInt(cursor.getColumnIndex(VideoInfoUpQueue.STATUS)));
				videoInfo.setUuid(cursor.getString(cursor.getColumnIndex(VideoInfoUpQueue.UUID)));
				videoInfo.setVideoWidth(cursor.getInt(cursor.getColumnIndex(VideoInfoUpQueue.VIDEOWIDTH)));
				videoInfo.setVideoHeight(cursor.getInt(cursor.getColumnIndex(VideoInfoUpQueue.VIDEOHEIGHT)));
				int isUploading = cursor.getInt(cursor.getColumnIndex(VideoInfoUpQueue.ISUPLOADING));
				// Any stored value other than 1 gives false.
				if(isUploading == 1){
					videoInfo.isUpLoading = true;
				}else{
					videoInfo.isUpLoading = false;
				}
				
				videoInfoSet.add(videoInfo);	
				
				Log.i(TAG, "_ID" + "===" + videoInfo.get_id());
				Log.i(TAG, "uuid" + "===" + videoInfo.getUuid());
				Log.i(TAG, "status" + "==" + videoInfo.getStatus());
				Log.i(TAG, "bookmark" + "==" + cursor.getString(cursor.getColumnIndex(VideoInfoUpQueue.BOOKMARK)));
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		// Closing ends the shared helper's connection. The next getWritableDatabase call reopens
		// it.
		db.close() ;
		
		return videoInfoSet ;
	}
	
	/**
	 * _id is left to autoincrement, and is_uploading is not set. user_id comes from the static
	 * VideoInfo.userId, not from the passed object.
	 */
	public boolean insertVideo(VideoInfo videoInfo){
		
		db = dbUtil.getWritableDatabase();
		
		String firstSQL = "insert into " + DBUtil.TABLE_NAME
				+ "(" + "title" + "," + "bookmark" + "," + "date_taken" + ","
				+ "duration" + "," + "index_size" + "," + "size" + "," + "thumb_path"
				+ "," + "path" + "," + "upload_url" + "," + "status" + "," 
				+ "video_width" + "," + "video_height" 
				+ "," + "user_id" + "," + "uuid" + ")" + " values"
				+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
		// values are bound as text, as the quoted literals were
		Object[] bindArgs = new Object[] {
				String.valueOf(videoInfo.getTitle()), String.valueOf(videoInfo.getBookmark()),
				String.valueOf(videoInfo.getDateTaken()), String.valueOf(videoInfo.getDuration()),
				String.valueOf(videoInfo.getIndexSize()), String.valueOf(videoInfo.getSize()),
				String.valueOf(videoInfo.getThumbPath()),
				String.valueOf(videoInfo.getUrl()), String.valueOf(videoInfo.getUploadUrl()),
				String.valueOf(videoInfo.getStatus()), String.valueOf(videoInfo.getVideoWidth()),
				String.valueOf(videoInfo.getVideoHeight()),
				String.valueOf(VideoInfo.userId), String.valueOf(videoInfo.getUuid()) };
	
		Log.i(TAG, "insert info to " + DBUtil.TABLE_NAME +"------"
				+ "insert SQL = " + firstSQL);
		
		db.execSQL(firstSQL, bindArgs);
		
		db.close();
		
		// Returns true whenever execSQL does not throw.
		return true ;
	}
	
	/**
	 * cloumName and value are parallel arrays, and value must be at least as long. Column names
	 * are spliced into the SQL and only the values are bound. An empty array leaves nothing after
	 * SET, and SQLite rejects that statement.
	 */
	public boolean updateVideoInfoById(String[] cloumName,String[] value, int id){
		boolean flag = true ;
		
		db = dbUtil.getWritableDatabase();
		
		StringBuffer SQL = new StringBuffer("UPDATE "+
				DBUtil.TABLE_NAME +" SET ");
		Object[] bindArgs = new Object[cloumName.length];
		
		for (int i = 0; i < cloumName.length; i++) {
			
			if(i == (cloumName.length-1)){
				// For {"status", "uuid"} and id 5, this yields "UPDATE video_info SET status = ?
				// ,uuid = ? WHERE _id = '5';".
				SQL.append(cloumName[i]).append(" = ").append("? ");
			}else{
				SQL.append(cloumName[i]).append(" = ").append("? ").append(",");
			}
			bindArgs[i] = String.valueOf(value[i]);
		}
		// The id is quoted as text, and the INTEGER affinity of _id still lets it match.
		SQL.append("WHERE _id = "+"'"+id+"';");
		Log.i(TAG, "upadte "+DBUtil.TABLE_NAME+"--------"
				+ "update SQL = " + SQL);

		db.execSQL(SQL.toString(), bindArgs);
		
		db.close();
		
		return flag;
	}
	
	public boolean deleteVideoInfoByID(int id) {
		boolean flag = true;

		db = dbUtil.getWritableDatabase();

		// id is an int, so the literal holds only digits and possibly a minus sign.
		String SQL = "DELETE FROM " + DBUtil.TABLE_NAME + " WHERE _id" + " = "
				+ "'"  + id + "';";
		Log.i("==========Thread============", "============" + SQL);
		db.execSQL(SQL.toString());

		db.close();

		return flag;
	}

}
