/*
 * Registration screen that checks a user name and password on the device, then sends them off the
 * main thread through mJson and handles the reply on the main thread through mHandler. doAction
 * writes the account and password into mRegisterInfo. A worker thread fills in the reply, and
 * mHandler reads it. On a result of "1" it records the account through the content resolver,
 * copies the credentials into mLoginInfo for mJson.doAction, opens MainItemActivity and closes
 * itself. Otherwise it shows the server's message. The exit button and the back key both close the
 * screen with the same exit animation.
 */
package com.solrofen.plbce.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.LoginInfo;
import com.solrofen.plbce.entity.RegisterInfo;
import com.solrofen.plbce.utility.ConstString;
import com.solrofen.plbce.utility.Json;
import com.solrofen.plbce.utility.V5Log;

import java.util.HashMap;

public class RegisterActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private static final String TAG = "RegistActivity";
	LinearLayout container;
	LoginInfo mLoginInfo = new LoginInfo();
	String mCityId;
	HashMap<String, String> mHashCityId = new HashMap<String, String>();
	HashMap<String, String> mHashCityName = new HashMap<String, String>();
	int mSelectedProvince;
	HashMap<String, String> mHashProvince = new HashMap<String, String>();
	private Button mProvinceBtn;
	private Button mCityBtn;
	private CheckBox mSexFemale;
	private CheckBox mSexMale;
	String sex = "2";
	/**
	 * Shared across threads: doAction fills the account fields, the worker thread adds the reply,
	 * and mHandler reads both.
	 */
	RegisterInfo mRegisterInfo = new RegisterInfo();
	Json mJson = new Json();
	private EditText mUserName;
	private EditText mPassword;
	private EditText mConfirmPwd;
	private EditText mSelfIntroduction;
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may show
	 * toasts and start activities.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// "ret" holds getToJsonResult() from the worker; only the exact string "1" counts as
			// success, and every other value takes the else branch.
			if (msg.getData().getString("ret").equals("1")){
				Toast.makeText(getApplicationContext(), "账户注册成功", Toast.LENGTH_SHORT).show();
				ContentValues values = new ContentValues();
				values.put("account_name", mRegisterInfo.mRegisterAccount);
				Uri insertUri = Uri.withAppendedPath(ConstString.ACCOUNT_LOOKUP, "account");
				// The just-registered credentials are reused as login data, so mJson.doAction gets
				// the same account and password.
				mLoginInfo.mUserName = mRegisterInfo.mRegisterAccount;
				mLoginInfo.mPassword = mRegisterInfo.mRegisterPassword;
				// A plain Handler with no handleMessage override, so any message it receives is
				// dropped.
				Handler nHandler = new Handler();
				mJson.doAction(mLoginInfo, nHandler);
				
				getContentResolver().insert(insertUri, values);
				Intent myIntent = new Intent(RegisterActivity.this,MainItemActivity.class);
		        startActivity(myIntent);
		        // Finishing keeps the back key in MainItemActivity from returning to this form.
		        finish();
			} else {
				// mResponseMessage was filled on the worker thread by receiveJsonString.
				V5Log.i(TAG, "mRegisterInfo.mResponseMessage:" + mRegisterInfo.mResponseMessage);
				Toast.makeText(getApplicationContext(), mRegisterInfo.mResponseMessage, Toast.LENGTH_SHORT).show();
			}
		}	
	};

	private ImageButton mBtLeftArrow;
	private ImageButton  mBtSubmit;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		// 初始化控件
		initView();
		
		// 获取窗口大小
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density; // 屏幕密度（0.75 / 1.0 / 1.5）
		int densityDPI = dm.densityDpi; // 屏幕密度DPI（120 / 160 / 240）
		// X/Y轴每英寸的物理像素数
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;
		Log.i("RegistActivity  DisplayMetrics", "xdpi=" + xdpi + "; ydpi="
				+ ydpi);
		Log.i("RegistActivity  DisplayMetrics", "density=" + density
				+ "; densityDPI=" + densityDPI);
		// Despite the names, these hold pixels, not dip.
		int screenWidthDip = dm.widthPixels; // 屏幕宽（像数，如：480px）
		int screenHeightDip = dm.heightPixels; // 屏幕高（像数，如：800px）
		Log.i("RegistActivity  DisplayMetrics", "screenWidthDip="
				+ screenWidthDip + "; screenHeightDip=" + screenHeightDip);
		container = (LinearLayout) findViewById(R.id.container);
		// -1 is MATCH_PARENT, and the height is the screen height minus 93 pixels; for example,
		// 800 gives 707. The params type needs container to sit in a RelativeLayout.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, screenHeightDip - 93); // 更改控件宽高
		container.setLayoutParams(params);
	}
	private void initView() {
		mBtLeftArrow = (ImageButton) findViewById(R.id.exit_btn);
		mBtSubmit = (ImageButton) findViewById(R.id.reg_btn);
		// 获取用户名、密码、确认密码
		mUserName=(EditText)findViewById(R.id.user_name_edit);
		mPassword=(EditText)findViewById(R.id.pwd_edit);
		mConfirmPwd=(EditText)findViewById(R.id.confirm_pwd_edit);
		mBtSubmit.setOnClickListener(this);
		mBtLeftArrow.setOnClickListener(this);		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		buttonView.getId();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reg_btn:
			doAction();
			break;

		case R.id.exit_btn:
			finish();
			overridePendingTransition(R.anim.hold, R.anim.scale_translate_out);
			break;
		default:
			break;
		}


	}
	/**
	 * Checks run in order: empty name, password shorter than 6 characters ("abc12" fails), then
	 * mismatched confirmation. The first failure shows a toast and returns before any request.
	 */
	public void doAction() {
		V5Log.i(TAG, "===>email:"+mUserName.getText().toString());
		if(mUserName.getText().toString().length()<1){
			Toast.makeText(getApplicationContext(), "用户名不能为空，请重新输入", Toast.LENGTH_SHORT).show();
			return;}
		if(mPassword.getText().toString().length()<6){
			Toast.makeText(getApplicationContext(), "密码过短，请重新输入", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!mPassword.getText().toString().equals(mConfirmPwd.getText().toString())) {
			Toast.makeText(getApplicationContext(), "两次输入密码不同，请重新输入", Toast.LENGTH_SHORT).show();
			return;
		}
	    // Set before the thread starts, so the worker sends the values that were just checked.
	    mRegisterInfo.mRegisterAccount = mUserName.getText().toString();
	    mRegisterInfo.mRegisterPassword = mPassword.getText().toString();
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Send, then receive into the same object; getToJsonResult below reads what the
				// receive stored.
				mJson.sendJson(mRegisterInfo);
				mJson.receiveJsonString(mRegisterInfo);
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("ret",mRegisterInfo.getToJsonResult());
				msg.setData(b);
				// Hands the result to the main thread, because the worker may not touch views.
				mHandler.sendMessage(msg);				
			}
			
		}).start();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same close and animation as the exit button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.hold,R.anim.scale_translate_out);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
}
