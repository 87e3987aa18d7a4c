/*
 * Defines and opens account.db, which has one account_info table of profile fields and a password;
 * AccountInfoProvider reaches it through getInstance. The schema is at version 3. An upgrade to
 * any version above 1 drops the table and recreates it empty, so the stored accounts are lost.
 * insert writes one row from ContentValues, with bound arguments, into a database handle the
 * caller supplies.
 */
package com.solrofen.plbce.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

public class DatabaseHelper extends SQLiteOpenHelper{
	
	private static final String TAG = "DatabaseHelper";
	private static final String TABLE_NAME = "account_info";

	private static String DATABASE_NAME = "account.db";
	private static int DATABASE_VERSION = 3;
	private static DatabaseHelper sSingleton = null; 
	
	/**
	 * Public, so callers can create helpers besides the one that getInstance shares.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * _id from BaseColumns precedes these names in the table, which puts password at column index
	 * 12.
	 */
	private interface Accounts {
		public static final String NAME = "account_name";
		public static final String ICON = "account_icon";
		public static final String DESCRIPTION = "description";
		public static final String ADDRESS = "address";
		public static final String NICKNAME = "nickname";
		public static final String SEX = "sex";
		public static final String MOBILE = "mobile";
		public static final String QQ= "qq";
		public static final String MSN = "msn";
		public static final String MAIL = "mail";
		public static final String VERSION = "version";
		public static final String PASSWORD = "password";
	}
	
	/**
	 * Runs only when account.db does not yet exist.
	 */
	public void onCreate(SQLiteDatabase sqliteDatabase) {
		V5Log.i(TAG,"account database created" );  
		final String CREATE_ACCOUNTS = "CREATE TABLE " + TABLE_NAME + " ("  
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"   
			+ Accounts.NAME + " TEXT,"  
			+ Accounts.ICON + " TEXT,"  
			+ Accounts.DESCRIPTION + " TEXT,"  
			+ Accounts.ADDRESS + " TEXT,"  
			+ Accounts.NICKNAME + " TEXT,"  
			+ Accounts.SEX + " INTEGER,"  
			+ Accounts.MOBILE + " INTEGER,"  
			+ Accounts.QQ + " INTEGER,"  
			+ Accounts.MSN + " TEXT,"  
			+ Accounts.MAIL + " TEXT,"  
			+ Accounts.VERSION + " TEXT,"  
			+ Accounts.PASSWORD + " TEXT"  
			+ ");";  
		sqliteDatabase.execSQL(CREATE_ACCOUNTS);  
		
	}

	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
		V5Log.i(TAG, "account database upgrated" ); 
		
		// DATABASE_VERSION is 3, so this check passes on every upgrade.
		if (newVersion > 1) {  
			String DROP_ACCOUNTS = "DROP TABLE IF EXISTS " + TABLE_NAME;  
			sqliteDatabase.execSQL(DROP_ACCOUNTS);
			final String CREATE_ACCOUNTS = "CREATE TABLE " + TABLE_NAME + " ("  
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"   
				+ Accounts.NAME + " TEXT,"  
				+ Accounts.ICON + " TEXT,"  
				+ Accounts.DESCRIPTION + " TEXT,"  
				+ Accounts.ADDRESS + " TEXT,"  
				+ Accounts.NICKNAME + " TEXT,"  
				+ Accounts.SEX + " INTEGER,"  
				+ Accounts.MOBILE + " INTEGER,"  
				+ Accounts.QQ + " INTEGER,"  
				+ Accounts.MSN + " TEXT,"  
				+ Accounts.MAIL + " TEXT,"  
				+ Accounts.VERSION + " TEXT,"  
				+ Accounts.PASSWORD + " TEXT"  
				+ ");";  
			sqliteDatabase.execSQL(CREATE_ACCOUNTS);
			
		}
	}

	/**
	 * Synchronized so that only one helper is ever created. The first caller's context is kept.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {  
        if (null == sSingleton) {  
            sSingleton = new DatabaseHelper(context);  
        }  
  
        return sSingleton;  
    }  
	
	public boolean insert(SQLiteDatabase sqliteDatabase,ContentValues values){
		V5Log.i(TAG,"account database insert" ); 
		String account_name = values.getAsString(Accounts.NAME);
		// account_icon must be present, because Uri.parse throws on a missing value.
		Uri icon=Uri.parse(values.getAsString(Accounts.ICON));
		String description = values.getAsString(Accounts.DESCRIPTION);
		String address = values.getAsString(Accounts.ADDRESS);
		String nickname = values.getAsString(Accounts.NICKNAME);
		// getAsInteger also converts numeric strings such as "1". Absent keys give null, which is
		// bound as SQL NULL.
		Integer sex = values.getAsInteger(Accounts.SEX);
		Integer mobile = values.getAsInteger(Accounts.MOBILE);
		Integer qq = values.getAsInteger(Accounts.QQ);
		String msn = values.getAsString(Accounts.MSN);
		String mail = values.getAsString(Accounts.MAIL);
		String password = values.getAsString(Accounts.PASSWORD);
		
		// The version column is not written and stays NULL. Returns true whenever execSQL does not
		// throw.
		sqliteDatabase.execSQL("insert into " + TABLE_NAME + " ("
				+ Accounts.NAME + "," + Accounts.ICON + "," + Accounts.DESCRIPTION + ","
				+ Accounts.ADDRESS + "," + Accounts.NICKNAME + "," + Accounts.SEX + ","
				+ Accounts.MOBILE + "," + Accounts.QQ + "," + Accounts.MSN + ","
				+ Accounts.MAIL + "," + Accounts.PASSWORD + ") values (?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { account_name, icon.toString(), description, address, nickname,
						sex, mobile, qq, msn, mail, password });
		return true;
		
	}
}
