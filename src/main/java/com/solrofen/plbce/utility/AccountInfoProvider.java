/*
 * Exposes the account_info table of the database opened by DatabaseHelper as a content provider,
 * with a collection URI and a single-row URI ending in a numeric id. Each operation matches the
 * URI with sURIMatcher. For the row form it adds an _id=? condition alongside the caller's
 * selection. delete, query and update rely on mDbHelper being set in onCreate, while insert
 * fetches the helper again itself. insert skips writing when the newest row already holds the same
 * account name and password.
 */
package com.solrofen.plbce.utility;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

public class AccountInfoProvider extends ContentProvider{

	private final static int ACCOUNT = 1;
	private final static int ACCOUNT_ID = 2;
	private static final String AUTHORITY = "com.solrofen.plbce.lookup";
	private static final String TABLE_NAME = "account_info";
	private final String TAG = "AccountInfoProvider";
	private DatabaseHelper mDbHelper;

	
	/**
	 * Passing -1 makes unmatched URIs return -1, which falls into the default branches.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(-1);
	
	static {
		sURIMatcher.addURI(AUTHORITY, "account", ACCOUNT);
		// "#" matches only a numeric segment: account/5 gives ACCOUNT_ID, while account/abc
		// matches nothing.
		sURIMatcher.addURI(AUTHORITY, "account/#", ACCOUNT_ID);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count = 0;
		switch (sURIMatcher.match(uri)) {
		case ACCOUNT:
			count = db.delete(TABLE_NAME, selection, selectionArgs);
			break;
		case ACCOUNT_ID:
			// Segment 0 is "account", so index 1 holds the row id.
			String id = uri.getPathSegments().get(1);
			String[] whereArgs;
			if (selectionArgs == null) {
				whereArgs = new String[] { id };
			} else {
				// The id goes first because the _id=? placeholder comes before the caller's
				// selection. For example, selectionArgs {"x"} becomes {"5", "x"} for account/5.
				whereArgs = new String[selectionArgs.length + 1];
				whereArgs[0] = id;
				System.arraycopy(selectionArgs, 0, whereArgs, 1, selectionArgs.length);
			}
			count = db.delete(TABLE_NAME, BaseColumns._ID + "=?"
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
					whereArgs);
			break;
		default:
			break;
		}
		// An unmatched URI deletes nothing and returns 0, but observers of the URI are still
		// notified.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	
	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		Uri accountUri = null;
		
		mDbHelper = DatabaseHelper.getInstance(getContext());
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// Both URI forms are accepted. The id in a row URI is not used, because the new row gets
		// its own id.
		if ((sURIMatcher.match(uri) != ACCOUNT)&&(sURIMatcher.match(uri) != ACCOUNT_ID)) {
			throw new IllegalArgumentException("Unknow URI " + uri);
		}
		//添加到数据库
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		// This compares against the last row of an unsorted query. Indexes 1 and 12 are
		// account_name and password, following the column order in DatabaseHelper, where _id is 0.
		if((cursor != null) && cursor.moveToLast()){
			String account_name = cursor.getString(1);
			String password = cursor.getString(12);
			Object account_name_values = values.get("account_name");
			Object password_values = values.get("password");
			// TextUtils.equals treats two null passwords as equal. A null return tells the caller
			// that nothing was inserted.
			if(account_name.equals(account_name_values) && TextUtils.equals(password, (String) password_values)){
				Log.d(TAG, "insert account info table return");
				cursor.close();
				return null;
			}
		}
		if(cursor != null){
			cursor.close();
		}
		long rowId = db.insert(TABLE_NAME, null, values);
		if(rowId > 0){
			accountUri = ContentUris.withAppendedId(ConstString.ACCOUNT_LOOKUP, rowId);
			getContext().getContentResolver().notifyChange(accountUri, null);
			
		}
		return accountUri;
	}

	@Override
	public boolean onCreate() { 
		mDbHelper = DatabaseHelper.getInstance(getContext());
		return true; 
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor  cursor = null ;
		switch (sURIMatcher.match(uri)) {
		case ACCOUNT:
			cursor = db.query(TABLE_NAME, projection, selection, selectionArgs,
					null, null, sortOrder);
			break;
		case ACCOUNT_ID:
			// concatenateWhere puts the caller's clause first, so the id argument is appended
			// last. Selection "a=?" with args {"x"} on account/5 gives "(a=?) AND (_id=?)" with
			// {"x", "5"}.
			cursor = db.query(TABLE_NAME, projection, DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?"),
					DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }),
					null, null, sortOrder);
			break;
		default:
			break;
		}
		// Registers the cursor on this URI so that notifyChange calls on it reach the cursor's
		// observers.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		int count = 0;
		switch (sURIMatcher.match(uri)) {
		case ACCOUNT:
			count = db.update(TABLE_NAME, values, selection, selectionArgs);
			break;
		case ACCOUNT_ID:
			count = db.update(TABLE_NAME, values, DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?"),
					DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }));
			break;

		default:
			break;
		}
		// Unlike delete and insert, update calls no notifyChange, so cursors registered on the URI
		// are not told about the change.
		return count;
	}

}
