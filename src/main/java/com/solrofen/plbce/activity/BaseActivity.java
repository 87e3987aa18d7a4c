/*
 * Base activity that offers subclasses a skin lookup backed by MySharedPreference. It also offers
 * a helper that keeps the static PersonalInfo.mSid in step with the "itcast" preferences file.
 */
package com.solrofen.plbce.activity;

import android.app.Activity;
import android.content.SharedPreferences;

import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.utility.MySharedPreference;
import com.solrofen.plbce.utility.V5Log;

public class BaseActivity extends Activity {
	private static final String Tag = "BaseActivity";
	protected static final int SKIN_BLUE = 1;
	protected static final int SKIN_YELLOW = 2;
	protected MySharedPreference mySharedPreference;

	/**
	 * Builds a new MySharedPreference into the field on every call. A stored "default" is first
	 * rewritten as "blue", with four settings stored as "true", so that call returns SKIN_BLUE.
	 * Any string other than "blue" maps to SKIN_YELLOW.
	 */
	protected int getSkinStyle() {
		mySharedPreference = new MySharedPreference(this);
		String skin_style = mySharedPreference.getValueByKey("skin_flag");
		V5Log.i(Tag, skin_style);
		if ("default".equals(skin_style)) {
			skin_style = "blue";
			mySharedPreference.setKeyandValue("skin_flag", skin_style);
			mySharedPreference.setKeyandValue("IsSavetoServer", "true");
			mySharedPreference.setKeyandValue("IsAutoShowMsg", "true");
			mySharedPreference.setKeyandValue("IsLocationPublic", "true");
			mySharedPreference.setKeyandValue("IsVideoHighQuality", "true");
		}

		if ("blue".equals(skin_style)) {
			return SKIN_BLUE;
		} else {
			return SKIN_YELLOW;
		}
	}

	protected void setSkinStyle(int res) {
	}

	/**
	 * The direction depends on the static. When mSid is null, it is loaded from "sid", falling
	 * back to "default". Otherwise mSid, and mLocation unless it equals the fixed string tested
	 * below, are written and committed synchronously. Both paths return the same preferences file.
	 */
	public SharedPreferences saveAndgetSidPlace() {
		SharedPreferences sp;
		if (PersonalInfo.mSid == null) {
			sp = getSharedPreferences("itcast", 0);
			PersonalInfo.mSid = sp.getString("sid", "default");
		} else {
			sp = getSharedPreferences("itcast", 0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("sid", PersonalInfo.mSid);
			if (!PersonalInfo.mLocation.equals("位置未知"))
				editor.putString("mLocation", PersonalInfo.mLocation);
			editor.commit();
		}
		return sp;
	}
}
