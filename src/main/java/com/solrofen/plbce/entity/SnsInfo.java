/*
 * Shares the current resource, PersonalInfo.mResId, to two services. toJson puts the ticket in the
 * URL and builds params from the id and the sina and qq flags, which getParams returns for a POST.
 * fromJson keeps the reply's ret in mResult and its msg in mResponseMessage.
 */
package com.solrofen.plbce.entity;

import com.solrofen.plbce.utility.ConstString;
import android.util.Log;

import com.solrofen.plbce.utility.Util;
import com.solrofen.plbce.utility.V5Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnsInfo implements Info {

	/**
	 * The flags are sent as the literal text "true" or "false".
	 */
	public String mIsSnsToSina = "false";
	public String mIsSnsToQQ = "true";
	/**
	 * Reads "0" until a reply is parsed.
	 */
	private String mResult = "0";
	private String params;
	public String mResponseMessage;

	@Override
	public String toJson() {
		String url = ConstString.mWebAddress + "/sns/share?_ticket="
				+ PersonalInfo.mSid;

		params = "&id=";
		params += Util.urlEncode(PersonalInfo.mResId, "utf-8");
		params += "&sina=";
		params += Util.urlEncode(mIsSnsToSina, "utf-8");
		params += "&qq=";
		params += Util.urlEncode(mIsSnsToQQ, "utf-8");
		V5Log.i("Json", "params===========>" + params);
		return url;
	}

	@Override
	public void fromJson(JSONArray json) {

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

		return "POST";
	}

	@Override
	public String getParams() {

		return params;
	}

	@Override
	public void fromJson(JSONObject json) {
		try {
			// 没有ret或ret不为"0"时分享失败, 保留服务器的提示
			mResult = json.optString("ret", "1");
			mResponseMessage = json.optString("msg", null);
			// Both fields are already set, so a missing ret only aborts this log line.
			V5Log.i("Json", "ret========>" + json.getString("ret"));
		} catch (JSONException e) {
			Log.e("debug", "ApplyFriendInfo fromJson error " + e.getMessage());
		}

	}

	@Override
	public void setCursor(String cursor) {

	}

}
