/*
 * Shows a menu of six buttons, each of which starts a different activity. On create, if the shared
 * location still holds the "位置未知" placeholder, a worker thread looks up the address through
 * BaseLocationPosition. It writes the result into the static PersonalInfo.mLocation, using the
 * placeholder again when the lookup returns an empty string. onCreate also calls
 * saveAndgetSidPlace from the base class.
 */
package com.solrofen.plbce.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.MyPhoneInfo;
import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.utility.BaseLocationPosition;
import com.solrofen.plbce.utility.V5Log;

public class MainItemActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "MainTabActivity";

	private Camera nCamera;
    private Button settings_btn,live_btn,play_btn,video_upload_btn,pic_upload_btn, view_pic_btn;

    /**
     * The thread is started only from onCreate, and only while the location is still unknown.
     * Because the field belongs to each instance, every new activity gets a fresh Thread, which
     * can be started only once.
     */
    Thread getPositionThread = new Thread(new Runnable() {
		
		@Override
		public void run() {
			// Gives the worker thread a Looper before getAddress runs, since this thread has none
			// by default.
			Looper.prepare();
			// Written from the worker thread into a static field, so other screens read whatever
			// value is there when they look.
			PersonalInfo.mLocation = getAddress();
		}
	});
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Called before setContentView, because window features have to be requested before
    	// content is added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.mainitem);
        live_btn = (Button) findViewById(R.id.live_btn);
        play_btn = (Button) findViewById(R.id.play_btn);
        video_upload_btn = (Button) findViewById(R.id.video_upload_btn);
        pic_upload_btn = (Button) findViewById(R.id.pic_upload_btn);
        view_pic_btn = (Button) findViewById(R.id.view_pic_btn);
        settings_btn = (Button) findViewById(R.id.settings_btn);
        
        live_btn.setOnClickListener(this);
        play_btn.setOnClickListener(this);
        video_upload_btn.setOnClickListener(this);
        pic_upload_btn.setOnClickListener(this);
        view_pic_btn.setOnClickListener(this);
        settings_btn.setOnClickListener(this);
        V5Log.i(TAG, "phoneModel:" + MyPhoneInfo.phoneModel);
        V5Log.i(TAG, "sdkVersion:" + MyPhoneInfo.sdkVersion);
        // A failed lookup stores the same placeholder, so the next onCreate tries again.
        if(PersonalInfo.mLocation.equals("位置未知")){
        	getPositionThread.start();
        }
        saveAndgetSidPlace();
    }
	
	private String getAddress() {
        BaseLocationPosition mBaseLocationPosition = new BaseLocationPosition(
				this);
        String address = mBaseLocationPosition.getLocation();
        // An empty result becomes the placeholder string that onCreate compares against.
        if (address.equals("")) {
            address = "位置未知";
        }
        V5Log.i(TAG, "address1:" + address);
        return address;
    }

    @Override
	protected void onResume() {
        super.onResume();
        
    }

    @Override
	protected void onPause() {
        super.onPause();
    }

    @Override
	protected void onRestart() { 
        super.onRestart();
     }

    /**
     * Each button id maps to one activity class. Clicks from any other view fall through the
     * switch and do nothing.
     */
    public void onClick(View v) {
        
        Intent intent;
        switch (v.getId()) {
            case R.id.play_btn: {
                intent = new Intent(this, WhosePlayActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.live_btn: {
                intent = new Intent(this, LiveTabActivity.class);
                startActivity(intent);
                break;
            } 
            case R.id.settings_btn: {
            	intent = new Intent(this, SettingsActivity.class);
            	startActivity(intent);
            	break;
            }
            case R.id.view_pic_btn: {
            	intent = new Intent(this, ViewPicListActivity.class);
            	startActivity(intent);
            	break;
            }
            case R.id.video_upload_btn: {
            	intent = new Intent(this, UploadVideoActivity.class);
            	startActivity(intent);
            	break;
            }
            case R.id.pic_upload_btn: {
            	intent = new Intent(this, UploadPicActivity.class);
            	startActivity(intent);
            	break;
            }
        }
    }

}
