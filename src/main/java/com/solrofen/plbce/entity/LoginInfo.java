/*
 * Sends a login and records the session it grants. toJson returns the login URL and fills params
 * with the URL-encoded name and password, which getParams returns for a POST. fromJson reads ret
 * and msg; only when ret is "0" does it store the ticket in PersonalInfo.mSid and the user id in
 * VideoInfo.userId. Other request classes, such as OrderRequestInfo, read that ticket from mSid. A
 * static helper downloads and decodes a bitmap.
 */
package com.solrofen.plbce.entity;

import com.solrofen.plbce.utility.ConstString;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.solrofen.plbce.utility.V5Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login information
 *
 */
public class LoginInfo implements Info {

	private static final String Tag = "LoginInfo";
	public String mUserName;
	public String mPassword;
	public String mResponseMessage;
	private String mResult = "";
	private String params = "";

	@Override
	public String toJson() {
		String url = ConstString.mWebAddress + "/api/login";
		try {
			// 帐号和密码放在请求体中提交, 不出现在地址里
			params = "&name=" + URLEncoder.encode(mUserName, "utf-8") + "&password="
					+ URLEncoder.encode(mPassword, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}

	@Override
	public void fromJson(JSONObject json) {
		try {
			mResult = json.getString("ret");
			if (!json.isNull("msg")) {
				mResponseMessage = json.getString("msg");
				V5Log.v("debug", "login mResponseMessage  " + mResponseMessage);
			}
			// Any other ret leaves mSid unchanged; a missing _ticket or user.id throws here and is
			// only logged.
			if (mResult.equals("0")) {
				PersonalInfo.mSid = json.getString("_ticket");
				VideoInfo.userId = json.getJSONObject("user").getInt("id");
				Log.i(Tag, "VideoInfo.userId ===" + VideoInfo.userId);
			}
		} catch (JSONException e) {
			Log.e(Tag, "login fromJson error " + e.getMessage());
		}
	}

	@Override
	public void fromJson(JSONArray json) {

	}

	@Override
	public String getToJsonResult() {
		return mResult;
	}

	/**
	 * Returns null on any failure, such as a malformed URL or a network error.
	 */
	public static Bitmap getBitmapFromUrl(String urlString) {
		Bitmap bitmap;
		try {
			URL url = new URL(urlString);
			InputStream is = url.openConnection().getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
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
	public void setCursor(String cursor) {
		
	}
}
