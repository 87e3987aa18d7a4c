package com.solrofen.plbce.entity;

import android.util.Log;

import com.solrofen.plbce.utility.ConstString;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户已绑定的SNS帐号
 */
public class GetSnsBindsInfo implements Info {
	public String mResponseMessage;
	private String mResult = "0";
	public ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

	@Override
	public String toJson() {
		return ConstString.mWebAddress + "/sns/binds?_ticket=" + PersonalInfo.mSid;
	}

	@Override
	public void fromJson(JSONObject json) {
		try {
			// 返回对象而非列表时，带有服务器的提示信息
			mResult = "1";
			mResponseMessage = json.getString("msg");
		} catch (JSONException e) {
			Log.e("Json", "GetSnsBindsInfo fromJson error " + e.getMessage());
		}
	}

	@Override
	public void fromJson(JSONArray json) {
		try {
			// One map per binding. A missing msg becomes an empty string through optString.
			for (int i = 0; i < json.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("snsType", json.getJSONObject(i).getString("snsType"));
				map.put("mResponseMessage", json.getJSONObject(i).optString("msg"));
				// listItem is never cleared, so parsing a second reply repeats entries.
				listItem.add(map);
			}
			mResult = "0";
		} catch (JSONException e) {
			Log.e("Json", "GetSnsBindsInfo fromJson error " + e.getMessage());
		}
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
		return "GET";
	}

	@Override
	public String getParams() {
		return null;
	}

	@Override
	public void setCursor(String cursor) {

	}
}
