package com.solrofen.plbce.entity;

import android.util.Log;

import com.solrofen.plbce.utility.ConstString;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播资源的最新消息：观众数、新评论、对讲开始（"2"）与结束（"3"）
 */
public class DetailedResMsgInfo implements Info {
	private String mDataType;
	private String mAudientNum = "0";
	private String mPlayUrl;
	/** 直播期间收到的全部评论 */
	public ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

	public String getDataType() {
		return mDataType;
	}

	public void setDataType(String dataType) {
		mDataType = dataType;
	}

	public String getAudientNum() {
		return mAudientNum;
	}

	public String getPlayUrl() {
		return mPlayUrl;
	}

	@Override
	public String toJson() {
		// mResId must already be set by CreateVideoInfo.fromJson. The cursor is the number of
		// comments received so far, so with 12 received, cursor=12 asks only for newer ones.
		String url = ConstString.mWebAddress + "/api/res/" + PersonalInfo.mResId + "/msg?_ticket=";
		url += PersonalInfo.mSid;
		url += "&cursor=";
		url += listItem.size();
		return url;
	}

	@Override
	public void fromJson(JSONObject json) {
		try {
			mDataType = json.getString("type");
			// When audience is absent, the previous count is kept.
			if (!json.isNull("audience")) {
				mAudientNum = json.getString("audience");
			}
			// playUrl is read only for type "2".
			if ("2".equals(mDataType)) {
				mPlayUrl = json.getString("playUrl");
			}
			if (!json.isNull("comments")) {
				JSONArray comments = json.getJSONArray("comments");
				for (int i = 0; i < comments.length(); i++) {
					JSONObject comment = comments.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("mycommentname", comment.getString("user"));
					map.put("mycommentcontent", comment.getString("body"));
					map.put("mycommenttime", comment.getString("createAt"));
					// Comments are only appended, never cleared, so this list covers the whole
					// live and drives the next cursor.
					listItem.add(map);
				}
			}
		} catch (JSONException e) {
			Log.e("Json", "DetailedResMsgInfo fromJson error " + e.getMessage());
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
		return mDataType;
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
