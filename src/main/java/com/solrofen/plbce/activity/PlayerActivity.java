/*
 * Plays a video in a landscape WebView by wrapping a Flash embed tag in an HTML page built from
 * the resource_url extra. onCreate picks the live or the record embed by the activityName extra,
 * and playVideo fills its flashvars and loads the page. A press on the WebView opens a popup with
 * back and pause buttons that closes itself after five seconds. Pause toggles the WebView's
 * onPause/onResume and its timers, and back closes the popup and finishes. The activity's own
 * onPause and onResume forward the same calls to the WebView, which is destroyed once the activity
 * is finishing.
 */
package com.solrofen.plbce.activity;

import com.solrofen.plbce.utility.ConstString;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.solrofen.plbce.R;
import com.solrofen.plbce.utility.V5Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 录像回放控制界面类.
 * <p>
 * 功能：提供开始/暂停播放 等按钮控制实时监控中的回放
 * 
 */
public class PlayerActivity extends Activity {
	/**
	 * Press counters of the pause button; their parity picks the icon on press and pause or resume
	 * on release, and they keep counting across popups.
	 */
	private int pauseTouchDownCount = 0;
	private int pauseTouchUpCount = 0;
	private WebView webView;
	private WebviewOntouchListener webviewOntouchListener; // 自定义触屏监听器
	private Timer timer; // 定时器
	private ImageView backImg;// 返回按钮图标
	private ImageView pauseImg;// 暂停按钮图标
	private Button backButton;
	private int widthPx; // 屏幕宽度：px像素
	private int heightPx; // 屏幕高度：px像素
	private DisplayMetrics dm = new DisplayMetrics(); // 屏幕的一些属性（高度、密度等等）
	PopupWindow popupWindow;
	private AlertDialog alertDialog; // 弃用
	/**
	 * Read when a new popup picks its pause icon.
	 */
	private boolean isPlaying = true; //播放状态标识
	private boolean isOver = false;
	private String resourceUrl;
	private String srcUrl;
	private String fileName;
	private String bodyHtml;
	private static String activityName;
	private static final String htmlCodeLive = "<embed type=\"application/x-shockwave-flash\"id=\"player1\" name=\"player1\""
			+ " src=\"" + ConstString.mWebAddress + "/static/js/VideoPlayer.swf\""
			+ "width=\"100%\"height=\"360\" flashvars=@FILESRC@/>	";
	/**
	 * Static, so it holds the embed chosen by the most recent onCreate.
	 */
	private static String htmlCode = "";
	/**
	 * Record embed; its placeholder gets file and streamer in place of fname.
	 */
	private static String htmlCodeRecord = "<embed type=\"application/x-shockwave-flash\"id=\"player1\" name=\"player1\" src=\"" + ConstString.mWebAddress + "/js/player.swf\"width=\"100%\"height=\"100%\" flashvars=@FILESRC@/>	";
	static String recordPlayer = "http://uploads.example/up/2011adcde/1315212395x1968775396.swf";
	
