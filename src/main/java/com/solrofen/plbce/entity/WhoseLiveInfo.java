/*
 * Builds the GET URL for a paged list of resources and parses the server's reply into one map per
 * item, which it appends to listItem. toJson reads the session ticket and page size from
 * PersonalInfo statics and appends mCursor last. fromJson then replaces mCursor with the server's
 * next cursor, or with the sentinel "FALSE", and copies it into PersonalInfo.mCursor, so a toJson
 * call after fromJson asks for the next page. The public per-item fields are scratch values that
 * each item overwrites; only listItem keeps results across calls.
 */
package com.solrofen.plbce.entity;

import com.solrofen.plbce.utility.ConstString;
import android.graphics.Bitmap;
import android.util.Log;

import com.solrofen.plbce.utility.Util;
import com.solrofen.plbce.utility.V5Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhoseLiveInfo implements Info {

	public Bitmap mUserIcon;
	public HashMap<String, Object> mData;
	public String mResourceUrl;
	public String mUserIconUrl;
	public String mResourceIconUrl;
	public String mResourceCommentNmber;
	public String mUserName;
	public String mResourcePostData;
	public String mResourceName = "";
	public String mResourceSysTag = "";
	public String mResourceUserTag = "";
	public String mResourceWatchedNmber;
	public String mResourceEnjoyNmber;
	public String mResourceFavoriteNmber;
	public String mResourceUid;
	public int mDuration;
	private String mResId;
	public String mEnjorStatus;
	public String mFavoriteStatus;
	public String mUserId;
	public String mLatItude;
	public String mLongItude;
	public String address;

	public int topCursor;
	public String mUserSex;
	/**
	 * An empty value requests the first page; fromJson sets "FALSE" when the server sends no next
	 * cursor.
	 */
	public String mCursor = "";
	/**
	 * Sent as the type query parameter.
	 */
	public String mType = "VIDEO";

	public static String resourceCount = "0";
	public String mResponseMessage = "";
	private String mResult = "1";

	String TAG = "WhoseLiveInfo";

	/**
	 * Gathers the parsed items across fromJson calls; this class never clears it.
	 */
	public ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

	@Override
	public String toJson() {
		String url = ConstString.mWebAddress + "/api/res?_ticket=";
		url += PersonalInfo.mSid;// _ticket=参数值
		url += "&num=";
		url += (PersonalInfo.mResourceNumber);
		url += "&type=";
		url += mType;
		url += "&cursor=";
		// "FALSE" marks that the server returned no further cursor
		if (mCursor.equals("FALSE")) {
			// So a used-up cursor becomes a first-page request instead of sending the sentinel.
			mCursor = "";
		}
		url += mCursor;

		return url;
	}

	@Override
	public void fromJson(JSONObject data) {

		try {
			V5Log.i("fresh", "pre mCursor:" + mCursor);

			// The items value is read as text and parsed again, so it must hold a JSON array; if
			// the key is missing, the method throws before the loop and listItem stays unchanged.
			String str = data.getString("items");
			JSONArray resources = new JSONArray(str);

			// org.json treats an absent key as null too, so either case gives 0.
			if (data.isNull("topCursor")) {
				topCursor = 0;
			} else {
				topCursor = data.getInt("topCursor");
			}

			V5Log.i("Json", "fresh aft topCursor:" + topCursor);

			// A null or absent cursor becomes the sentinel that toJson later turns into an empty
			// cursor.
			if (data.isNull("cursor")) {
				mCursor = "FALSE";
			} else {

				mCursor = data.getString("cursor");

			}

			// The new cursor is published through the static field for code outside this object.
			PersonalInfo.mCursor = mCursor;

			V5Log.i("fresh", "aft mCursor:" + mCursor);

			for (int i = 0; i < resources.length(); i++) {

				JSONObject json = resources.getJSONObject(i);
				// Both nested objects are required; if one is missing, getJSONObject throws and
				// the rest of the batch is abandoned.
				JSONObject resource = json.getJSONObject("video");
				JSONObject user = json.getJSONObject("user");

				mUserIconUrl = user.getString("avatarUrl");

				if (user.isNull("viewName")) {
					mUserName = "匿名用户";
				} else {
					mUserName = user.getString("viewName");
				}

				mResId = json.getString("id");

				if (!json.isNull("name")) {
					mResourceName = json.getString("name");
				} else {
					mResourceName = "";
				}

				// A null, absent or empty name, or the literal text "null", falls back to a fixed
				// placeholder title.
				if (mResourceName.equals("") || mResourceName.equals("null")) {
					mResourceName = "无标题";
				}

				mUserSex = user.getString("sex");

				mResourceIconUrl = resource.getString("pictureUrl");

				mDuration = resource.getInt("duration");

				V5Log.i("duration", "111:" + mDuration);

				mResourceUrl = resource.getString("playUrl");

				String createTime = json.getString("createAt");

				V5Log.i(TAG, "vname:" + mResourceName);

				V5Log.i(TAG, "createTime:" + createTime);

				mResourcePostData = Util.getDefaultTime(createTime);

				V5Log.i(TAG, "mResourcePostData:" + mResourcePostData);

				mResourceSysTag = "";
				mResourceUserTag = "";

				ArrayList<HashMap<String, Object>> list1 = new ArrayList<HashMap<String, Object>>();
				ArrayList<HashMap<String, Object>> list2 = new ArrayList<HashMap<String, Object>>();

				// With several tags, tagType "2" goes to the system-tag text and list2, and "1"
				// goes to the user-tag text and list1; other types are skipped. Each name is
				// followed by a space.
				if (!json.isNull("tags") && !json.getString("tags").equals("[]")) {
					String tags = json.getString("tags");

					JSONArray array = new JSONArray(tags);

					if (array.length() > 1) {
						for (int j = 0; j < array.length(); j++) {

							HashMap<String, Object> map = new HashMap<String, Object>();

							if (array.getJSONObject(j).getString("tagType").equals("2")) {
								mResourceSysTag += array.getJSONObject(j).getString("name");
								mResourceSysTag += " ";
								String id = array.getJSONObject(j).getString("id");
								map.put("sys_tags", array.getJSONObject(j).getString("name"));
								map.put("sys_tags_id", id);
								list2.add(map);

							} else if (array.getJSONObject(j).getString("tagType").equals("1")) {
								mResourceUserTag += array.getJSONObject(j).getString("name");
								mResourceUserTag += " ";

								String id = array.getJSONObject(j).getString("id");
								map.put("user_tags", array.getJSONObject(j).getString("name"));
								map.put("user_tags_id", id);

								list1.add(map);
							}

						}
					} else if (array.length() == 1) {
						HashMap<String, Object> map = new HashMap<String, Object>();

						if (array.getJSONObject(0).getString("tagType").equals("2")) {
							mResourceSysTag += array.getJSONObject(0).getString("name");
							mResourceSysTag += " ";
							mResourceUserTag += "无用户标签";

							String id = array.getJSONObject(0).getString("id");
							map.put("sys_tags", array.getJSONObject(0).getString("name"));
							map.put("sys_tags_id", id);
							list2.add(map);

						} else {
							mResourceUserTag += array.getJSONObject(0).getString("name");
							mResourceUserTag += " ";
							mResourceSysTag += "";

							String id = array.getJSONObject(0).getString("id");
							map.put("user_tags", array.getJSONObject(0).getString("name"));
							map.put("user_tags_id", id);

							list1.add(map);
						}
					}

				} else {
					mResourceSysTag = "";
					mResourceUserTag = "无用户标签";
				}

				// Long text is cut to 11 characters plus "..."; for example, a 15-character string
				// becomes 14 characters.
				if (mResourceSysTag.length() >= 14) {

					StringBuffer out = new StringBuffer(mResourceSysTag);
					CharSequence chars = out.subSequence(0, 11);
					mResourceSysTag = (String) chars;
					mResourceSysTag += "...";
				}

				// User tags follow the same rule with a 22-character threshold and 19 kept
				// characters, so 25 characters become 22.
				if (mResourceUserTag.length() >= 22) {

					StringBuffer out = new StringBuffer(mResourceUserTag);
					CharSequence chars = out.subSequence(0, 19);
					mResourceUserTag = (String) chars;
					mResourceUserTag += "...";
				}

				// Catches several tags that hold no user tag at all, where nothing was appended
				// and the text is still empty.
				if (mResourceUserTag.length() == 0 || mResourceUserTag.equals(" ")) {
					mResourceUserTag = "无用户标签";
				}

				// Counts stay strings; with no stat object, all four are "0".
				if (!json.isNull("stat")) {
					JSONObject number = json.getJSONObject("stat");
					mResourceWatchedNmber = number.getString("play");
					mResourceCommentNmber = number.getString("cmt");
					mResourceEnjoyNmber = number.getString("love");
					mResourceFavoriteNmber = number.getString("fav");

				} else {
					mResourceWatchedNmber = "0";
					mResourceCommentNmber = "0";
					mResourceEnjoyNmber = "0";
					mResourceFavoriteNmber = "0";
				}

				V5Log.i("comm", "mResourceCommentNmber:" + mResourceCommentNmber);

				// The unit suffix is added after the plain count is logged, so the map gets, for
				// example, "0 次".
				mResourceWatchedNmber += " 次";

				mUserId = resource.getString("creatorId");

				mResourceUid = resource.getString("uuid");

				mEnjorStatus = "";

				mFavoriteStatus = json.getString("relation");

				// A null, absent or empty place uses a fixed placeholder location.
				if (json.isNull("place") || json.getString("place").equals(""))
				{
					address = "无地理位置信息";
				} else {
					address = json.getString("place");
				}

				// A fresh map for each item, so entries already in listItem are not changed by
				// later items.
				mData = new HashMap<String, Object>();
				mData.put("user_icon_url", mUserIconUrl);
				mData.put("res_icon_url", mResourceIconUrl);
				mData.put("resource_url", mResourceUrl);
				mData.put("user_id", mUserId);
				mData.put("user_name", mUserName);
				mData.put("sex", mUserSex);
				mData.put("post_date", mResourcePostData);
				mData.put("video_title", mResourceName);
				mData.put("calssification", mResourceSysTag);
				mData.put("description", mResourceUserTag);
				mData.put("location", address);
				mData.put("watch_numbers", mResourceWatchedNmber);
				mData.put("enjoy_numbers", mResourceEnjoyNmber);
				mData.put("comment_numbers", mResourceCommentNmber);
				mData.put("favorite_numbers", mResourceFavoriteNmber);
				mData.put("resource_uid", mResourceUid);
				mData.put("resource_id", mResId);
				mData.put("user_id", mUserId);
				mData.put("sex", mUserSex);
				mData.put("enjoy_click", mEnjorStatus);
				mData.put("relation", mFavoriteStatus);
				mData.put("sys_tags_list", list2);
				mData.put("user_tags_list", list1);

				mData.put("duration", mDuration);

				listItem.add(mData);

				// Unlinks the field from the map just stored in listItem.
				mData = null;
			}
		} catch (JSONException e) {
			// Items parsed before the failing one stay in listItem, and later items are dropped.
			e.printStackTrace();
			Log.e(TAG, "exception json" + e.getMessage());
		}
	}

	@Override
	public String getMethod() {
		// All request data travels in the toJson URL, so getParams supplies no body.
		return "GET";
	}

	@Override
	public String getParams() {
		return null;
	}

	@Override
	public void setCursor(String cursor) {
		mCursor = cursor;
	}

	@Override
	public void fromJson(JSONObject data, String type) {

	}

	@Override
	public void fromJson(JSONArray data) {

	}

	@Override
	public String getToJsonResult() {
		return mResult;
	}

}
