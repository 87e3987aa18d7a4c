package com.solrofen.plbce.entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A server call: toJson gives the request URL (and fills the parameters), fromJson reads the
 * reply, getToJsonResult gives its result code.
 */
public interface Info {
	/**
	 * Call this before getParams, because implementations build their parameters here.
	 */
	public String toJson();

	public void fromJson(JSONObject json);

	public void fromJson(JSONArray json);

	public void fromJson(JSONObject json, String url);

	public String getToJsonResult();

	public String getMethod();

	public String getParams();

	public void setCursor(String cursor);
}
