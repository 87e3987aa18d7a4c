/*
 * Holds the logged-in user's session and profile as process-wide static fields, which request
 * classes read and write directly. LoginInfo.fromJson sets mSid, and InsertVideoInfo,
 * OrderRequestInfo, SnsInfo, SubmitCommentInfo and UploadVideoInfo send it as the ticket. mResId
 * picks the resource that the update, share and comment requests target.
 */
package com.solrofen.plbce.entity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

public class PersonalInfo {

	public static String mResourceUrl;

	/**
	 * Session ticket; null until assigned, which LoginInfo does when the login reply's ret is "0".
	 */
	public static String mSid;
	public static String mNickName;
	public static String mUserId;
	public static boolean isAutoShowMsg = true;// 是否自动弹出私信
	public static boolean isLocationPublic = true;// 是否开启位置信息
	public static HashMap<String, Activity> activityHashMap = new HashMap<String, Activity>();

	public static String mHeadIconPath;
	public static String mMyId = "0";
	public static String mSex = "0";
	public static String mLocation = "位置未知";
	public static String mTag;
	public static String mTagId;
	public static String mResUuId;

	public static final String mTagType = "0";
	public static ArrayList<String> mLabelArray;
	public static String mPersonalInfo;
	public static String mLove;
	public static String mFavorate;
	public static String mVideo;

	public static String mQQNumber;

	public static String mMsnNumber;

	public static String mMailAddres;

	public static String mPhoneNumber;

	public static String mNum;

	public static String msuggestion;

	public static String mResRange;

	public static String mBindId;

	public static String mIdolUserId = "";
	public static String mFiendUserId = "";
	public static String mFansId = "";
	/**
	 * Page size, sent as num by OrderRequestInfo; defaults to 8 items.
	 */
	public static String mResourceNumber = "8";
	public static String mResourceStart = "0";
	public static String mCommentNumber = "5";
	public static String mCommentStart = "0";

	/**
	 * Defaults to "1" until other code sets a resource id.
	 */
	public static String mResId = "1";
	public static String mWatch;
	public static String mWatcher;

	public static String mOtherName = "";

	public static String mAction = "default";

	public static ArrayList<HashMap<String, Object>> freindVideoList = new ArrayList<HashMap<String, Object>>();
	public static ArrayList<HashMap<String, Object>> focusVideoList = new ArrayList<HashMap<String, Object>>();
	public static ArrayList<HashMap<String, Object>> whosePlayVideoList = new ArrayList<HashMap<String, Object>>();
	public static String mCursor = "";

}
