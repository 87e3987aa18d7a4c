/*
 * Holds app-wide constants and a few mutable flags: server base addresses, which system properties
 * can override, preference keys, gender codes, paging size, message codes and timings, and the
 * content URI for account lookups. The video flags and mDebug are plain static fields that any
 * class in the process can read and change at run time.
 */
package com.solrofen.plbce.utility;

import android.net.Uri;

public class ConstString {

	// 服务器地址可由系统属性指定
	public final static String mWebAddress = System.getProperty("plbce.web.address", "http://203.0.113.10");

	public final static String mUploadAddress = System.getProperty("plbce.upload.address", "http://203.0.113.79");

	public final static String mUserName = "username";
	
	public final static String mPassWord = "password";


	public final static String MALE = "1";
	
	public final static String FEMALE = "0";
	
	public final static String DATA_SOUCE = "data source"; 
	
	public final static String GET_FROM_PHONE = "get image from phone";
	
	public final static String GET_FROM_SD = "get image from SD card";
	
	public final static int LIST_PAGE_NUM = 8;
	
	public final static int SaveBitmapFromUrl_OK = 2011 ;
	
	public final static String mFlashPlayerWebAddr = "http://download.eoemarket.com/app?id=16972&client_id=114&channel_id=115";
	public final static String mFlashPlayerPackageName = "com.adobe.flashplayer";
	
	/**
	 * Built when the class loads from mWebAddress. The callback address is URL-encoded as UTF-8 so
	 * that it travels as a single query parameter value.
	 */
	public final static String sinaWbBindUrl = mWebAddress + "/sns/oauth?mobile=true&url="
		+ Util.urlEncode(mWebAddress + "/sns/back?sid=", "utf-8");
	// 调用时在后面接上当前的 PersonalInfo.mSid + "&id=" + 绑定id
	public final static String sinaWbUnbindUrl = mWebAddress + "/user/snsUnBind.do?sid=";
	
	private static final String AUTHORITY = "com.solrofen.plbce.lookup";
	/**
	 * Has no path segment. AccountInfoProvider appends row ids to it when building the URI it
	 * returns from insert.
	 */
	public static final Uri ACCOUNT_LOOKUP = Uri.parse("content://"+AUTHORITY);

	/**
	 * 30 000 ms.
	 */
	public final static int  SCAN_TIME = 30*1000;
	public static boolean mFriendsVideoFlag	= true;
	public static boolean mMyFavoriteVideoFlag = true;
	public static boolean mMyIdolVideoFlag = true;
	public static boolean mMyFetchVideoFlag  = true;
	public static boolean mWhosePlayVideoFlag = true;
	
	
	public static boolean mMyVideoFlag = true;
	public static boolean mFocusVideoFlag = true;
	
	
	public final static int MSG_DOWNLOAD_OK = 200;
	public final static int MSG_DOWNLOAD_FAIL = 201;
	public final static int MSG_TIME_OUT = 999;
	/**
	 * 60 000 ms. Json.doAction posts a message with what 999 after the same delay.
	 */
	public final static int MSG_TIME_OUT_Length= 60*1000;
	public final static int MSG_IGNORE = 998;

	public static Boolean mDebug = true;
}
