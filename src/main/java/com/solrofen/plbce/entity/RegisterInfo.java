/*
 * Registers an account. toJson returns the registration URL and rebuilds params from the
 * URL-encoded account and password, which getParams returns for a POST. fromJson treats a reply
 * with an id as success ("1") and one without as failure ("0"), keeping the server's msg.
 */
package com.solrofen.plbce.entity;

import com.solrofen.plbce.utility.ConstString;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterInfo implements Info {

	public String mRegisterAccount;
	public String mRegisterNickname;
	public String mRegisterPassword;
	public String mRegisterSex;
	public String mPlace = "";
	public String mIntroduction = "";
	public String params = "";
	public String mResponseMessage;
	private String mResult = "";

	@Override
	public String toJson() {
		String url = ConstString.mWebAddress + "/api/reg";
		try {
			/**
			 * 参数
			 */
			params = "";
			// 添加用户名
			params +=  "&name=";
			params += URLEncoder.encode(mRegisterAccount, "utf-8");
			// 添加密码
			params += "&password=";
			params += URLEncoder.encode(mRegisterPassword, "utf-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}

	@Override
	public void fromJson(JSONObject json) {
		// These codes are the reverse of LoginInfo, where "0" means success.
		if (json.isNull("id")) {
			mResult = "0";
			try {
				mResponseMessage = json.getString("msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			mResult = "1";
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
