/*
 * Runs a web-based OAuth page in a WebView and reacts to the URLs it finishes loading. A URL
 * holding a sessionId query parameter stores that value as the app's session id. A URL with
 * /sns/logined? sets the SNS share flag, sends it through Json.doAction and closes the activity,
 * and mnHandler then reports the outcome as a toast based on the ret field.
 */
package com.solrofen.plbce.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.LoginInfo;
import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.entity.SnsInfo;
import com.solrofen.plbce.utility.Json;
import com.solrofen.plbce.utility.V5Log;

public class WbOauthActivity extends Activity {
	private static final String TAG ="WbOauthActivity";
	ImageButton back;
	private WebView mWebView;
	private SnsInfo mSnsInfo = new SnsInfo();
	private Json mJson = new Json();
	LoginInfo mLoginInfo = new LoginInfo();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but before setContentView, which requestWindowFeature
		// requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sinaoauth);

		back = (ImageButton) findViewById(R.id.left_arrow);
		mWebView = (WebView) findViewById(R.id.webView);
		// The start URL comes from the oauthUrl intent extra.
		String oauthUrl = getIntent().getStringExtra("oauthUrl");
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setPluginsEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		WebViewClient wvc = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Checked in order, so a URL containing both sessionId and /sns/logined? only
				// takes the first branch.
				if (url.contains("sessionId")) {
					String sessionId = Uri.parse(url).getQueryParameter("sessionId");
					V5Log.i(TAG, "sessionId received");
					PersonalInfo.mSid = sessionId;
					V5Log.i(TAG, "sessionId stored");
					// 获取sessionId成功
					
				}else if (url.contains("/sns/logined?")) {
					// 成功。
					V5Log.i(TAG, "url:" + url);
					mSnsInfo.mIsSnsToSina="true";
					mJson.doAction(mSnsInfo,mnHandler);
					// The activity closes right after starting the request; mnHandler's toasts use
					// the application context, so they can still show afterwards.
					finish();
				}else if(url.contains("token")){
					
				}
				super.onPageFinished(view, url);
			}
		};
		mWebView.setWebViewClient(wvc);
		mWebView.loadUrl(oauthUrl);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	Handler mnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			V5Log.i(TAG, "status====>" + b.getString("ret"));
			// Only a ret of exactly "0" counts as success; a missing ret or any other value shows
			// the failure toast.
			if (b.getString("ret") != null && b.getString("ret").equals("0")) {
				Toast.makeText(getApplicationContext(), "成功分享至新浪微博", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "分享至新浪微博失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	
}