	/**
	 * Page head that centres a 480x360 content box with a table-cell layout; the record branch of
	 * playVideo swaps it for a bare body.
	 */
	private String htmlPre = "<!DOCTYPE html>" +
	"<html lang=\"en\">" +
	"<head>" +
	"<meta charset=\"utf-8\">" +
	"</head>" +
	"<body style='margin:0; pading:0; background-color: #71D5CA;'>" +
	"<style>" +
	"body {" +
		"padding: 0;" +
		" margin: 0;" +
		"}" +
		"body,html{" +
		"height: 100%;" +
		"}" +
		"#outer {" +
		"height: 100%;" +
		" overflow: hidden;" +
		" position: relative;" +
		"width: 102%; background:#333;}" +
		"#outer[id] {" +
		"display: table;" +
		" position: static;" +
		"}" +
		"#middle {" +
		"position: absolute;" +
		" top: 50%;" +
		"left: 0} #middle[id] {" +
		"display: table-cell;" +
		" vertical-align: middle;" +
		" position: static;" +
		"}" +
		"#inner {" +
		"position: relative;" +
		" top: -50%;" +
		" margin: 0 auto;" +
		"}" +
		"#content{" +
		"width:480px; height:360px; border:1px; background:#EEE; margin: 0 auto;" +
		"}" +
		"</style>" +
		"<body>" +
		" <div id='outer'>" +
		" <div id='middle'>" +
		" <div id='inner'>" +
		" <div id='content'>";
    private String htmlPost = "</div> </div> </div></div></body></html>";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.player);// 设置内容显示的View对象
		int current = this.getRequestedOrientation();
		if (current != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			// 默认设置屏幕横向显示
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// 播放WebView
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// Plugins must be enabled for the Flash embed to run in the WebView.
		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setAppCacheEnabled(true);
		Intent intent = this.getIntent();
		resourceUrl = intent.getStringExtra("resource_url");
		activityName = intent.getStringExtra("activityName");
		V5Log.i("activityName---->", activityName);
		// Only the caller name WhosePlayActivity gets the live embed; any other name gets the
		// record one.
		if(activityName.equals("WhosePlayActivity")){
			htmlCode = htmlCodeLive;
		}else{
			htmlCode = htmlCodeRecord;
		}
		V5Log.i("activityName---->", "htmlCode:"+htmlCode);
		webviewOntouchListener = new WebviewOntouchListener();
		webView.setOnTouchListener(webviewOntouchListener);
		//播放视频
		playVideo();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The WebView's own onPause is reached by reflection, and pauseTimers halts JavaScript
		// timers for all WebViews in the process.
		callHiddenWebViewMethod("onPause");
		webView.pauseTimers();
		// The WebView is destroyed only when the activity is really finishing, not on an ordinary
		// pause.
		if (isFinishing())    {      
		    webView.destroyDrawingCache();
		    webView.destroy();   
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		callHiddenWebViewMethod("onResume");
		webView.resumeTimers();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	/**
	 * 播放视频的方法
	 */
	private void playVideo() {
		Toast toast = Toast.makeText(this, "按返回键可返回", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		V5Log.i("resourceUrl", resourceUrl);
		if (resourceUrl != null) {
			// The URL is split after its last slash, e.g. a/b/cam1 gives streamer a/b/ and file
			// cam1; with no slash the index is -1, so the streamer is empty and the whole URL
			// becomes the file.
			int lineLastIndex = resourceUrl.lastIndexOf("/");
			srcUrl = resourceUrl.substring(0, lineLastIndex + 1);
			fileName = resourceUrl.substring(lineLastIndex + 1);
			bodyHtml = htmlCode;
			if(htmlCode.equals(htmlCodeLive)){
				// Values are HTML-escaped so a quote or ampersand in them cannot end the quoted
				// flashvars attribute; the ampersands between the variables stay raw.
				bodyHtml = bodyHtml.replace("@FILESRC@", "\"fname="+TextUtils.htmlEncode(fileName)+"&streamer="+TextUtils.htmlEncode(srcUrl)+"&autostart=1\"");
			}else{
				// Record playback drops the centring divs: head and tail become a bare body and
				// its closing tags.
				htmlPre = "<!DOCTYPE html>" +
						"<html lang=\"en\">" +
						"<head>" +
						"<meta charset=\"utf-8\">" +
						"</head>" +
						"<body style='margin:0; pading:0; background-color: #71D5CA;'>";
		        htmlPost = "</body></html>";
		        bodyHtml = bodyHtml.replace("@FILESRC@", "\"file="+TextUtils.htmlEncode(fileName)+"&streamer="+TextUtils.htmlEncode(srcUrl)+"&autostart=1\"");
			}
			V5Log.i("PlayerActivity", htmlPre + bodyHtml  + htmlPost);
			// The base URL is empty, so the player is located only by the absolute src built from
			// ConstString.mWebAddress.
			webView.loadDataWithBaseURL(
					"",
					(htmlPre + bodyHtml + htmlPost),
					 "text/html",
					  "UTF-8", null);  
			V5Log.i("resourceUrl----->", resourceUrl + " ");
			V5Log.i("srcUrl----->", srcUrl + " ");
			V5Log.i("fileName----->", fileName + " ");
			V5Log.i("bodyHtml----->", bodyHtml + " ");
		}
	}

	private class WebviewOntouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			// Only a press opens the popup and consumes the event; other actions go on to the
			// WebView.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				showPopupWindow();
				handled = true;
			} else {
				V5Log.i("COUNT--->", "Event2");
			}
			return handled;
		}
	}
	private class WebviewOnclickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			V5Log.i("====>", "5555");
		}
	}
	public class MwebViewclient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			V5Log.i("Finish====>", "Finish");
			super.onPageFinished(view, url);
		}
	}
	private class PauseOntouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pauseTouchDownCount++;
				// Example: first press makes the count 1, showing playpauseon, and its release (up
				// count 1) pauses and shows playoff; the second press shows playon and its release
				// resumes and shows playpauseoff.
				if (pauseTouchDownCount % 2 == 0) {
					V5Log.i("====>", "00011111");
					pauseImg.setImageResource(R.drawable.playon);
				} else {
					V5Log.i("====>", "1112222");
					pauseImg.setImageResource(R.drawable.playpauseon);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP && v instanceof ImageView) {
				V5Log.i("COUNT--->", pauseTouchUpCount + "");
				pauseTouchUpCount++;
				ImageView imgView = (ImageView) v;
				if (pauseTouchUpCount % 2 == 0) {
					V5Log.i("====>", "11111");
					// Only the WebView and its timers are paused and resumed, not the activity.
					callHiddenWebViewMethod("onResume");
					webView.resumeTimers();
					isPlaying = true;
					pauseImg.setImageResource(R.drawable.playpauseoff);
				} else {
					V5Log.i("====>", "2222");
					callHiddenWebViewMethod("onPause");
					webView.pauseTimers();
					isPlaying = false;
					pauseImg.setImageResource(R.drawable.playoff);
				}
			}
			return handled;
		}
	}
	private class BackOntouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				backImg.setImageResource(R.drawable.playbackon);
				handled = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP && v instanceof ImageView) {
				// Release ends playback: the popup and its auto-close timer are stopped before
				// finish.
				closePopupWindow();
				timer.cancel();
				finish();
				handled = true;
			}
			return handled;
		}
	}
	private void callHiddenWebViewMethod(String name){
		V5Log.i("PlayerActivity","callHiddenWebViewMethod: "+name);
		if( webView != null ){
		     try {
		         // Only public no-argument methods are found; a missing method or a failing call
		         // is logged and otherwise ignored.
		         Method method = WebView.class.getMethod(name);
		         method.invoke(webView);
		     } catch (NoSuchMethodException e) {
		    	 V5Log.i("PlayerActivity","No such method: "+name+e);
		     } catch (IllegalAccessException e){
		    	 V5Log.i("PlayerActivity","Illegal Access: "+name + e);
		     } catch (InvocationTargetException e){
		    	 V5Log.i("PlayerActivity","Invocation Target Exception: "+name + e);
		     }
		 }
	 }
	public void showPopupWindow() {
		V5Log.i("----->", "pause");
		final View DialogView = LayoutInflater.from(this).inflate(R.layout.pause_back_popup, null);
		popupWindow = new PopupWindow(this);
		popupWindow.setContentView(DialogView);
		popupWindow.setFocusable(true);
		// Fixed popup size in pixels, not scaled by screen density.
		popupWindow.setWidth(240);
		popupWindow.setHeight(108);
		backImg = (ImageView) DialogView.findViewById(R.id.back);
		pauseImg = (ImageView) DialogView.findViewById(R.id.pause);
		// The icon follows the current state, so a new popup shows pause while playing and play
		// while paused.
		if (isPlaying) {
			pauseImg.setImageResource(R.drawable.playpauseoff);
		} else {
			pauseImg.setImageResource(R.drawable.playoff);
		}
		Drawable mDrawable = getResources().getDrawable(R.drawable.playpausebackbg);
		popupWindow.setBackgroundDrawable(mDrawable);
		// Shown centred over the WebView, moved 10 px right and 60 px down.
		popupWindow.showAtLocation(webView, Gravity.CENTER, 10, 60); // 第一个参数指定弹窗依附的父视图
		popupWindow.update();
		if (popupWindow.isShowing() == true) {
			// Each popup starts its own 5-second timer to dismiss it on the UI thread; the timer
			// of an earlier popup is cancelled.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the timer's own thread, so the dismissal is posted to the
					// UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							closePopupWindow();
						}
					});
				}
			}, 5000);
		}
		// Listeners go onto the images of this popup, since each call inflates new views.
		backImg.setOnTouchListener(new BackOntouchListener());
		pauseImg.setOnTouchListener(new PauseOntouchListener());
	}
	public void closePopupWindow() {
		// Does nothing when no popup has been created yet.
		if (popupWindow != null)
			popupWindow.dismiss();
	}
}
