/*
 * Settings screen with one stored option, three rows that open other screens, and a flag kept in
 * MySharedPreference. The video-quality toggle writes "true" or "false" under
 * "IsVideoHighQuality", and getLastSettings restores it on create. Touch rows open the usage
 * guide, a prefilled feedback email, or the about screen, and only act when the finger lifts.
 * "first_use" is set to "false" on every resume and to "true" on destroy. mHandler turns arg1 into
 * a feedback toast: 0 means failure, 1 means success, and any other value means timeout.
 */
package com.solrofen.plbce.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.FeedBackInfo;
import com.solrofen.plbce.utility.Json;
import com.solrofen.plbce.utility.MySharedPreference;
import com.solrofen.plbce.utility.V5Log;

public class SettingsActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener, View.OnTouchListener {
	private static final String TAG = "SettingsActivity";
	private ImageButton left_arrow;
	private ToggleButton setQuality_btn, upload_ok_alert_btn;
	LinearLayout  guideLineLayout,
			feedBackLayout, aboutUsLayout;
	private FeedBackInfo mFeedBackInfo = new FeedBackInfo();
	private Json mJosn = new Json();
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1)
			{
			case 0:
				Toast.makeText(getApplicationContext(), "反馈意见发送失败，请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "反馈意见成功，感谢您的支持和配合",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(getApplicationContext(), "反馈意见发送超时，请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			}
		    super.handleMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Called before setContentView, as the window feature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
	     // Must be assigned before getLastSettings and onResume read it.
	     mySharedPreference = new MySharedPreference(this); // 初始化我的mysharedperference
		initView();
		// Runs after initView, so the checked listener is already attached. With no stored value,
		// setChecked(true) changes the default unchecked state, and onCheckedChanged writes
		// "true".
		getLastSettings();
	}

	void initView() {
		guideLineLayout=(LinearLayout)findViewById(R.id.setting02);
		feedBackLayout=(LinearLayout)findViewById(R.id.setting03);
		aboutUsLayout=(LinearLayout)findViewById(R.id.setting04);
	
		setQuality_btn = (ToggleButton) findViewById(R.id.videoQuality_btn);
		left_arrow = (ImageButton) findViewById(R.id.left_arrow);
		setQuality_btn.setOnCheckedChangeListener(this);
		left_arrow.setOnClickListener(this);
		guideLineLayout.setOnTouchListener(this);
		feedBackLayout.setOnTouchListener(this);
		aboutUsLayout.setOnTouchListener(this);
	}

	/*
	 * 获取上一次设置实例化
	 */
	void getLastSettings() {
		
		// Only the exact string "false" unchecks the toggle; a missing key or any other value
		// counts as high quality.
		if ("false".equals(mySharedPreference.getValueByKey("IsVideoHighQuality"))) {
			setQuality_btn.setChecked(false);
		} else {
			setQuality_btn.setChecked(true);
		}

	}

	@Override
	protected void onResume() {
		mySharedPreference.setKeyandValue("first_use", "false");
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {

		mySharedPreference.setKeyandValue("first_use", "true");
		super.onDestroy();
	}

	@Override
	public boolean isTaskRoot() {
		return super.isTaskRoot();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{

		case R.id.left_arrow:
			finish();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId())
		{
		case R.id.videoQuality_btn:
			if (isChecked) {
				V5Log.i(TAG, "IsVideoHighQuality = " + isChecked);
				mySharedPreference.setKeyandValue("IsVideoHighQuality", "true");

			} else {
				V5Log.i(TAG, "IsVideoHighQuality = " + isChecked);
				mySharedPreference.setKeyandValue("IsVideoHighQuality", "false");
			
			}
			V5Log.i(TAG, "IsVideoHighQuality = " + isChecked);
			break;
		}	
	}

	/**
	 * Every event except ACTION_UP returns true, so the row keeps getting the gesture until the
	 * finger lifts; the UP event returns false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 抬起手指时才打开对应界面
		if (event.getAction() != MotionEvent.ACTION_UP)
			return true;
		switch(v.getId())
		{
		case R.id.setting02:
			Intent guideIntent = new Intent(SettingsActivity.this, UseGuideActivity.class);
			startActivity(guideIntent);
			break;
		case R.id.setting03:
			// 实例化意图对象
			Uri uri = Uri.parse("mailto:feedback@mail.example");
			// ACTION_SENDTO with a mailto Uri reaches only email apps; the subject and body extras
			// prefill the message.
			Intent email = new Intent(android.content.Intent.ACTION_SENDTO, uri);
			// 邮件标题
			String emailSubject = "意见反馈";
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

			// 邮件内容
			String emailBody = "我觉得这个软件...";
			email.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);

			// 调用系统的邮件系统
			try {
				// Throws when no app can handle the intent; the catch shows a toast instead of
				// crashing.
				startActivity(email);

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "未能找到邮件系统",
						Toast.LENGTH_SHORT).show();

			}
			break;
		case R.id.setting04:
			Intent intent = new Intent(SettingsActivity.this,AboutUsActivity.class);
			startActivity(intent);
			break;
		}
		return false;
	}
}
