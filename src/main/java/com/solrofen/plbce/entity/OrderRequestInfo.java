/*
 * Fetches one page of the user's ordered resources. toJson builds a GET URL from the session
 * ticket, the page size in PersonalInfo.mResourceNumber and mCursor. fromJson parses the reply,
 * saves the next cursor in mCursor and appends one OrderInfo per item to listItem. A toJson call
 * after fromJson therefore requests the following page.
 */
package com.solrofen.plbce.entity;

import com.solrofen.plbce.utility.ConstString;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderRequestInfo implements Info {
	public String mResourceId;
	public String mName;
	public String mRecordUrl;

	public String mResourceUuid;
	public String mPlayUrl;
	public int mTopCursor;
	public String mCursor="";
	
	/**
	 * Nothing in this class clears the list, so each parsed page is appended after the previous
	 * ones.
	 */
	public ArrayList<OrderInfo> listItem = new ArrayList<OrderInfo>();
	public OrderRequestInfo() {
		
	}

	@Override
	public String toJson() {
		String url = ConstString.mWebAddress + "/api/res/user/my/ordered?_ticket=";
		url += PersonalInfo.mSid;
		url += "&num=";
		url += PersonalInfo.mResourceNumber;
		url += "&cursor=";
		url += mCursor;
		return url;
	}

	@Override
	public void fromJson(JSONObject json) {
		Log.i("Json","===========fromJson==============="+json.toString());
		try {
			String resList = json.getString("items");
			JSONArray resListArray = new JSONArray(resList);
			if (json.isNull("topCursor")) {
				mTopCursor = 0;
			} else {
				mTopCursor = json.getInt("topCursor");
			}
			
			// A null cursor becomes the text "FALSE"; otherwise the number is kept as text, e.g.
			// 40 gives "40" for the next URL.
			if (json.isNull("cursor")) {
				mCursor = "FALSE";
			} else {
				mCursor = "" + json.getInt("cursor");
			}
			for (int i = 0; i < resListArray.length(); i++) {
				// The m-prefixed fields are overwritten for every item and end with the last
				// item's values; if an item lacks a key, the items before it stay in listItem.
				JSONObject exampleNum = resListArray.getJSONObject(i);
				mName = exampleNum.getString("name");
				JSONObject getSubJson = exampleNum.getJSONObject("video");
				mRecordUrl = getSubJson.getString("recordUrl");
				mResourceUuid = getSubJson.getString("uuid");
				mPlayUrl = getSubJson.getString("playUrl");
				mResourceId = getSubJson.getString("resourceId");
				OrderInfo orderInfo = new OrderInfo();
				orderInfo.mResourceName = mName;
				orderInfo.mRecordUrl = mRecordUrl;
				orderInfo.mResourceUuid = mResourceUuid;
				orderInfo.mPlayUrl = mPlayUrl;
				orderInfo.mResourceId = mResourceId;
				Log.i("Json","==============add info ============");
				listItem.add(orderInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fromJson(JSONArray json) {
		
	}

	@Override
	public String getToJsonResult() {
		return null;
	}

	@Override
	public void fromJson(JSONObject json, String url) {
		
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
