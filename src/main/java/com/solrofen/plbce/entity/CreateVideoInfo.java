package com.solrofen.plbce.entity;

import android.util.Log;

import com.solrofen.plbce.utility.ConstString;
import com.solrofen.plbce.utility.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建直播资源（或预约直播）
 */
public class CreateVideoInfo implements Info {
	public String mResName = "";
	public String mClient = "";
	public String mVideoSize = "";
	public String mPlace = "";
	public String mLatitude = "";
	public String mLongitude = "";
	public String mIsOrder = "false";
	public String mResUploadUrl;
	public String mResUuid;
	public String mResId;
	public String mPlayerUrl;
	public String mResponseMessage;
	private String mResult = "";
	private String params = "";

	public String getResUploadUrl() {
		return mResUploadUrl;
	}

	public String getResUuid() {
		return mResUuid;
	}

	@Override
	public String toJson() {
		// Only the ticket goes into the URL. The form fields are built into params and returned by
		// getParams for the POST.
		String url = ConstString.mWebAddress + "/api/res/live?_ticket=";
		url += PersonalInfo.mSid;
		// params is rebuilt on each call, so repeated calls do not accumulate fields. The text
		// always begins with "&".
		params = "";
		params += "&name=";
		params += Util.urlEncode(mResName, "utf-8");
		params += "&client=";
		params += Util.urlEncode(mClient, "utf-8");
		params += "&videoSize=";
		params += Util.urlEncode(mVideoSize, "utf-8");
		params += "&place=";
		params += Util.urlEncode(mPlace, "utf-8");
		params += "&latE6=";
		params += Util.urlEncode(mLatitude, "utf-8");
		params += "&lngE6=";
		params += Util.urlEncode(mLongitude, "utf-8");
		params += "&isOrder=";
		params += Util.urlEncode(mIsOrder, "utf-8");
		return url;
	}

	@Override
	public void fromJson(JSONObject json) {
		try {
			// A reply with a non-null status is an error: its status and msg are kept and no video
			// fields are read.
			if (!json.isNull("status")) {
				mResult = json.getString("status");
				mResponseMessage = json.getString("msg");
				return;
			}
			mResult = "0";
			JSONObject video = json.getJSONObject("video");
			mResUploadUrl = video.getString("recordUrl");
			mResUuid = video.getString("uuid");
			mPlayerUrl = video.getString("playUrl");
			mResId = json.getString("id");
			// This id is shared through PersonalInfo; DetailedResMsgInfo builds its URL from it.
			PersonalInfo.mResId = mResId;
		} catch (JSONException e) {
			Log.e("Json", "CreateVideoInfo fromJson error " + e.getMessage());
		}
	}

	@Override
	public void fromJson(JSONArray json) {

	}

	@Override
	public void fromJson(JSONObject json, String url) {

	}

	@Override
	public String getToJsonResult() {
		return mResult;
	}

	@Override
	public String getMethod() {
		return "POST";
	}

	@Override
	public String getParams() {
		return params;
	}

	@Override
	public void setCursor(String cursor) {

	}
}
