/*
 * Runs the login screen. On create it fills the account and password fields from the last row of
 * an account query. A login click checks that both fields are non-empty and passes the credentials
 * with mHandler to Json.doAction. mHandler then either records the account, saves the user id and
 * opens MainItemActivity, or shows an error toast. A timeout message, code 999, is also handled.
 * The intent extra "isRegSuccess" triggers an automatic login click, and the back key and exit
 * button close the screen with the same animation.
 */
package com.solrofen.plbce.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.LoginInfo;
import com.solrofen.plbce.entity.VideoInfo;
import com.solrofen.plbce.utility.ConstString;
import com.solrofen.plbce.utility.Json;
import com.solrofen.plbce.utility.MySharedPreference;
import com.solrofen.plbce.utility.V5Log;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "LoginActivity";
	
	LinearLayout usrnameLinearLayout;
	LinearLayout pwdLinearLayout;

	private EditText account_et;
	private EditText password_et;
	private ImageButton login_btn,exit_btn;
	private RelativeLayout container;
	/**
	 * Shared between onClick and mHandler: onClick fills the user name and password, and the
	 * handler later reads mUserName for the account insert and mResponseMessage for the failure
	 * toast.
	 */
	LoginInfo mLoginInfo = new LoginInfo();
    Json mJson = new Json();

	/**
	 * Created on each login click and dismissed by mHandler on either a reply (what 1) or a
	 * timeout (what 999).
	 */
	ProgressDialog dialog = null;

	/**
	 * Touching the account field clears the password, so a changed account never keeps the
	 * pre-filled password. Returning false lets the EditText still handle the touch for focus and
	 * cursor placement.
	 */
	View.OnTouchListener mClearTextTocuh = new  View.OnTouchListener(){
        public boolean onTouch(View v, MotionEvent event){
			V5Log.i(TAG,"====>EditText.OnTouch");
			switch(v.getId()){
			case R.id.account_et:
				V5Log.i(TAG,"====>username.OnTouch");
				password_et.setText("");
				break;
			case R.id.password_et:
				V5Log.i(TAG,"====>password.OnTouch");
				break;
			default:
				break;
			
			}
			return false;
        }

	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	V5Log.i("Activity_Lifes","====>LoginActivity_onCreat");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);  
        
		// Read here but acted on only after the fields are filled, so the automatic click sends
		// the stored credentials.
		boolean isRegSuccess = getIntent().getBooleanExtra("isRegSuccess", false);
		
		String isExit = getIntent().getStringExtra("isexit");
		// The null check comes first, so a missing "isexit" extra does not throw.
		if(null !=isExit && isExit.equals("EXIT")){
			finish();
		}
		
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // Assigned here because mHandler later uses it on a successful login to store the user id.
	    mySharedPreference = new MySharedPreference(this);
	    
	    float density  = dm.density;             
	    int densityDPI = dm.densityDpi;      
	    float xdpi = dm.xdpi;             
	    float ydpi = dm.ydpi;         
	    
	    Log.i("LoginActivity  DisplayMetrics","xdpi=" + xdpi + "; ydpi=" + ydpi);
	    Log.i("LoginActivity  DisplayMetrics","density=" + density
	        + "; densityDPI=" + densityDPI);

	    // Despite the names, both values are raw pixels from widthPixels and heightPixels.
	    int screenWidthDip = dm.widthPixels;       
	    int screenHeightDip = dm.heightPixels;
	    
	    Log.i("LoginActivity  DisplayMetrics","screenWidthDip=" + screenWidthDip
	        + "; screenHeightDip=" + screenHeightDip);

        setContentView(R.layout.login);
        container = (RelativeLayout)findViewById(R.id.container);
        // The container is full width and 93 pixels shorter than the screen, e.g. a screen 800
        // pixels high gives a container 707 pixels high.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, screenHeightDip - 93);
        container.setLayoutParams(params);
        // Must run before login_btn is used on the next line, because initView is what assigns it.
        initView();

        login_btn.setOnClickListener(this);

		Uri lookupAccount = Uri.withAppendedPath(ConstString.ACCOUNT_LOOKUP, "account");
		
		// 首先查询上次登录的记录
		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(lookupAccount, ComposedStyleActivity.ACCOUNT_PROJECTION, null, null, null);
	
		// 只读取最后一条记录: 第1列为帐号, 第12列为密码
		if(c != null && c.moveToLast()){
			// Each column is checked for null, so a row with no stored account or password leaves
			// that field as it was.
			if(!c.isNull(1))
				account_et.setText(c.getString(1));
			if(!c.isNull(12))
				password_et.setText(c.getString(12));
		}
		// Closed whether or not a row was found, as long as the query returned a cursor.
		if(c != null){
			c.close();
		}
	
		// 如果是注册后的首次登陆, 那么就不需要用户点击登陆按钮
		if(isRegSuccess){
			// Goes through onClick, so empty pre-filled fields still show the toast instead of
			// sending a request.
			login_btn.performClick();
		}
	}
    
    
	/**
	 * Only logs the device model, SDK level and release string through V5Log.
	 */
	public void getPhoneInfo() {
    	String phoneModel = android.os.Build.MODEL;
        String sdkVersion = android.os.Build.VERSION.SDK_INT + "";
        String osVersion = android.os.Build.VERSION.RELEASE;
        V5Log.i("phoneModel====>LoginActivity", "phoneModel:" + phoneModel
                + " sdkVersion:" + sdkVersion + " osVersion:" + osVersion);
    }

    @Override
	protected void onDestroy() {
    	V5Log.i("Activity_Lifes","====>LoginActivity_onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
    	V5Log.i("Activity_Lifes","====>LoginActivity_onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
    	V5Log.i("Activity_Lifes","====>LoginActivity_onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		V5Log.i("LoginActivity","=====> onResume  " + super.getSkinStyle());
    	V5Log.i("Activity_Lifes","====>LoginActivity_onResume");

        // Reapplies the current skin before the base resume runs.
        setSkinStyle(getSkinStyle());
		super.onResume();
	}

	@Override
	protected void onStart() {
    	V5Log.i("Activity_Lifes","====>LoginActivity_onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
    	V5Log.i("Activity_Lifes","====>LoginActivity_onStop");
		super.onStop();
	}

	private void initView(){
		usrnameLinearLayout = (LinearLayout)findViewById(R.id.usrnameLinearLayout);
		pwdLinearLayout = (LinearLayout)findViewById(R.id.pwdLinearLayout);

		account_et = (EditText)findViewById(R.id.account_et);
		password_et = (EditText)findViewById(R.id.password_et);
		login_btn = (ImageButton)findViewById(R.id.login_btn);
		exit_btn = (ImageButton)findViewById(R.id.exit_btn);
		
		account_et.setOnTouchListener(mClearTextTocuh);
		password_et.setOnTouchListener(mClearTextTocuh);
		exit_btn.setOnClickListener(this);
	}

	@Override
	protected void setSkinStyle(int skin_style) {
		switch(skin_style){
		}
		super.setSkinStyle(skin_style);
	}

    @Override
	public void onClick(View v) {
    	switch(v.getId()){
    	case R.id.login_btn:
			V5Log.i(TAG,"====>LoginButton.onCliked");
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);				

			// Both fields are read at click time, so edits made after pre-filling are used.
			mLoginInfo.mUserName = account_et.getText().toString();
			mLoginInfo.mPassword = password_et.getText().toString();
			if(mLoginInfo.mUserName.equals("") || mLoginInfo.mPassword.equals("")){
				Toast.makeText(getApplicationContext(), "用户名或者密码不能为空，请重新输入" , Toast.LENGTH_SHORT).show();
			}else{
				// The dialog is indeterminate and cancelable, so the user can dismiss it without
				// waiting for mHandler.
				dialog = ProgressDialog.show(LoginActivity.this,"正在登陆","正在登陆...",true);
				dialog.setCancelable(true);
				// No result comes back here; the outcome arrives later as a message on mHandler.
				mJson.doAction(mLoginInfo, mHandler);
			}
			break;
    	case R.id.exit_btn:
    		finish();
    		overridePendingTransition(R.anim.hold, R.anim.scale_translate_out);
    		break;
    	}
	}

	/**
	 * Messages with what 1 carry the login reply in a bundle under "ret", and what 999 means the
	 * login timed out.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				// Removes any queued 999 message, so the timeout toast cannot appear after a reply
				// has already arrived.
				mHandler.removeMessages(999);
				dialog.dismiss();
				String ret = msg.getData().getString("ret");
				// Only "0" counts as success. Any other value takes the failure branch.
				if(ret.equals("0")){

					// 在数据库的Account里面添加一条帐号记录
					ContentValues values = new ContentValues();
					// Only the account name is inserted, through the same lookup URI that onCreate
					// queries.
					values.put("account_name", mLoginInfo.mUserName);
					Uri lookupAccount = Uri.withAppendedPath(ConstString.ACCOUNT_LOOKUP, "account");
					LoginActivity.this.getContentResolver().insert(lookupAccount, values);

					// 登陆成功
					Intent myIntent = new Intent();
	                myIntent.setClass(LoginActivity.this, MainItemActivity.class);
	                // VideoInfo.userId is stored as a string under the key "userId" before the
	                // next screen starts.
	                mySharedPreference.setKeyandValue("userId", VideoInfo.userId+"");
	                startActivity(myIntent);
				}
				else{
					// The generic network message is used unless the reply set mResponseMessage.
					String errorMessage = "登录失败，请检查网络";
					if(mLoginInfo.mResponseMessage != null){
						errorMessage = mLoginInfo.mResponseMessage;
					}
					
	                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				break;
			case 999:
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), "登陆超时，请检查网络" , Toast.LENGTH_SHORT).show();
                break;
			}
		}
	};
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
    		overridePendingTransition(R.anim.hold, R.anim.scale_translate_out);
    		result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
    	}
		return result;
	}

}
