/*
 * Posts a comment on the current resource. toJson puts the ticket in the URL and fills params with
 * PersonalInfo.mResId and the URL-encoded comment text, which getParams returns. fromJson is
 * empty, so getToJsonResult keeps returning "".
 */
package com.solrofen.plbce.entity;

import com.solrofen.plbce.utility.ConstString;
import com.solrofen.plbce.utility.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubmitCommentInfo implements Info {

	public String mResUuid;
	public String mResponseMessage;
	public String mSubmitComment = "";
	private String mResult = "";
	private String method = "POST";
	private String params = "";

	@Override
	public void fromJson(JSONObject json) {

	}

	@Override
	public String toJson() {
		/**
		 * 添加用户评论
		 */
		String url = ConstString.mWebAddress + "/api/cmt?_ticket=";
		url += PersonalInfo.mSid;
		params = "";
		params += "&resourceId=";
		// The id is appended without encoding; only the comment body passes through
		// Util.urlEncode.
		params += PersonalInfo.mResId;
		params += "&body=";
		params += Util.urlEncode(mSubmitComment, "utf-8");

		return url;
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
