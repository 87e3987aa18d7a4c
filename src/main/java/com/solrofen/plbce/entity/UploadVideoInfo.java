/*
 * Uploads a video file with its name and place as a multipart POST. postStream sends the request
 * itself instead of going through toJson, which returns an empty string. After postStream,
 * getToJsonResult and mResponseMessage report the outcome taken from the server's JSON reply.
 */
package com.solrofen.plbce.entity;

import com.solrofen.plbce.utility.ConstString;
import android.util.Log;

import com.solrofen.plbce.utility.V5Log;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadVideoInfo implements Info {

	public String mResName;
	public String mPlace;
	public String mFilePath;
	public String mTagName;
	public String mResUuid;
	public String mResRange = "1";
	public String mResponseMessage;
	private String mResult = "";

	@Override
	public String toJson() {
		return "";
	}

	@Override
	public void fromJson(JSONObject json) {

	}

	/** 提交要上传的视频文件 */
	public void postStream() {
		// Blocks on the network until the reply arrives, so on Android it must run off the main
		// thread. Each call creates its own client, and the finally block shuts its connection
		// manager down on success or failure.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			StringBody stringBodyforLongitude = new StringBody("0");
			StringBody stringBodyForSid = new StringBody(PersonalInfo.mSid);
			StringBody resStringBody = new StringBody(mResName,
					Charset.forName("UTF-8"));
			StringBody placeBody = new StringBody(mPlace,
					Charset.forName("UTF-8"));
			StringBody stringBodyForPrivate = new StringBody("false",
					Charset.forName("UTF-8"));

			Log.i("UploadVideoInfo", "mFilePath:" + mFilePath);
			String url = ConstString.mWebAddress + "/api/res?_ticket=";
			Log.i("UploadVideoInfo", "urlssss:" + url);
			url += PersonalInfo.mSid;

			HttpPost mHttppost = new HttpPost(url);
			// A null or unreadable mFilePath ends in the catch below, which sets the failure
			// message.
			FileBody bin = new FileBody(new File(mFilePath));
			MultipartEntity mReqEntity = new MultipartEntity();
			mReqEntity.addPart("name", resStringBody);

			mReqEntity.addPart("file", bin);
			mReqEntity.addPart("place", placeBody);
			// The same "0" body is sent for both latE6 and lngE6.
			mReqEntity.addPart("latE6", stringBodyforLongitude);
			mReqEntity.addPart("lngE6", stringBodyforLongitude);

			mHttppost.setEntity(mReqEntity);

			HttpResponse mHttpResponse = httpclient.execute(mHttppost);
			JSONObject result = new JSONObject(EntityUtils.toString(mHttpResponse
					.getEntity()));
			V5Log.i("Tag", "recievejson" + result.toString());
			// There are three outcomes. If status is present, status and msg are copied; otherwise
			// an id means success and mResult becomes "LIVE"; otherwise only the failure message
			// is set and mResult keeps its previous value.
			if (!result.isNull("status")) {
				mResult = result.getString("status");
				mResponseMessage = result.getString("msg");
			} else if (!result.isNull("id")) {
				mResult = "LIVE";
				mResponseMessage = "上传成功";
			} else {
				mResponseMessage = "上传失败";
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("debug", "Exception is " + e.getMessage());
			mResponseMessage = "上传失败";
		} finally {
			httpclient.getConnectionManager().shutdown();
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
		return "POST";
	}

	@Override
	public String getParams() {
		return null;
	}

	@Override
	public void fromJson(JSONArray json) {

	}

	@Override
	public void setCursor(String cursor) {
		
	}
}
