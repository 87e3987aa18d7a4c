/*
 * Sends one HTTP request described by an Info object and feeds the reply back into it as parsed
 * JSON. sendJson opens the connection and keeps it in conn. receiveJsonString or receiveJsonArray
 * then read that same connection, so they must follow sendJson on the same instance. doAction and
 * doActionWithMsg run the pair on a new thread and deliver the result to a Handler as a Message.
 */
package com.solrofen.plbce.utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solrofen.plbce.entity.DetailedResMsgInfo;
import com.solrofen.plbce.entity.Info;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json {
	public static final String Tag = "Json";
	private URL url;
	private HttpURLConnection conn;
	/**
	 * Last response body read. The JSONArray fallback reparses it.
	 */
	String str;
	/**
	 * Stays empty until a request fails, and is never cleared, so one failure remains visible to
	 * later calls on the same instance.
	 */
	private String httpException = "";

	public void connServer(Info myInfo)
	{
	}

	public void sendJson(Info myInfo)
	{
		
		Log.i(Tag, "url:" + myInfo.toJson());

		try {

			// toJson supplies the full request URL here.
			url = new URL(myInfo.toJson());
			Log.i(Tag, "myInfo.getMethod():" + myInfo.getMethod());
			conn = (HttpURLConnection) url.openConnection();
			if(myInfo instanceof DetailedResMsgInfo){
				// Read timeout: 60 s for DetailedResMsgInfo, 9 s for all others.
				conn.setReadTimeout(60000);
			}else{
				conn.setReadTimeout(9000);
			}
			// Any other method leaves HttpURLConnection's default, GET, without sending a body.
			if (myInfo.getMethod().equals("GET")) {
				conn.setRequestMethod("GET");
			} else if (myInfo.getMethod().equals("POST")
					|| myInfo.getMethod().equals("PUT")) {

				String params = myInfo.getParams();
				Log.i(Tag, "params:" + params);
				Log.i(Tag, "myInfo.getMethod():" + myInfo.getMethod());
				// 将参数转为二进制流
				byte[] data = params.getBytes("utf-8");

				// params must be non-null, because getBytes above would otherwise throw into the
				// catch.
				conn.setRequestMethod(myInfo.getMethod());
				conn.setInstanceFollowRedirects(true);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				
				DataOutputStream outStream = new DataOutputStream(conn
						.getOutputStream());
				outStream.write(data);
				outStream.flush();
				outStream.close();

				// getResponseCode sends the request and waits for the status. A GET is only sent
				// when a receive method reads the input stream.
				if (conn.getResponseCode() == 200) {
					Log.i(Tag, "Post方式请求成功");
				} else {
					Log.i(Tag, "Post方式请求失败");
				}
			} 

		} catch (Exception e) {
			// DetailedResMsgInfo failures are flagged through setDataType and not logged. Other
			// failures log and set httpException.
			if(myInfo instanceof DetailedResMsgInfo){
				((DetailedResMsgInfo) myInfo).setDataType("4");
			}else{
			Log.e(Tag, "connServer exception" + e.getMessage());
			httpException = "请求超时";
			}
		}
	}
	
	/**
	 * Parses the body first as a JSON object and, if that fails, as an array. It returns the raw
	 * body on success and null otherwise. For "[1,2]", JSONObject throws, so the JSONArray branch
	 * handles it. If conn was never opened, the resulting exception leads to null.
	 */
	public String receiveJsonString(Info myInfo) {
		try {
			V5Log.v(Tag, "receiveJsonString11111");
			InputStream inStream = conn.getInputStream();
			V5Log.v(Tag, "receiveJsonString11112");
			byte[] data = StreamTool.readInputStream(inStream);
			V5Log.v(Tag, "receiveJsonString11113");
			// Decodes with the platform default charset.
			str = (new String(data));
			V5Log.v(Tag, "receiveJsonString:" + str);
			JSONObject dataJson = new JSONObject(str);
			myInfo.fromJson(dataJson);
			return str;
		} catch (JSONException e) {
			V5Log.v(Tag, "receiveJsonString11114");
			try {
				JSONArray dataJson = new JSONArray(str);
				myInfo.fromJson(dataJson);
				
				return str;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			Log.e(Tag, "receiveJsonString exception" + e.getMessage());
		}
		return null;
	}

	public void receiveJsonArray(Info myInfo) {
		try {
			InputStream inStream = conn.getInputStream();
			byte[] data = StreamTool.readInputStream(inStream);
			String json = new String(data);
			JSONArray array = new JSONArray(json);
			myInfo.fromJson(array);
		} catch (Exception e) {
			Log.e(Tag, "receiveJsonArray exception" + e.getMessage());
		}
	}

	/**
	 * Parses a fixed literal without any network access.
	 */
	public String testReceiveJsonString(Info myInfo) {
		String jsonStr = null;
		try {
			jsonStr = "{ \"username\": \"admin\", \"password\":\"123\"} ";
			JSONObject dataJson = new JSONObject(jsonStr);
			myInfo.fromJson(dataJson);
		} catch (Exception e) {
			Log.e(Tag, "receiveJsonString exception");
			jsonStr = null;
		}

		return jsonStr;
	}

	/**
	 * Same steps as receiveJsonArray. Only the log text differs.
	 */
	public void testReceiveJsonArray(Info myInfo) {
		try {
			InputStream inStream = conn.getInputStream();
			byte[] data = StreamTool.readInputStream(inStream);
			String json = new String(data);
			JSONArray array = new JSONArray(json);
			myInfo.fromJson(array);
		} catch (Exception e) {
			Log.e(Tag, "receiveJsonArray exception");
		}
	}

	public void doAction(final Info myInfo, final Handler mHandler) {
		
		try {
			new Thread(new Runnable() {

						@Override
						public void run() {
							Log.i(Tag, "doAction()2222");
							// Posted before the request and never removed here, so the 999 message
							// arrives after 60 s even when a reply came earlier.
							mHandler.sendMessageDelayed(mHandler.obtainMessage(999), 60*1000);
							sendJson(myInfo);
							receiveJsonString(myInfo);
							Message msg = new Message();
							// The result message carries getToJsonResult under "ret" and any
							// failure text under "exception".
							msg.what = 1;
							Bundle b = new Bundle();
							b.putString("ret", myInfo.getToJsonResult());
							b.putString("exception", httpException);
							msg.setData(b);
							mHandler.sendMessage(msg);
						}

					}).start();
		} catch (Exception e) {
			Log.e(Tag, "doAction exception " + e.getMessage());
		}
		
	}
	
	public void doActionWithMsg(final Info myInfo, final Handler mHandler, final int msgwhat) {
		
		try {
			new Thread(new Runnable() {

						@Override
						public void run() {
							sendJson(myInfo);
							receiveJsonString(myInfo);
							Message msg = new Message();
							msg.what = msgwhat;
							Bundle b = new Bundle();
							// The result goes under "status" with the caller's msgwhat, and no
							// failure text is included.
							b.putString("status", myInfo.getToJsonResult());
							msg.setData(b);
							mHandler.sendMessage(msg);
						}

					}).start();
		} catch (Exception e) {
			Log.e(Tag, "doAction exception " + e.getMessage());
		}
		
	}
}
