/*
 * Builds a request that updates an existing resource's name, coordinates and place. toJson returns
 * a URL ending in PersonalInfo.mResId and also fills params with the form body. getParams then
 * returns that body, so toJson must run before it. fromJson turns the server reply into a result
 * code, which getToJsonResult returns.
 */
package com.solrofen.plbce.entity;

import com.solrofen.plbce.utility.ConstString;
import android.util.Log;

import com.solrofen.plbce.utility.Util;
import com.solrofen.plbce.utility.V5Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsertVideoInfo implements Info {
	public String mResName = "";
	public String mPlace = "";
	private String mResult = "";
	public String mLongitude = "";
	public String mLatitude = "";
	public String resUploadUrl;
	public String params = "";

	public String mResponseMessage;
	private String method = "POST";

	public String getResUploadUrl() {
		return resUploadUrl;
	}

	@Override
	public String toJson() {
		/**
		 * 添加资源
		 */
		String url = ConstString.mWebAddress + "/api/res/" + PersonalInfo.mResId;

		// 提交ticket(放在请求体中)
		params = "&_ticket=";
		params += PersonalInfo.mSid;
		// 添加资源名
		params += "&name=";
		params += Util.urlEncode(mResName, "utf-8");
		// 添加经度
		params += "&lngE6=";
		params += Util.urlEncode(mLongitude, "utf-8");
		// 添加纬度
		params += "&latE6=";
		params += Util.urlEncode(mLatitude, "utf-8");
		// 添加地点
		params += "&place=";
		params += Util.urlEncode(mPlace, "utf-8");
		// The body carries _method=put while getMethod reports POST.
		params += "&_method=put";
		Log.i("Json", "ResName:" + mResName + " params1:" + params);
		Log.i("Json", Util.urlEncode("111", "utf-8"));

		return url;
	}

	@Override
	public void fromJson(JSONObject json) {
		try {
			// A reply without a name yields "1"; any name yields "0".
			if (json.isNull("name")) {
				mResult = "1";
			} else {
				mResult = "0";
			}
			V5Log.v("Json", "updateresName:  " + json.getString("name"));

		} catch (JSONException e) {
			Log.e("debug", "ApplyFriendInfo fromJson error " + e.getMessage());
		}
	}

	@Override
	public String getToJsonResult() {
		return mResult;
	}

	@Override
	public void fromJson(JSONObject json, String url) {

	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getParams() {
		return params;
	}

	@Override
	public void fromJson(JSONArray json) {

	}

	@Override
	public void setCursor(String cursor) {
		
	}
}
