/*
 * Builds a logout request whose URL appends PersonalInfo.mSid as a query parameter, and fromJson
 * copies status and msg from the reply. getMethod and getParams return null, so no method or body
 * is supplied.
 */
package com.solrofen.plbce.entity;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoutInfo implements Info {

	private static final String Tag = "LogoutInfo";
	public String mUserName;
	public String mPassword;
	public String mResponseMessage;
	private String mResult = "";

	@Override
	public String toJson() {
		 String url = "http://203.0.113.10/api.logout?sid=";
		 url += PersonalInfo.mSid;
		 return url;
	}

	@Override
	public void fromJson(JSONObject json) {
		try {
			// If status is absent, mResult stays ""; if only msg is absent, status is already
			// stored.
			mResult = json.getString("status");
			mResponseMessage = json.getString("msg");
		} catch (JSONException e) {
			Log.e(Tag, "logout fromJson error " + e.getMessage());
		}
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
		return null;
	}

	@Override
	public String getParams() {
		return null;
	}

	@Override
	public void setCursor(String cursor) {
		
	}
}
