/*
 * Entry screen with register and sign-in buttons. Each click opens RegisterActivity or
 * LoginActivity with the scale_translate enter animation, while this screen keeps the hold
 * animation.
 */
package com.solrofen.plbce.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.solrofen.plbce.R;

public class InitActivity extends Activity implements View.OnClickListener {

	private ImageButton mBtnRegister;
	private ImageButton mBtnSignIn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title request above must come before setContentView, which here also runs before
		// super.onCreate.
		setContentView(R.layout.init);
				
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		
		// Lookups need the init layout already set, so initView has to run after setContentView.
		mBtnRegister = (ImageButton)findViewById(R.id.register_btn);
		mBtnSignIn = (ImageButton)findViewById(R.id.sign_in_btn);
		
		mBtnRegister.setOnClickListener(this);
		mBtnSignIn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.register_btn:
			intent = new Intent(InitActivity.this, RegisterActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.scale_translate, R.anim.hold);
			break;			
		case R.id.sign_in_btn:
			intent = new Intent(InitActivity.this, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.scale_translate, R.anim.hold);
			break;
		}
	}
}
