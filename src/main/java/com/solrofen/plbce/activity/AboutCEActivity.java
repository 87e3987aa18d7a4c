package com.solrofen.plbce.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.solrofen.plbce.R;

public class AboutCEActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before any content is added, so this call has to
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_ce);
		((ImageButton) findViewById(R.id.left_arrow)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
