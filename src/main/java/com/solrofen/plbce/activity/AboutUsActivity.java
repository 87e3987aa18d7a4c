/*
 * Back arrow plus two buttons leading to further about screens. intView looks up the three views
 * and registers the activity itself as their click listener. onClick dispatches on the clicked
 * view's id: it either closes this screen or starts AboutCEActivity or AboutSolrofenActivity on
 * top of it.
 */
package com.solrofen.plbce.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.solrofen.plbce.R;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton left_arrow;
	private Button mBtnAboutCE;
	private Button mBtnAboutSolrofen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before any content is added, so this must stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        intView();
		
	}
	
	private void intView(){
		left_arrow = (ImageButton) findViewById(R.id.left_arrow);
		mBtnAboutCE = (Button) findViewById(R.id.about_ce);
		mBtnAboutSolrofen = (Button) findViewById(R.id.about_solrofen);
		
		left_arrow.setOnClickListener(this);
		mBtnAboutCE.setOnClickListener(this);
		mBtnAboutSolrofen.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_arrow:
			finish();
			break;
		case R.id.about_ce:
		    Intent intentAboutCE = new Intent(AboutUsActivity.this,AboutCEActivity.class);
		    startActivity(intentAboutCE);
			break;
		case R.id.about_solrofen:
		    Intent intentAboutSolrofen = new Intent(AboutUsActivity.this,AboutSolrofenActivity.class);
		    startActivity(intentAboutSolrofen);
			break;
		}
	}

}
