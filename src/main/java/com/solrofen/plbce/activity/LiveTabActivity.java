/*
 * Tab screen with two buttons wired in initView: one starts MainActivity, the other starts
 * OrderVideoListActivity. onCreate first passes the screen's name and two flags to the inherited
 * defaultClickHandler.
 */
package com.solrofen.plbce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.solrofen.plbce.R;
import com.rensalia.MainActivity;

public class LiveTabActivity extends ComposedStyleActivity {
	private Button mBtnLiveNow;
	private Button mBtnLiveOrder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_tab);
		defaultClickHandler("LiveTabActivity", true, false);

		// Runs after setContentView because findViewById only finds the buttons once the live_tab
		// layout is in place.
		initView();
	}

	private void initView() {
		mBtnLiveNow = (Button) findViewById(R.id.live_now_btn);
		mBtnLiveOrder = (Button) findViewById(R.id.live_order_btn);

		mBtnLiveNow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LiveTabActivity.this, MainActivity.class);
				LiveTabActivity.this.startActivity(intent);
			}
		});

		mBtnLiveOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LiveTabActivity.this, OrderVideoListActivity.class);
				LiveTabActivity.this.startActivity(intent);
			}
		});
	}
}
