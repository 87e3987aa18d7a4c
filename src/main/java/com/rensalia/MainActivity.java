/*
 * Runs the live-broadcast camera screen. It binds to CameraService, which owns the Camera, and
 * attaches that camera's preview to the SurfaceView. On the live button it gets an upload URL,
 * either from the launch extras or from the server through Json.doAction replying to nHandler, and
 * then asks the service to record to that URL. While live, worker threads poll viewer messages,
 * tick the timer and drive the intercom icon, and they post back to nHandler on the UI thread,
 * which dispatches on a string action taken from msg.obj or from the shared action field. The
 * binding, the running flag mIsRunning and the polled mDetailedResMsgInfo are shared by all of
 * these paths, and most camera calls assume onServiceConnected has already run.
 */
package com.rensalia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.solrofen.plbce.R;
import com.solrofen.plbce.activity.BaseActivity;
import com.solrofen.plbce.activity.UploadVideoActivity;
import com.solrofen.plbce.activity.WbOauthActivity;
import com.solrofen.plbce.adapter.MyArrayAdapter;
import com.solrofen.plbce.entity.CreateVideoInfo;
import com.solrofen.plbce.entity.DetailedResMsgInfo;
import com.solrofen.plbce.entity.GetSnsBindsInfo;
import com.solrofen.plbce.entity.InsertVideoInfo;
import com.solrofen.plbce.entity.MyCameraInfo;
import com.solrofen.plbce.entity.MyPhoneInfo;
import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.entity.SnsInfo;
import com.solrofen.plbce.entity.SubmitCommentInfo;
import com.solrofen.plbce.entity.VideoInfo;
import com.solrofen.plbce.utility.ConstString;
import com.solrofen.plbce.utility.DBUtilService;
import com.solrofen.plbce.utility.Json;
import com.solrofen.plbce.utility.MySharedPreference;
import com.solrofen.plbce.utility.SliceFile;
import com.solrofen.plbce.utility.StreamTool;
import com.solrofen.plbce.utility.V5Log;
import com.v5.android.stream.AVMetadata;
import com.v5.android.stream.AVPacket;
import com.v5.android.stream.FFPlayer;
import com.v5.android.stream.FFPlayerActivity;
import com.v5.android.stream.FFPlayerController;
import com.v5.android.stream.FFPlayerListener;
import com.v5.android.stream.FFPlayerStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * FFPlayerListener receives callbacks from the intercom playback that clickPlay starts. The
 * SurfaceHolder callbacks re-attach the service camera's preview whenever the surface is created
 * or changed.
 */
public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener, SurfaceHolder.Callback, FFPlayerListener {
	
	private final static int ZOOM_START = 1;
	private final static int ZOOM_STOPPED = 0;
	private final static int ZOOM_STOPPING = 2;
	
	private final static int FRESH_COMMENT = 200;
	private final static int FRESH_TIME = 5000;
	
	public  static boolean RECORD_AUDIO = true;
	/**
	 * Set true by the start branch of StartOrStop and false by the stop branch. findView uses it
	 * to pick the live button image, and msg_send_btn refuses to send while it is false.
	 */
	public static boolean liveStatus = false;
	/**
	 * Short place text built by fillPlaceInfo. It is sent as mPlace on the create request only
	 * when isLocationPublic is true, and always on a title update.
	 */
	public static String address = "";
	/**
	 * Title typed in the title popup. doAction sends it as the resource name and the stop branch
	 * clears it; ShowDefaultMesgThread checks it for empty to decide whether to prompt for a
	 * title.
	 */
	public static String videoTitle = "";
	/**
	 * Flipped by the audio button, which also swaps its icon; only the flag and the icon change
	 * here.
	 */
	public static boolean isMute = false;

	/**
	 * Becomes "已绑定" (bound) when mnHandler finds a SINA_WEIBO entry in the bind list. Nothing here
	 * resets it, so once bound it stays bound for this activity; sina_btn shares directly only in
	 * that state.
	 */
	private String bindStatus = "";
	private URL url;
	/**
	 * Space-separated location text read from PersonalInfo.mLocation or the "mLocation"
	 * preference. fillPlaceInfo takes token 0 as the address and later tokens as latitude and
	 * longitude.
	 */
	private String addressAndLatiLongitude;
	
	Button mBtnControl;
	private Button mBtnTitle, mBtnLed, mBtnFocus, mBtnIntercom,
			mBtnReverse, mBtnMsg, mBtnShare, mBtnSetting, mBtnBack, mBtnAudio;
	private Button mBtnZoomAdd, mBtnZoomMinus;
	private Button smsBtn, sinaBtn;
	private SeekBar mSeekBarFocus;
	private TextView mTextAudientNum;
	TextView mTextMessageTips = null;
	TextView comment;
	private ImageButton left_arrow;

	PopupWindow titlePopupWindow, issuePopupWindow, msgPopupWindow,
			sharePopupWindow, focusPopupWindow;
	private LinearLayout mSurfaceLayout;
	SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
    private Camera nCamera;
    private Camera.Parameters mParameters; // 相机参数对象
    private SharedPreferences sharedPreferences;
	private LayoutInflater inflater;
	String TAG = "MainActivity";
	
	private List<VideoInfo> dataList = new ArrayList<VideoInfo>();

	private EditText titleEditText, msgEditText;
	private Button titleFinishBtn, msgSendBtn;
	LinearLayout issueLinearLayout;
	private ToggleButton setQuality_btn, setSkin_btn, setSave_btn,
			setAlertMsg_btn, setLocation_btn;
	private HttpURLConnection conn;
	
	String TAG1 = "comm";
	/**
	 * Number of server message items already turned into chat lines. The showComment branch acts
	 * only when the server list has grown past it, and StartOrStop resets it to 0 on each start.
	 */
	private int lastCommentSize = 0;
	private ListView commentListView;
	MyArrayAdapter myArrayAdapter;

	/**
	 * Used only by the start branch to clear the is_uploading flag on queued uploads.
	 */
	private DBUtilService mDBUtilService = new DBUtilService(this);

	private TextView mTextNetWorkType, mTextKbps;
	TextView mTextFps = null, mTextTimer = null;
	public boolean animationFlag;
	Handler mHandler = new Handler();
	
	private int SKIN_STYLE;
	private boolean isFront = false;

	/**
	 * Null until onServiceConnected and again after a disconnect. Start, the surface callbacks,
	 * onRestart, and the LED, zoom and reverse handlers dereference it directly, so they rely on
	 * the binding being in place.
	 */
	private CameraService serviceBinder; // 服务

	private Json mJson = new Json();
	/**
	 * When true, the back key and the left arrow rebuild the camera layout instead of leaving the
	 * screen; both paths reset it to false afterwards.
	 */
	private boolean isSettingActivity = false;
	private boolean isVideoHighQuality;
	/**
	 * Set by both exit paths before they unbind. onDestroy then skips a second unbindService,
	 * which throws for a connection that is no longer bound, onPause skips the background
	 * notification, and showPopupWindow stops opening windows.
	 */
	boolean isKeyBackPressed;
	
	private InsertVideoInfo mInsertVideoInfo = new InsertVideoInfo();
	private GetSnsBindsInfo mGetSnsBindsInfo;
	private SnsInfo mSnsInfo = new SnsInfo();
	private SubmitCommentInfo mSubmitCommentInfo = new SubmitCommentInfo();
	private CreateVideoInfo mCreateVideoInfo;
	/**
	 * Tells nHandler and mnHandler what a reply means when the message carries no String obj. Each
	 * request path assigns it just before sending, so assigning it again before the reply arrives
	 * changes how that reply is handled.
	 */
	private String action = "default";
	private String fileName;
	ProgressDialog dialog;
	
	//for publish video msg
	FFPlayer ffPlayer;
	List<String> commentList = new ArrayList<String>();
	private DetailedResMsgInfo mDetailedResMsgInfo = new DetailedResMsgInfo();
	private String resUuid;
	private String appName;
	private String host;
	/**
	 * Loaded from the "IsAutoShowMsg" preference. When true, GetMsgThread keeps polling even with
	 * the message popup closed, and ShowDefaultMesgThread posts the opening tips.
	 */
	private boolean isAutoShowMsg;
	/**
	 * Toggled by the message button and cleared when the message popup is dismissed. Together with
	 * isAutoShowMsg it decides whether a GetMsgThread run polls and schedules its successor.
	 */
	private boolean isMsgBtnClicked;
	/**
	 * Unread-comment badge count. showCommentContent adds one for each comment, and the message
	 * button resets it to 0 and hides the badge.
	 */
	private int messageNumTips = 0;
	/**
	 * Cleared on stop and set again when a live starts, so a showComment message that is still
	 * queued after stopping adds nothing to the list.
	 */
	private boolean getCommentThreadRunFlag = true;
	private boolean isSavetoServer;
	int flag = 0;
	public String playUrl;
	/**
	 * True from setRtmpService until the stop branch. The polling, timer and KB/fps loops all test
	 * it, so it must be set before they start or they end at once.
	 */
	boolean mIsRunning = false;
	short mVideoWidth = 320;
	short mVideoHeight = 240;
	private String resUploadUrl;
	/**
	 * Current zoom step. It is kept here so that reopening the zoom popup restores the slider, and
	 * the zoom buttons keep it within 0..mZoomMax.
	 */
	private int progressCopy = 0;

	int mTimeSeconds = 0;
	int mTimeMinutes = 0;
	int mTimeHours = 0;
	/**
	 * Per-second snapshots of the service's byte and frame counters, taken by updateTask just
	 * before it zeroes those counters.
	 */
	int mKBsCopy = 0;
	int mFpsCopy = 0;
	private int mZoomMax;
	public boolean statusLed;
	/**
	 * True while viewer audio is being played back. IntercomBtnAnimationThread and
	 * intercomBtnAnimation read it to animate the intercom icon; clearing it makes the next tick
	 * post stopIntercom.
	 */
	public boolean intercomBtnAnimationThreadFlag;
	protected boolean isMsgEditTextTouched;
	private Camera.Parameters mInitialParams;
	FFPlayerController playerController;	
	private static View commentDialogView;
	private static View tagNameDialogView;
	private static View issueDialogView;
	private AlertDialog alertDialog;
	private Intent intent;
	public boolean isShooting = false;
	/**
	 * Binding callback. It runs on the main thread after bindService in onCreate, and only from
	 * this point on can the surface callback and the camera preview be wired up.
	 */
	ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			V5Log.i(TAG, "onServiceConnected");
			serviceBinder = ((CameraService.MyBinder) service).getService();
			mSurfaceHolder = mSurfaceView.getHolder();
			// The activity registers as the surface callback only once the service exists, because
			// surfaceCreated and surfaceChanged use serviceBinder.mCamera without a null check.
			mSurfaceHolder.addCallback(MainActivity.this);
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			Log.i(TAG,(serviceBinder.mCamera == null) + "     "+" mSurfaceHolder==null:" + (mSurfaceHolder == null));
			try {
				serviceBinder.mCamera.setPreviewDisplay(mSurfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Starts the preview right away in case the surface already exists and surfaceChanged
			// has already fired.
			Start(); // 开始预览
			// Present only when the screen was launched with extras. The video size is known only
			// after binding, so it is filled in here rather than in onCreate.
			if(mCreateVideoInfo != null){
				mCreateVideoInfo.mVideoSize = serviceBinder.videoWidth + "x" + serviceBinder.videoHeight;
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Cleared so that the null checks in onPause, StartOrStop and the exit paths skip the
			// service afterwards.
			serviceBinder = null;
		}
	};
	/**
	 * Wall-clock start of the live, with 0 meaning not live. timeHandler shows "00:00" in that
	 * case.
	 */
	long startTimeMillis;
	long totalFrameSize;
	long currentTimeMillis;


	/**
	 * Fed once a second by TimeUpdateThread. For example, a live started at 1000 ms with the clock
	 * now at 66000 ms gives 65 s, shown as "01:05".
	 */
	Handler timeHandler = new Handler() { // 更新计时
		public void handleMessage(Message msg) {
			if (startTimeMillis > 0) {
				currentTimeMillis = System.currentTimeMillis();
				long time = currentTimeMillis - startTimeMillis;
				Log.d("time", String.valueOf(time));
				String timeText = getTimeString(time / 1000); // 把毫秒转换为秒
				mTextTimer.setText(timeText);
			} else {
				mTextTimer.setText("00:00");
			}
		}
	};

	/**
	 * Formats as mm:ss, adding hh: only from one hour up. For 3725 s: hour 1, minute (3725 % 3600)
	 * / 60 = 2, second 5, giving "01:02:05". Anything under 1 s gives "00:00", and hours of 10 or
	 * more print without padding.
	 */
	private String getTimeString(long seconds) {
		String time = "00:00";
		if (seconds < 1) {
			return time;
		}
		long second = seconds % 60;
		long minute = 0;
		long hour = 0;
		
		if (seconds >= 3600) {
			hour = seconds / 3600;
		}
		if (seconds >= 60) {
			minute = (seconds % 3600) / 60;
		}

		StringBuffer sb = new StringBuffer();
		if (hour > 0) {
			if (hour < 10) {
				sb.append("0");
			}
			sb.append(hour).append(":");
		}
		if (minute < 10) {
			sb.append("0");
		}
		sb.append(minute).append(":");
		if (second < 10) {
			sb.append("0");
		}
		sb.append(second);
		
		return sb.toString();
	}

	public void postMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		mHandler.sendMessage(msg);
	}

	/**
	 * Main-thread dispatcher for server replies and worker-thread events. what 1 is a normal
	 * result routed by action, 999 is handled as a connection timeout, and any other value shows a
	 * generic timeout toast.
	 */
	Handler nHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			V5Log.i(TAG, msg.what+"");
			switch (msg.what) {
			//普通提示
			case 1:
				// A normal reply removes any pending 999 message so the timeout branch cannot stop
				// a live that has just started.
				nHandler.removeMessages(999);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Bundle bundle = msg.getData();
				// Messages from the worker threads carry their action in obj; replies to requests
				// sent through Json.doAction use the action field set when the request was sent.
				String action = msg.obj instanceof String ? (String) msg.obj : MainActivity.this.action;
				V5Log.i("play", "action:" + action);
				// Reply to the create request, or the message StartOrStop builds when the launch
				// extras already hold the upload URL. mCreateVideoInfo is nulled afterwards, so
				// the next start goes through doAction and a fresh server request.
				if (action.equals("startLiving")) {
					V5Log.i(TAG, "4444");
					resUploadUrl = mCreateVideoInfo.getResUploadUrl();
					resUuid = mCreateVideoInfo.getResUuid();
					V5Log.i(TAG, "resUploadUrl:" + resUploadUrl);
					setRtmpService();
					getCommentThreadRunFlag = true;
					mCreateVideoInfo = null;
				} else if (action.equals("updateResName")) {
					Toast.makeText(MainActivity.this, "标题添加成功", Toast.LENGTH_SHORT).show();
				} 
				else if(action.equals("showDefaultMesgTwo")){
					String mesg = "您还没有输入视频标题，为了方便好友观看，马上输入一条标题吧。";
					commentList.add(mesg);
					myArrayAdapter.notifyDataSetChanged();
					if (msgPopupWindow == null || !msgPopupWindow.isShowing()) {
						msgPopupWindow = new PopupWindow(MainActivity.this);
						msgPopupWindow.setOnDismissListener(new msgPopupWindowDismissListener());
						View msgPopupView = inflater.inflate(R.layout.msg_popupview, null);
						showPopupWindow(msgPopupWindow, msgPopupView, mSurfaceLayout, 164, 560, Gravity.NO_GRAVITY, 95, 300);
					}
					new CloseMsgPopupWindowThread().start();
				} 
				else if(action.equals("showDefaultMesg")){
					String mesg = "您正在进行现场直播，http://203.0.113.10/console/res/live?id="+PersonalInfo.mResId+"，快通知您的好友来观看吧。";
					commentList.add(mesg);
					myArrayAdapter.notifyDataSetChanged();
					if (msgPopupWindow == null || !msgPopupWindow.isShowing()) {
						msgPopupWindow = new PopupWindow(MainActivity.this);
						msgPopupWindow.setOnDismissListener(new msgPopupWindowDismissListener());
						View msgPopupView = inflater.inflate(R.layout.msg_popupview, null);
						showPopupWindow(msgPopupWindow, msgPopupView, mSurfaceLayout, 164, 560, Gravity.NO_GRAVITY, 95, 300);
					}
					new CloseMsgPopupWindowThread().start();
				}
				else if (action.equals("stopLiving")) {

				} else if (action.equals("intercomPlay")) {
					clickPlay();
				}else if (action.equals("liveIssue")) {

				} else if (action.equals("showComment")) {
					V5Log.i("comm", "111111111showComment");
					V5Log.i("comm", getCommentThreadRunFlag+"");
					V5Log.i("comm", mDetailedResMsgInfo.listItem.size()+"x");
					V5Log.i("comm", lastCommentSize+"y");
					// Acts only while comments are enabled and the server list has grown. Clearing
					// isMsgBtnClicked means a later popup dismissal does not keep polling alive
					// unless isAutoShowMsg is set.
					if (getCommentThreadRunFlag&&mDetailedResMsgInfo.listItem.size() > lastCommentSize) {
						isMsgBtnClicked = false;
						showCommentContent();
					}
				} else if(action.equals("CreateVideoInfo")){
					V5Log.i(TAG,"here1:");
					if(mInsertVideoInfo.mResponseMessage == null){
						V5Log.i(TAG,"mResponseMessage is null");
					}
					Toast.makeText(getApplicationContext(), mInsertVideoInfo.mResponseMessage, Toast.LENGTH_SHORT).show();
				} else if(action.equals("closeMsgPopupwindow")){
					// The popup stays open once the user has touched the input box, so the
					// auto-close does not cut off typing.
					if(!isMsgEditTextTouched && msgPopupWindow != null && msgPopupWindow.isShowing()){
						Log.i("msgEditText", "isFocused33333:" + msgEditText.isFocused());
						
						msgPopupWindow.dismiss();
					}
				} else if(action.equals("intercomBtnAnimation")){
					if(intercomBtnAnimationThreadFlag){
						// Ignores ticks that were still queued when the intercom flag was cleared.
						intercomBtnAnimation();
					}
				} else if (action.equals("showAudientNum")) {
					// Shows the server's audience count only while live; otherwise it shows zero
					// viewers.
					if(mIsRunning){
						mTextAudientNum.setText(mDetailedResMsgInfo.getAudientNum()+"人在看");
					}else{
						mTextAudientNum.setText("0人在看");
					}
				} else if (action.equals("stopIntercom")) { 
					intercomBtnAnimationThreadFlag = false;
					// Resets the frame index so the next animation starts from frame 0.
					intercomIconIndex = -1;
					mBtnIntercom.setBackgroundResource(R.drawable.intercom);
				}
				break;
			//超时
			case 999:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(MainActivity.this, "连接服务器超时，请检查网络", Toast.LENGTH_SHORT).show();
				mBtnControl.setBackgroundResource(R.drawable.live1);
				mBtnControl.setClickable(true);
				mIsRunning = true;
				StartOrStop();
				break;
			default:
				Toast.makeText(getApplicationContext(), "连接超时，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Handles replies to the bind-list and share requests. ret "1" shows the response message of
	 * the object the action points to. Otherwise, a getBindInfo reply is scanned for a SINA_WEIBO
	 * entry, ret "0" counts as a successful share, and an exception of "请求超时" (request timeout)
	 * shows a failure toast.
	 */
	Handler mnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			V5Log.i(TAG, "ret mnHandler====>" + b.getString("ret"));
			if (b.getString("ret") != null && b.getString("ret").equals("1")) {
				// sina_btn sets action to "CreateVideoInfo" before sending mSnsInfo, so an error
				// on a share reply is read from mSnsInfo rather than from the bind list.
				if (action.equals("CreateVideoInfo")) {
					V5Log.i(TAG, "here1:");
					if (mSnsInfo.mResponseMessage == null) {
						V5Log.i(TAG, "mResponseMessage is null");
					}
					Toast.makeText(getApplicationContext(), mSnsInfo.mResponseMessage, Toast.LENGTH_SHORT).show();
				} else {
					V5Log.i(TAG, "here2:");
					if (mGetSnsBindsInfo.mResponseMessage == null) {
						V5Log.i(TAG, "mResponseMessage is null");
					}
					Toast.makeText(getApplicationContext(), mGetSnsBindsInfo.mResponseMessage, Toast.LENGTH_SHORT).show();
				}
			} else {
				// A bind-list reply returns here, so it never reaches the share-success toast
				// below.
				if ("getBindInfo".equals(action)) {
					for (int i = 0; i < mGetSnsBindsInfo.listItem.size(); i++) {
						if (mGetSnsBindsInfo.listItem.get(i).get("snsType").equals("SINA_WEIBO")) {
							bindStatus = "已绑定";
						}
					}
					V5Log.i(TAG, "here3:========绑定微博=>" + bindStatus);
					return;
				}
				if (b.getString("ret") != null && b.getString("ret").equals("0")) {
					V5Log.i(TAG, "********* share sina************");
					Toast.makeText(getApplicationContext(), "分享到新浪微博成功", Toast.LENGTH_SHORT).show();
					if (sharePopupWindow != null && sharePopupWindow.isShowing()) {
						sharePopupWindow.dismiss();
					}
				} else if ("请求超时".equals(b.get("exception"))) {
					Toast.makeText(getApplicationContext(), "分享到新浪微博失败，请求超时！", Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		V5Log.i("Activity_Lifes", "====>MainActivity_onDestroy");
		// 返回键已解除绑定; 被系统销毁时在这里解除
		if (!isKeyBackPressed) {
			unbindService(connection);
		}
		super.onDestroy();
		V5Log.i(TAG, "onDestroy");
	}

	@Override
	protected void onPause() {
		V5Log.i("Activity_Lifes", "====>MainActivity_onPause");
		super.onPause();
		V5Log.i(TAG, "onPause");
		// Leaving through the back paths skips the background notification, since the app is about
		// to end.
		if(!isKeyBackPressed){
			if(serviceBinder!=null){
				serviceBinder.showNotification(R.drawable.ic_launcher,
						"拍立播正在后台运行", "拍立播", "拍立播正在后台运行，点击返回");
			}
		}
	}

	@Override
	protected void onRestart() {
		V5Log.i("Activity_Lifes", "====>MainActivity_onRestart");
		V5Log.i(TAG, "onRestart");
		// Clears the background notification posted in onPause. This requires the service to still
		// be bound.
		serviceBinder.nm.cancel(0);
		super.onRestart();
	}

	@Override
	protected void onResume() {
		V5Log.i(TAG, "onResume");
		V5Log.i("Activity_Lifes", "====>MainActivity_onResume");
		V5Log.i(TAG, "isAutoShowMsg:"+isAutoShowMsg);
		super.onResume();
	}

	@Override
	protected void onStart() {
		V5Log.i(TAG, "onStart");
		V5Log.i("Activity_Lifes", "====>MainActivity_onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		V5Log.i("Activity_Lifes", "====>MainActivity_onStop");
		super.onStop();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_camera); // 定义界面的内容
		
		// Launch extras carry a resource the server has already created. Holding it in
		// mCreateVideoInfo lets the first StartOrStop go straight to recording, with no create
		// request.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			mCreateVideoInfo = new CreateVideoInfo();
			mCreateVideoInfo.mResName = (String) bundle.get("name");
			mCreateVideoInfo.mResUploadUrl = (String) bundle.get("recordUrl");
			mCreateVideoInfo.mResUuid = (String) bundle.get("uuid");
			PersonalInfo.mResId = mCreateVideoInfo.mResId = (String) bundle.get("resId");
			mCreateVideoInfo.mPlayerUrl = (String) bundle.get("playUrl");
			mCreateVideoInfo.mClient = Build.MODEL;
		}
		
		V5Log.i("Activity_Lifes", "====>MainActivity_onCreate");
		sharedPreferences = saveAndgetSidPlace();
		inflater = LayoutInflater.from(this);
		// Registers this activity under "VideoCameraActivity" in a shared map after clearing any
		// earlier entries.
		PersonalInfo.activityHashMap.clear();
		PersonalInfo.activityHashMap.put("VideoCameraActivity",
				MainActivity.this);
		intent = getIntent();
		mySharedPreference = new MySharedPreference(this);
		// Reads the stored switches before findView, so the views are set up with the saved state.
		getLastSettings();
		SKIN_STYLE = getSkinStyle();
		
		// Starts the bind-list request early so bindStatus is usually known before the share popup
		// is opened.
		getSnsBindsInfo();
		// Opens the camera only long enough to record its flash and zoom capabilities in
		// MyCameraInfo, then releases it so that CameraService can open it.
		getCameraParams();
		releaseCamera();
		findView();

			intent = new Intent(this, CameraService.class);
			// BIND_AUTO_CREATE creates the service if needed. The camera is wired to the surface
			// later, in onServiceConnected.
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
			
			if(mCreateVideoInfo != null){
				addressAndLatiLongitude = PersonalInfo.mLocation;
				V5Log.i(TAG, "address:"+ addressAndLatiLongitude);
				// Fills coordinates and the short place only when a location is known. Otherwise
				// it falls back to the stored "mLocation" preference, or leaves "位置未知" (location
				// unknown).
				if (!addressAndLatiLongitude.equals("") && !addressAndLatiLongitude.equals("位置未知")) {
					fillPlaceInfo();
				} else {
					addressAndLatiLongitude = "位置未知";
					if (!sharedPreferences.getString("mLocation", "").equals("") && !sharedPreferences.getString("mLocation", "").equals("位置未知")) {
						V5Log.i(TAG, "sharedPreferences.getString :" + sharedPreferences.getString("mLocation", "0"));
						addressAndLatiLongitude = sharedPreferences.getString("mLocation", "0");
						fillPlaceInfo();
					}
				}
			}

		
		// The adapter is created last, so nHandler branches and showPopupWindow that use
		// myArrayAdapter depend on onCreate having finished.
		myArrayAdapter = new MyArrayAdapter(MainActivity.this, commentList);
	}

	void releaseCamera(){
		if(nCamera !=null){
			nCamera.release();
			nCamera = null;
		}
	}
	/**
	 * Does nothing if this activity already holds a camera. Camera.open throws if another client
	 * holds the camera.
	 */
	void getCameraParams() {
		
		if(nCamera ==null){
			nCamera = Camera.open();
			MyCameraInfo.supportedFlashModesList = nCamera.getParameters().getSupportedFlashModes();
			MyCameraInfo.isZoomSupported = nCamera.getParameters().isZoomSupported();
			MyCameraInfo.isSmoothZoomSupported = nCamera.getParameters().isSmoothZoomSupported();
		}
	}

	/**
	 * The reply goes to mnHandler with action "getBindInfo". A new GetSnsBindsInfo is made for
	 * each call, so the reply fills a fresh list.
	 */
	void getSnsBindsInfo(){ // 拉取绑定信息
		action = "getBindInfo";
		mGetSnsBindsInfo = new GetSnsBindsInfo();
		V5Log.i("SnsBindsInfo", "========mGetSnsBindsInfo=========sendAction");
		mJson.doAction(mGetSnsBindsInfo, mnHandler);
	}
	
	/**
	 * Derives the short place text and the integer coordinates from addressAndLatiLongitude.
	 * Callers must have set mCreateVideoInfo, because it is written without a null check.
	 */
	public void fillPlaceInfo() {
		String tempAddress;
		V5Log.i("fillPlaceInfo", "fillPlaceInfo()");
		// Token 0 with "中国" but no "省" loses its first two characters, for example "中国北京市" becomes
		// "北京市". With both, the text after "省" is kept, so "中国浙江省杭州市" becomes "杭州市". Without "中国",
		// the token is kept whole.
		if(!addressAndLatiLongitude.contains("省") && addressAndLatiLongitude.contains("中国") ){
			V5Log.i(TAG, "1111");
			tempAddress = addressAndLatiLongitude.split(" ")[0].substring(2);
		}else if(!addressAndLatiLongitude.contains("中国")){
			V5Log.i(TAG, "11112");
			tempAddress = addressAndLatiLongitude.split(" ")[0];
		}else{
			V5Log.i(TAG, "11113");
			tempAddress = addressAndLatiLongitude.split(" ")[0].substring(2).split("省")[1]; // 省之后的地址
		}
		// Text longer than 15 characters is cut to its first 16 characters and "..." is appended.
		if (tempAddress.length() > 15) {
			tempAddress = tempAddress.substring(0, 16) + "...";
		}
		address = tempAddress;
		
		// Coordinates are tried at tokens 3 and 4, then 2 and 3, then 1 and 2. Each is scaled by
		// 1E6 and truncated to an int, so 22.543 becomes roughly 22543000. If all three attempts
		// fail, the exception reaches the caller.
		try {
			V5Log.i(TAG, "addressa:"+addressAndLatiLongitude.split(" ")[3]+"l");
			V5Log.i(TAG, "addressa:"+addressAndLatiLongitude.split(" ")[4]+"l");
			mCreateVideoInfo.mLatitude = ((int)(1E6F *Float.parseFloat(addressAndLatiLongitude.split(" ")[3]))) +""; //get the latitude
			mCreateVideoInfo.mLongitude = ((int)(1E6F *Float.parseFloat(addressAndLatiLongitude.split(" ")[4]))) +""; //get the longitude
			// Both request objects get the coordinates, so a later title update sends the same
			// position as the create request.
			mInsertVideoInfo.mLatitude = ((int)(1E6F *Float.parseFloat(addressAndLatiLongitude.split(" ")[3]))) +"";
			mInsertVideoInfo.mLongitude = ((int)(1E6F *Float.parseFloat(addressAndLatiLongitude.split(" ")[4]))) +""; //get the longitude
			V5Log.i(TAG, "addressL:" + mInsertVideoInfo.mLatitude);
			V5Log.i(TAG, "addressL:" + mInsertVideoInfo.mLongitude);
		} catch (Exception e) {
			try{
				mCreateVideoInfo.mLatitude = ((int)(1E6F *Float.parseFloat(addressAndLatiLongitude.split(" ")[2]))) +""; //get the latitude
				mCreateVideoInfo.mLongitude = ((int)(1E6F *Float.parseFloat(addressAndLatiLongitude.split(" ")[3]))) +""; //get the longitude
				mInsertVideoInfo.mLatitude = ((int)(1E6F *Float.parseFloat(addressAndLatiLongitude.split(" ")[2]))) +"";
				mInsertVideoInfo.mLongitude = ((int)(1E6F *Float.parseFloat(addressAndLatiLongitude.split(" ")[3]))) +""; //get the longitude
				V5Log.i(TAG, "mLatitude:"+addressAndLatiLongitude.split(" ")[2]);
				V5Log.i(TAG, "mLongitude:"+addressAndLatiLongitude.split(" ")[3]);
			}catch (Exception e2) {
				mCreateVideoInfo.mLatitude = ((int)(1E6F *Float.parseFloat(addressAndLatiLongitude.split(" ")[1]))) +""; //get the latitude
				mCreateVideoInfo.mLongitude = ((int)(1E6F *Float.parseFloat(addressAndLatiLongitude.split(" ")[2]))) +""; //get the longitude
				mInsertVideoInfo.mLatitude = ((int)(1E6F *Float.parseFloat(addressAndLatiLongitude.split(" ")[1]))) +"";
				mInsertVideoInfo.mLongitude = ((int)(1E6F *Float.parseFloat(addressAndLatiLongitude.split(" ")[2]))) +""; //get the longitude
				V5Log.i(TAG, "mLatitude:"+addressAndLatiLongitude.split(" ")[1]);
				V5Log.i(TAG, "mLongitude:"+addressAndLatiLongitude.split(" ")[2]);
			}
		}
	}

	/**
	 * Rebinds every view and listener. It runs again after each setContentView that restores the
	 * camera layout, so listeners are attached to the new views. The intercom button is never
	 * clickable; it only shows the animation.
	 */
	void findView() {
		mSurfaceLayout = (LinearLayout) findViewById(R.id.surfaceLayout);
		mBtnControl = (Button) findViewById(R.id.capture_live);
		mBtnControl.setClickable(true);
		mBtnControl.setOnClickListener(new ClickEvents());
		// The static liveStatus keeps the live button image correct when the layout is rebuilt
		// during a live.
		if(liveStatus){
			mBtnControl.setBackgroundResource(R.drawable.live2);
		}else{
			mBtnControl.setBackgroundResource(R.drawable.live1);
		}
		
		mBtnTitle = (Button) findViewById(R.id.title);
		mBtnLed = (Button) findViewById(R.id.led);
		mBtnFocus = (Button) findViewById(R.id.focus);
		mBtnAudio = (Button) findViewById(R.id.audio);
		mBtnIntercom = (Button) findViewById(R.id.intercom);
		mBtnReverse = (Button) findViewById(R.id.reverse);
		mBtnMsg = (Button) findViewById(R.id.message);
		mBtnShare = (Button) findViewById(R.id.share);
		mBtnSetting = (Button) findViewById(R.id.setting);
		mBtnBack = (Button) findViewById(R.id.back_btn);
		mTextMessageTips = (TextView) findViewById(R.id.message_tips);

		mTextTimer = (TextView) findViewById(R.id.capture_time);
		mTextFps = (TextView) findViewById(R.id.capture_fps);
		mTextAudientNum = (TextView) findViewById(R.id.capture_viewnum);
		mTextKbps = (TextView) findViewById(R.id.capture_kbps);
		mBtnTitle.setOnClickListener(new ClickEvents());
		mBtnLed.setOnClickListener(new ClickEvents());
		mBtnFocus.setOnClickListener(new ClickEvents());
		mBtnIntercom.setClickable(false);
		mBtnReverse.setOnClickListener(new ClickEvents());
		mBtnMsg.setOnClickListener(new ClickEvents());
		mBtnShare.setOnClickListener(new ClickEvents());
		mBtnBack.setOnClickListener(new ClickEvents());
		mBtnSetting.setOnClickListener(new ClickEvents());
		mBtnAudio.setOnClickListener(new ClickEvents());


		if (SKIN_STYLE == SKIN_BLUE) {
			mBtnSetting.setBackgroundResource(R.drawable.setting_blue_selector);
		} else {
			mBtnSetting.setBackgroundResource(R.drawable.setting_ye_selector);
		}
		mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
		mSurfaceView.setKeepScreenOn(true);   
		V5Log.i(TAG, "mSurfaceView==null:"+(mSurfaceView == null));
		mTextNetWorkType = (TextView) findViewById(R.id.networkType);
		mTextNetWorkType.setText(getNetworkType());
		setCameraInfoView();
	}

	/**
	 * Disables the LED button when torch mode is not listed. It disables reverse when there are
	 * fewer than two cameras on SDK 9 and up; below that, only the models reverseCameraI900 and
	 * reverseCameraHtcWF handle keep it enabled.
	 */
	void setCameraInfoView(){
		V5Log.i(TAG, "zoom1:"+MyCameraInfo.isZoomSupported);
		V5Log.i(TAG, "zoom2:"+MyCameraInfo.isSmoothZoomSupported);
		if(MyCameraInfo.supportedFlashModesList ==null || !MyCameraInfo.supportedFlashModesList.contains(Camera.Parameters.FLASH_MODE_TORCH)){
			mBtnLed.setClickable(false);
			mBtnLed.setBackgroundResource(R.drawable.led_no);
		}
		if(MyPhoneInfo.sdkVersion>=9){
			if(Camera.getNumberOfCameras()<2){
				mBtnReverse.setClickable(false);
				mBtnReverse.setBackgroundResource(R.drawable.reverse_no);
			}
		}else if(MyPhoneInfo.phoneModel.equals(MyPhoneInfo.SUMSUNGI900) || MyPhoneInfo.phoneModel.contains("HTC")){
			
		}else{
			mBtnReverse.setClickable(false);
			mBtnReverse.setBackgroundResource(R.drawable.reverse_no);
		}
	}
	void setViewContentOnBack(){
		V5Log.i(TAG, "setViewContentOnBack11111");
		showVideoLiveInfo();
	}
	/**
	 * Dismissing each window runs its dismiss listener, which restores the toolbar icon and, for
	 * messages, clears the message flags.
	 */
	void closeAllPopupWindow(){
		V5Log.i(TAG, "KEYCODE_BACK closeAllPopupWindow");
		if (titlePopupWindow != null && titlePopupWindow.isShowing()) {
			titlePopupWindow.dismiss();
		}
		if (sharePopupWindow != null && sharePopupWindow.isShowing()) {
			sharePopupWindow.dismiss();
		}
		if (issuePopupWindow != null) {
			if (issuePopupWindow.isShowing()) {
				
			}
		}
		if (msgPopupWindow != null && msgPopupWindow.isShowing()) {
			msgPopupWindow.dismiss();
		}
		if (focusPopupWindow != null && focusPopupWindow.isShowing()) {
			focusPopupWindow.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = false;
		V5Log.i("key", "down");
		// Back either returns from the settings view to the camera view, or stops recording,
		// unbinds and ends the whole process. Other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			V5Log.i("key", "back:"+isSettingActivity);
			if (isSettingActivity) {
				
				setContentView(R.layout.video_camera); // 定义界面的内容
				
				findView();
				setViewContentOnBack();
				if(statusLed){
					if (SKIN_STYLE == SKIN_BLUE) {
						mBtnLed.setBackgroundResource(R.drawable.led_open_blue);
					} else {
						mBtnLed.setBackgroundResource(R.drawable.led_open_ye);
					}
				}else{
					mBtnLed.setBackgroundResource(R.drawable.led_close);
				}
				
				// The rebuilt layout has a new SurfaceView, so the callback is registered again;
				// surfaceCreated then re-attaches the service camera's preview.
				serviceBinder.nm.cancel(0);
				mSurfaceHolder = mSurfaceView.getHolder();
				mSurfaceHolder.addCallback(MainActivity.this);
				mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				mSurfaceView.setKeepScreenOn(true);
				isSettingActivity = false; // 返回，就是非setting
			} else {
				closeAllPopupWindow();
				// Set before unbinding so onDestroy does not unbind a second time.
				isKeyBackPressed = true;
				if(serviceBinder != null){
					serviceBinder.stopRecord();
				}
				unbindService(connection);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}
	void backAction(){
	}
	/**
	 * Configures and shows a popup unless the screen is being left. The per-window wiring is
	 * chosen by comparing identity with the popup fields, so callers must assign the field before
	 * calling. Height comes before width, so the title popup is 47 high and 570 wide at offset
	 * (95, 55).
	 */
	void showPopupWindow(final PopupWindow pw, View popupView, View parent, int height, int width, int gravity, int offX, int offY) {
		V5Log.i(TAG, "pause");
		if(!isKeyBackPressed){
			pw.setContentView(popupView);
			pw.setFocusable(true);
			pw.setWidth(width);
			pw.setHeight(height);
			if(pw == titlePopupWindow){
				V5Log.i(TAG, "titlePopupWindow");
				titleEditText = (EditText) popupView.findViewById(R.id.titleInput);
				titleFinishBtn = (Button) popupView.findViewById(R.id.titleinputfinish);
				V5Log.i(TAG, "titleFinishBtn==null:" + (titleFinishBtn == null));
				titleFinishBtn.setOnClickListener(new ClickEvents());
				if (SKIN_STYLE == SKIN_BLUE) {
					mBtnTitle.setBackgroundResource(R.drawable.title_blue);
					titleFinishBtn.setBackgroundResource(R.drawable.finish_blue);
				} else {
					mBtnTitle.setBackgroundResource(R.drawable.title_click_ye);
					titleFinishBtn.setBackgroundResource(R.drawable.finish_ye);
				}
			}else if(pw == msgPopupWindow){
				V5Log.i(TAG, "msgPopupWindow");
				commentListView =  (ListView) popupView.findViewById(R.id.comment_listview);
				commentListView.setAdapter(myArrayAdapter);
				// Scrolls to the newest line so the latest comment is visible when the popup
				// opens.
				if(commentList.size()>0){
					commentListView.setSelection(commentList.size()-1);
				}
				msgEditText = (EditText) popupView.findViewById(R.id.msgInput);
				msgSendBtn = (Button) popupView.findViewById(R.id.msg_send_btn);
				V5Log.i(TAG, "msgSendBtn==null:" + (msgSendBtn == null));
				msgSendBtn.setOnClickListener(new ClickEvents());
				Log.i("msgEditText", "isFocused1111:"+msgEditText.isFocused());
				// Any touch marks the input as in use. closeMsgPopupWindow and the nHandler close
				// branch then leave the popup open.
				msgEditText.setOnTouchListener(new View.OnTouchListener() {
					
					public boolean onTouch(View v, MotionEvent event) {
						isMsgEditTextTouched = true;
						return false;
					}
				});
				if (SKIN_STYLE == SKIN_BLUE) {
					mBtnMsg.setBackgroundResource(R.drawable.msg_click_blue);
					msgSendBtn.setBackgroundResource(R.drawable.send_blue_selector);
				} else {
					mBtnMsg.setBackgroundResource(R.drawable.msg_click_ye);
					msgSendBtn.setBackgroundResource(R.drawable.send_ye_selector);
				}
			}else if(pw == sharePopupWindow){
				smsBtn = (Button) popupView.findViewById(R.id.sms_btn);
				sinaBtn = (Button) popupView.findViewById(R.id.sina_btn);
				sinaBtn.setOnClickListener(new ClickEvents());
				smsBtn.setOnClickListener(new ClickEvents());
				if (SKIN_STYLE == SKIN_BLUE) {
					smsBtn.setBackgroundResource(R.drawable.sms_blue_selector);
					sinaBtn.setBackgroundResource(R.drawable.sina_blue_selector);
					mBtnShare.setBackgroundResource(R.drawable.share_click_blue);
				} else {
					smsBtn.setBackgroundResource(R.drawable.sms_ye_selector);
					sinaBtn.setBackgroundResource(R.drawable.sina_ye_selector);
					mBtnShare.setBackgroundResource(R.drawable.share_click_ye);
				}
			}else if(pw == focusPopupWindow){
				V5Log.i(TAG, "focusPopupWindow");
				mSeekBarFocus = (SeekBar) popupView.findViewById(R.id.seekbar);
				mBtnZoomAdd = (Button) popupView.findViewById(R.id.zoom_add);
				mBtnZoomMinus = (Button) popupView.findViewById(R.id.zoom_minus);
				V5Log.i(TAG, "mBtnZoomAdd==null:" + (mBtnZoomAdd == null));
				V5Log.i(TAG, "mBtnZoomMinus==null:" + (mBtnZoomMinus == null));
				V5Log.i("Zoom", "progressCopy  = "+progressCopy);
				mBtnZoomAdd.setOnClickListener(new ClickEvents());
				mBtnZoomMinus.setOnClickListener(new ClickEvents());
				
				
				// The zoom limit is read from the service's current camera each time, since
				// switching cameras can change it.
				Camera.Parameters p = serviceBinder.mCamera.getParameters();
				mZoomMax = p.getMaxZoom();
				mSeekBarFocus.setMax(mZoomMax);
				V5Log.i("Zoom", "mZoomMax:"+mZoomMax);
				
				// The listener is attached only after the saved step is restored, so restoring the
				// slider does not send a zoom change to the camera.
				mSeekBarFocus.setProgress(progressCopy);
				
				mSeekBarFocus.setOnSeekBarChangeListener(new SeekBarListener());
			}
			// Gives the popup a transparent background.
			ColorDrawable dw = new ColorDrawable(0);
			pw.setBackgroundDrawable(dw);
			pw.showAtLocation(parent, gravity, offX, offY);
			pw.update();
		}
	}

	/**
	 * Toggles the live. A start resets the comment state, stops every upload slice thread, marks
	 * queued uploads as not uploading, then either reuses the launch-provided resource or asks the
	 * server for one. A stop tears down playback, polling and recording.
	 */
	void StartOrStop() {
		if (!mIsRunning) {
			// A new info object resets the comment list. Because each GetMsgThread compares
			// against the object it started with, this also ends any polling chain left from an
			// earlier live.
			mDetailedResMsgInfo = new DetailedResMsgInfo();
			lastCommentSize = 0;
			action = "startLiving";
			startTimeMillis = 0;
			mBtnControl.setBackgroundResource(R.drawable.live2);
			// The live button stays disabled until setRtmpService or the timeout path re-enables
			// it, which blocks a second start while one is pending.
			mBtnControl.setClickable(false);
			mBtnSetting.setClickable(false);
			mBtnBack.setClickable(false);
			liveStatus = true;
			
			HashMap<Integer,SliceFile> map = UploadVideoActivity.threadMap;
			
	        Iterator<Map.Entry<Integer, SliceFile>> iter = map.entrySet().iterator(); 
	        while (iter.hasNext()) { 
	            Map.Entry<Integer, SliceFile> entry = iter.next(); 
	            entry.getValue().stop = true;
	        } 
			
			
			dataList.clear();
			dataList.addAll(mDBUtilService.queryVideoUploadQueue());
			for (int i = 0; i < dataList.size(); i++) {
				VideoInfo info = dataList.get(i);
				if (info.isUpLoading) {
					info.isUpLoading = false;
					mDBUtilService.updateVideoInfoById(new String[] { "is_uploading" },
							new String[] { "0" }, info.get_id());
				}
			}
			// Builds a what-1 message directly instead of calling the server; with action
			// "startLiving", nHandler takes the same path as a real create reply.
			if (mCreateVideoInfo != null) {
				Message msg = new Message();
				msg.what = 1;

				Bundle bundle = new Bundle();
				bundle.putString("ret", mCreateVideoInfo.getToJsonResult());

				msg.setData(bundle);
				nHandler.sendMessage(msg);
			} else {
				doAction();
			}
		} else {
			// While intercom playback is playing, a press only stops that playback and the live
			// continues; a second press stops the live.
			if(playerController != null && playerController.isPlaying()){
				playerController.stop();
				playerController = null;
			}else{
				resUuid = null;
				mIsRunning = false;
				intercomBtnAnimationThreadFlag = false;
				action = "stopIntercom";
				// Routed through nHandler with action "stopIntercom" to reset the intercom icon
				// and index.
				nHandler.sendEmptyMessage(1);
				Log.i("play", "ffPlayer != null:"+(ffPlayer != null));
				if(ffPlayer != null){
					Log.i("play", "ffPlayer != null:"+(ffPlayer != null)+"  ffPlayer.isPlaying():"+ffPlayer.isPlaying());
				}
				if (ffPlayer != null && ffPlayer.isPlaying()) {
					Log.i("play", "stopPlay()1111111");
					ffPlayer.stopPlay();
					ffPlayer = null;
				}
				
				mTextAudientNum.setText("0人在看");
				getCommentThreadRunFlag = false;
				commentList.clear();
				myArrayAdapter.notifyDataSetChanged();
				liveStatus = false;
				videoTitle = "";

				mBtnControl.setBackgroundResource(R.drawable.live1);
				
				
				mBtnSetting.setClickable(true);
				mBtnBack.setClickable(true);
			
				startTimeMillis = 0;
				// Recording is stopped in the service, while the service and its camera preview
				// stay bound.
				if (serviceBinder != null) {
					serviceBinder.stopRecord();
				}
				if(alertDialog != null){
					alertDialog.dismiss();
				}
			}
			
		}
	}

	/**
	 * Only "startLiving" sends a request. It fills the client name, the video size from the bound
	 * service, the location, the title, and the place if location is public, then shows a
	 * cancelable progress dialog until nHandler dismisses it.
	 */
	private void doAction() {
		if (action.equals("startLiving")) {
			mCreateVideoInfo = new CreateVideoInfo();
			mCreateVideoInfo.mClient = Build.MANUFACTURER +"  "+Build.MODEL;
			mCreateVideoInfo.mVideoSize = serviceBinder.videoWidth +"x"+serviceBinder.videoHeight;
			addressAndLatiLongitude = PersonalInfo.mLocation;
			V5Log.i(TAG, "address:"+ addressAndLatiLongitude);
			if (!addressAndLatiLongitude.equals("") && !addressAndLatiLongitude.equals("位置未知")) {
				fillPlaceInfo();
			} else {
				addressAndLatiLongitude = "位置未知";
				if (!sharedPreferences.getString("mLocation", "").equals("") && !sharedPreferences.getString("mLocation", "").equals("位置未知")) {
					V5Log.i(TAG, "sharedPreferences.getString :" + sharedPreferences.getString("mLocation", "0"));
					addressAndLatiLongitude = sharedPreferences.getString("mLocation", "0");
					fillPlaceInfo();
				}
			}
			mSurfaceView.setKeepScreenOn(true);
			mCreateVideoInfo.mResName = videoTitle;
			if(isLocationPublic){
				mCreateVideoInfo.mPlace = address;
			}else{
				mCreateVideoInfo.mPlace = "";
			}
			dialog = ProgressDialog.show(MainActivity.this, "",
					"正在连接服务器，请稍候......");
			dialog.setCancelable(true);
			// The reply arrives on nHandler, and the "startLiving" branch reads the upload URL
			// from mCreateVideoInfo.
			mJson.doAction(mCreateVideoInfo, nHandler);
		} else if (action.equals("stopLiving")) {
			mSurfaceView.setKeepScreenOn(false);
		}
	}

	private void setRtmpService() {
		V5Log.i(TAG, "55555");
		if (resUploadUrl != null) {

			String[] resUrl = resUploadUrl.split("/");
			host = resUrl[2];
			appName = resUrl[3];
			V5Log.i(TAG, "appName:"+appName);
			fileName = resUrl[4];

			serviceBinder.mVideoStartTime = SystemClock.elapsedRealtime();
			startTimeMillis = System.currentTimeMillis();
			// Set before the worker threads start, because each of their loops tests it on entry.
			mIsRunning = true;
			
			// The service encodes and sends to the full upload URL; the split parts above are only
			// kept in fields.
			serviceBinder.startRecord(resUploadUrl, null);
			new GetMsgThread().start(); // 开始获取评论
			new TimeUpdateThread().start();
			new ShowDefaultMesgThread().start();
			V5Log.i(TAG, "000000");
			if (mIsRunning) {
				if (!updateTask.isAlive()) {
					// updateTask is used here as a Runnable on the main-thread mHandler. It
					// reposts itself every second while live, so the KB and fps labels are updated
					// on the UI thread.
					mHandler.post(updateTask);
				}

				mSurfaceView.setBackgroundDrawable(null);
				mBtnControl.setClickable(true);
			} else {
				Toast.makeText(this, "打开 视频 设备失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void doExit() {

		if (mIsRunning) {
			mIsRunning = false;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Same restore as back in onKeyDown: rebuild the camera layout, re-register the surface
		// callback and clear the notification.
		case R.id.left_arrow:
			setContentView(R.layout.video_camera); // 定义界面的内容
			findView();
			if(statusLed){
				if (SKIN_STYLE == SKIN_BLUE) {
					mBtnLed.setBackgroundResource(R.drawable.led_open_blue);
				} else {
					mBtnLed.setBackgroundResource(R.drawable.led_open_ye);
				}
			}else{
				mBtnLed.setBackgroundResource(R.drawable.led_close);
			}
			
			setViewContentOnBack();
			serviceBinder.nm.cancel(0);
			mSurfaceHolder = mSurfaceView.getHolder();
			mSurfaceHolder.addCallback(MainActivity.this);
			mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			isSettingActivity = false; // 返回，就是非setting
			break;
		default:
			break;
		}
	}

	/**
	 * Once a second while live, it advances the h:m:s counters, turns the service's byte count
	 * into KB by dividing by 1024 (204800 becomes 200), shows the per-second KB and fps, and
	 * zeroes the service counters. After a stop, its last run zeroes the display and does not
	 * repost.
	 */
	Thread updateTask = new Thread() {
		public void run() {
			if (mIsRunning)
			{
				mHandler.postDelayed(this, 1000);
				mTimeSeconds++;
				if (mTimeSeconds >= 60) {
					mTimeSeconds = 0;
					mTimeMinutes++;

					if (mTimeMinutes >= 60) {
						mTimeMinutes = 0;
						mTimeHours++;
					}
				}
				serviceBinder.mKBs /= 1024;
				mKBsCopy = serviceBinder.mKBs;
				mFpsCopy = serviceBinder.mFps;
				showVideoLiveInfo();
				serviceBinder.mFps = 0;
				serviceBinder.mKBs = 0;
			}
			else {
				mTimeSeconds = 0;
				mTimeMinutes = 0;
				mTimeHours = 0;
				serviceBinder.mFps = 0;
				serviceBinder.mKBs = 0;
				mKBsCopy = serviceBinder.mKBs;
				mFpsCopy = serviceBinder.mFps;
				showVideoLiveInfo();
			}
		}
	};
	/**
	 * Shows both rates on one label, padded to two digits.
	 */
	View.OnClickListener textClickListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			mTextFps.setText(String.format("%02d KBs %02d fps", mKBsCopy, mFpsCopy));
		}
	};
	View.OnLongClickListener textLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View arg0) {
			String blank = "                                     ";
			mTextFps.setText(blank);
			return true;
		}
	};
	/**
	 * %02d pads to two digits, so 7 frames shows "07fps".
	 */
	public void showVideoLiveInfo() {
		V5Log.i(TAG, "mFpsCopy:"+mFpsCopy);
		mTextFps.setText(String.format("%02dfps", mFpsCopy));
		mTextKbps.setText(String.format("%02dKBps", mKBsCopy));
	}
	private boolean isLocationPublic = true;

	/**
	 * Posts with obj "showComment", so nHandler uses that action whatever the action field holds.
	 * That branch reads mDetailedResMsgInfo and not these bundle values.
	 */
	private void showComment(final String name, final String comments,final String time) {
		V5Log.i("showComment", "showComment");
		V5Log.i("comments", comments);
		Bundle bundle = new Bundle();
		bundle.putString("status", "1");
		bundle.putString("name", name);
		bundle.putString("comments", comments);
		bundle.putString("time", time);
		Message msg = new Message();
		msg.setData(bundle);
		msg.what = 1;
		msg.obj = "showComment";
		nHandler.sendMessage(msg);
	}

	/**
	 * Dismisses alertDialog after 3 s from a daemon Timer thread.
	 */
	private void CloseComment() {
		Timer timerCloseComment = new Timer(true);
		timerCloseComment.schedule(new TimerTask() {

			@Override
			public void run() {
				alertDialog.dismiss();
			}
		}, 3000);
	}

/**
 * 获取网络连接的情况
 */
	public String getNetworkType() {

		// Returns empty when there is no active network. Any mobile type is labelled "3G", and
		// types other than wifi and mobile stay empty.
		String NetworkType = "";
		ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(

		Context.CONNECTIVITY_SERVICE); // 获取系统服务对象

		NetworkInfo activeNetInfo =

		connectivityManager.getActiveNetworkInfo(); // 获取当前网络信息
		if (activeNetInfo == null) {
			return NetworkType;
		}
		if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			NetworkType = "Wifi";
		} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			NetworkType = "3G";
		} 

		return NetworkType;
	}

	/**
	 * Polls for viewer messages in a chain. Each run starts its successor in finally, so a failed
	 * request still schedules the next poll. The chain ends when a run finds both
	 * isAutoShowMsg and isMsgBtnClicked false, or when the live it was started for has stopped.
	 */
	class GetMsgThread extends Thread {
		/**
		 * The info object that was current when this run was created. StartOrStop replaces
		 * mDetailedResMsgInfo on each start, and the identity check in finally then stops the old
		 * chain.
		 */
		DetailedResMsgInfo liveInfo = mDetailedResMsgInfo;

		@Override
		public void run() {
			// When neither flag is set, the run ends without a successor. Polling stays off until
			// setRtmpService starts a new chain, even if the message button is pressed later.
			if(isAutoShowMsg || isMsgBtnClicked){
				try {
					
					getComm();
					V5Log.i("play", "mDetailedResMsgInfo Type:"+mDetailedResMsgInfo.getDataType());
					
					if(playerController != null){
						V5Log.i("FFPlayerController", "playerController.getStatus():"+playerController.getStatus());
					}
					
					// When the intercom playback has ended and the latest reply carried no data
					// type, the intercom icon and playback are stopped.
					if(playerController != null && playerController.getStatus() == FFPlayerStatus.ENDED && mDetailedResMsgInfo.getDataType() == null){
						intercomBtnAnimationThreadFlag = false;
						nHandler.obtainMessage(1, "stopIntercom").sendToTarget();
						
						if (playerController != null && playerController.isPlaying()){
							playerController.stop();
							playerController = null;
						}
					}
					
					// The data type selects the action: "0" audience count, "1" new comment, "2"
					// viewer audio to play from getPlayUrl, "3" stop that audio.
					if("0".equals(mDetailedResMsgInfo.getDataType())){
						nHandler.obtainMessage(1, "showAudientNum").sendToTarget();
					}else if("1".equals(mDetailedResMsgInfo.getDataType())){
						nHandler.obtainMessage(1, "showComment").sendToTarget();
					}else if("2".equals(mDetailedResMsgInfo.getDataType())){
						// Intercom audio is played only during a live; the animation thread starts
						// before the play request reaches nHandler.
						if (mIsRunning) {
							intercomBtnAnimationThreadFlag = true;
							animationFlag = true;
							playUrl = mDetailedResMsgInfo.getPlayUrl();
							V5Log.i("playUrl", "playUrl:"+playUrl);
							new IntercomBtnAnimationThread().start();
							Bundle bundle = new Bundle();
							bundle.putString("status", "1");
							Message msg = new Message();
							msg.setData(bundle);
							msg.what = 1;
							msg.obj = "intercomPlay";
							nHandler.sendMessage(msg);
						}
					}else if("3".equals(mDetailedResMsgInfo.getDataType())){
						intercomBtnAnimationThreadFlag = false;
						V5Log.i("play", "getDataType:3 ,"+"intercomBtnAnimationThreadFlag:"+intercomBtnAnimationThreadFlag);
						nHandler.obtainMessage(1, "stopIntercom").sendToTarget();
						
						if (playerController != null && playerController.isPlaying()){
							playerController.stop();
							playerController = null;
						}
					}
					
					// Cleared so that the check at the top of the next run sees null, unless the
					// next reply sets a type.
					mDetailedResMsgInfo.setDataType(null);		
				} catch (Exception e) {

					e.printStackTrace();
				}finally{
					// 轮询：每次请求结束后重新发起, 停播或重新开播后不再继续
					if (mIsRunning && liveInfo == mDetailedResMsgInfo)
						new GetMsgThread().start();
				}
			}
		}
	}
	
	/**
	 * Two seconds after a start, if auto-show is on, it posts the live-link tip. When no title has
	 * been set, a second thread posts the title prompt two seconds later.
	 */
	class ShowDefaultMesgThread extends Thread{
		@Override
		public void run() {
			if(isAutoShowMsg){
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Bundle bundle = new Bundle();
				bundle.putString("status", "1");
				Message msg = new Message();
				msg.setData(bundle);
				msg.what = 1;
				msg.obj = "showDefaultMesg";
				nHandler.sendMessage(msg);
				if(videoTitle == null || videoTitle.equals("")){
					new ShowDefaultMesgTwoThread().start();
				}
			}
		}
	}
	
	/**
	 * Ticks timeHandler every second while live, and once more after stopping so the timer
	 * shows "00:00".
	 */
	class TimeUpdateThread extends Thread {
		@Override
		public void run() {
			while (mIsRunning) {
				timeHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// One extra tick after the loop ends; startTimeMillis is already 0 by then, so the
			// label resets to "00:00".
			timeHandler.sendEmptyMessage(0);
		}
	}

	class ShowDefaultMesgTwoThread extends Thread{
		@Override
		public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Bundle bundle = new Bundle();
				bundle.putString("status", "1");
				Message msg = new Message();
				msg.setData(bundle);
				msg.what = 1;
				msg.obj = "showDefaultMesgTwo";
				nHandler.sendMessage(msg);
			}
		}
	
	class CloseMsgPopupWindowThread extends Thread{
		@Override
		public void run() {
			closeMsgPopupWindow();
		}
	}
	  
	/**
	 * Waits 10 s, then asks nHandler to close the message popup if it is still open, the input was
	 * not touched and no new server messages arrived meanwhile. Because the method is synchronized
	 * on the activity, threads started close together run one after another: three pending calls
	 * make the last check about 30 s later.
	 */
	synchronized void closeMsgPopupWindow() {
		
		int commSizePre = mDetailedResMsgInfo.listItem.size();
		V5Log.i("tag3", "commSizePre111:"+commSizePre);
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(!isMsgEditTextTouched){
		
			int commSizePost = mDetailedResMsgInfo.listItem.size();
			V5Log.i("tag3", "commSizePost:"+commSizePost);
		    V5Log.i("tag3", "commSizePre:"+commSizePre);
			if(msgPopupWindow !=null && msgPopupWindow.isShowing() && commSizePost == commSizePre){
	    		Bundle bundle = new Bundle();
				bundle.putString("status", "1");
				Message msg = new Message();
				msg.setData(bundle);
				msg.what = 1;
				msg.obj = "closeMsgPopupwindow";
				nHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Turns only the newest server item into a "name: content" line. If the list grows from 3 to 5
	 * between polls, only index 4 is shown and lastCommentSize becomes 5. The badge counts up only
	 * while the popup is closed.
	 */
	void showCommentContent(){
		String CommentsContent;
		V5Log.i("comm", "mDetailedResourceCommentInfo.listItem.size():"+mDetailedResMsgInfo.listItem.size());
		V5Log.i("comm", "lastCommentSize:"+lastCommentSize);
		String name = (String) mDetailedResMsgInfo.listItem
				.get(mDetailedResMsgInfo.listItem.size()-1).get("mycommentname");
		CommentsContent = (String) mDetailedResMsgInfo.listItem
				.get(mDetailedResMsgInfo.listItem.size()-1).get("mycommentcontent");
		String time = (String) mDetailedResMsgInfo.listItem
				.get(mDetailedResMsgInfo.listItem.size()-1).get("mycommenttime");
		String mesg = name + ": " + CommentsContent;
		V5Log.i(TAG, "msg111:"+mesg);
		commentList.add(mesg);
		messageNumTips++;
		V5Log.i(TAG1, "messageNumTips:"+messageNumTips);
		if (msgPopupWindow == null || !msgPopupWindow.isShowing()) {
			mTextMessageTips.setText(messageNumTips+"");
			mTextMessageTips.setVisibility(View.VISIBLE);
		}
		myArrayAdapter.notifyDataSetChanged();
		lastCommentSize = mDetailedResMsgInfo.listItem.size();
		new CloseMsgPopupWindowThread().start();
	}
	
	
	/**
	 * One handler for every button, dispatched by view id. Each button gets its own instance, so
	 * iSendMsg is not shared between buttons.
	 */
	class ClickEvents implements View.OnClickListener {
		private String iSendMsg;
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.title: // 添加视频名称
				titlePopupWindow = new PopupWindow(MainActivity.this);
				titlePopupWindow.setOnDismissListener(new titlePopupWindowDismissListener());
				View popupView = inflater.inflate(R.layout.title_popupview, null);
				showPopupWindow(titlePopupWindow, popupView, mSurfaceLayout, 47,
						570, Gravity.NO_GRAVITY, 95, 55);
				break;
			case R.id.titleinputfinish:
				V5Log.i(TAG, "titleinputfinish");
				action = "CreateVideoInfo";
				V5Log.i(TAG, "resUuid:" + resUuid);
				// Before a live has a resUuid, the title is only stored in videoTitle and sent
				// with the next create request. During a live, it is sent as an update with action
				// "updateResName", which nHandler confirms with a toast.
				if (titleEditText.getText() != null && !titleEditText.getText().toString().equals("")) {
					if (resUuid == null) {
						videoTitle = titleEditText.getText().toString();
						Toast.makeText(MainActivity.this, "标题添加成功", Toast.LENGTH_SHORT).show();
					} else {
						V5Log.i("Json", "else22222");
						videoTitle = titleEditText.getText().toString();
						mInsertVideoInfo.mResName = videoTitle;
						Log.i("Json", "ResName11:"+mInsertVideoInfo.mResName);
						mInsertVideoInfo.mPlace = address;
						action = "updateResName";
						mJson.doAction(mInsertVideoInfo, nHandler);
					}
				} else {
					Toast.makeText(MainActivity.this, "标题不得为空,请重新添加", Toast.LENGTH_SHORT).show();
				}
				titlePopupWindow.dismiss();
				break;
			case R.id.led:
				V5Log.i(TAG,"led=========");
				// Switches the torch on the service's camera and keeps the LED icon and statusLed
				// in step, so a rebuilt layout can restore the icon.
				if(!statusLed){
					V5Log.i(TAG,"led111=========");
					mBtnLed.setTag("led_opened");
					statusLed = true;
					if (SKIN_STYLE == SKIN_BLUE) {
						mBtnLed.setBackgroundResource(R.drawable.led_open_blue);
					} else {
						mBtnLed.setBackgroundResource(R.drawable.led_open_ye);
					}
					
					
					Camera.Parameters p = serviceBinder.mCamera.getParameters();
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);  
					serviceBinder.mCamera.setParameters(p);
				}else{
					V5Log.i(TAG,"led2222=========");
					mBtnLed.setBackgroundResource(R.drawable.led_close);
					Camera.Parameters p = serviceBinder.mCamera.getParameters();
					p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					serviceBinder.mCamera.setParameters(p);
					mBtnLed.setTag("led_closed");
					statusLed = false;
				}
				break;
			case R.id.focus:
				focusPopupWindow = new PopupWindow(MainActivity.this);
				focusPopupWindow.setOnDismissListener(new focusPopupWindowDismissListener());
				View focusPopupView = inflater.inflate(R.layout.focus_popupview, null);
				showPopupWindow(focusPopupWindow, focusPopupView, mSurfaceLayout, 90, 560, Gravity.NO_GRAVITY, 85, 240);
				break;
			// Same exit as the back key: stop recording, unbind, finish, then end the process.
			case R.id.back_btn:// 返回
				if (SKIN_STYLE == SKIN_BLUE) {
					mBtnBack.setBackgroundResource(R.drawable.back_blue_selector);
				}
				closeAllPopupWindow();
				isKeyBackPressed = true;
				if(serviceBinder != null){
					serviceBinder.stopRecord();
				}
				unbindService(connection);
				MainActivity.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				break;

			case R.id.capture_live:

				StartOrStop();
				// Set on any press of the live button, stop included; the share buttons only check
				// this flag.
				isShooting = true;
				break;

			case R.id.reverse:
				V5Log.i(TAG, "*******************************reverse camera****************************");
				// Picks the switching routine by SDK level and model, matching the checks in
				// setCameraInfoView that decide whether the button is enabled.
				if(MyPhoneInfo.sdkVersion>=9){
					reverseCamera();
				}else if(MyPhoneInfo.phoneModel.equals(MyPhoneInfo.SUMSUNGI900)){//I9000
					reverseCameraI900();
				}else if(MyPhoneInfo.phoneModel.contains("HTC")){
					reverseCameraHtcWF();
				}
				break;

			case R.id.share: // 分享
				// Refreshes bindStatus before the popup opens. The reply is asynchronous, so a
				// quick tap on the share button can still see the old value.
				getSnsBindsInfo();
				sharePopupWindow = new PopupWindow(MainActivity.this);
				sharePopupWindow.setOnDismissListener(new sharePopupWindowDismissListener());
				View sharePopupView = inflater.inflate( R.layout.share_popupview, null);
				showPopupWindow(sharePopupWindow, sharePopupView, mSurfaceLayout, 150, 280, Gravity.NO_GRAVITY, 370, 160);
				break;
			case R.id.sms_btn:
				// Opens the SMS composer with a watch link built from PersonalInfo.mResId.
				if(isShooting){
					String smsExtra = "我正在用拍立播进行视频直播，观看地址:http://203.0.113.10/res/viewRes.do?id="
							+ PersonalInfo.mResId;
					Uri uri = Uri.parse("smsto://123456");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.putExtra("sms_body", smsExtra);
					it.setType("vnd.android-dir/mms-sms");
					startActivity(it);
				}else{
					Toast.makeText(MainActivity.this, "你还未拍摄任何视频。", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.sina_btn:
				if(isShooting){
					V5Log.i(TAG, "==========>bindStatus = "+ bindStatus);
					// When already bound, it sends the share request to mnHandler. Otherwise it
					// opens the OAuth activity with the bind URL followed by the session id.
					if ("已绑定".equals(bindStatus)) {
						action = "CreateVideoInfo";
						mSnsInfo.mIsSnsToSina = "true";
						V5Log.i("SnsBindsInfo", "========bindsina========sendAction");
						mJson.doAction(mSnsInfo, mnHandler);
					} else {
						Intent intent = new Intent(MainActivity.this, WbOauthActivity.class);
						intent.putExtra("oauthUrl", ConstString.sinaWbBindUrl + PersonalInfo.mSid);
						V5Log.i(TAG, "sinaWbBindUrl: "+ ConstString.sinaWbBindUrl);
						startActivity(intent);
					}
				}else{
					Toast.makeText(MainActivity.this, "你还未拍摄任何视频。", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.message:
				// Opening the popup also enables polling and clears the badge. The auto-close
				// thread then hides it after 10 s if nothing new arrives.
				isMsgBtnClicked = !isMsgBtnClicked;
				V5Log.i(TAG, "isMsgBtnClicked:"+isMsgBtnClicked);
				messageNumTips = 0;
				mTextMessageTips.setText(messageNumTips+"");
				mTextMessageTips.setVisibility(View.INVISIBLE);
				if(msgPopupWindow == null || !msgPopupWindow.isShowing()){
					msgPopupWindow = new PopupWindow(MainActivity.this);
					msgPopupWindow.setOnDismissListener(new msgPopupWindowDismissListener());
					View msgPopupView = inflater.inflate( R.layout.msg_popupview, null);
					showPopupWindow(msgPopupWindow, msgPopupView, mSurfaceLayout, 164, 560, Gravity.NO_GRAVITY, 95, 300);
				}
				new CloseMsgPopupWindowThread().start();
			
				break;
			case R.id.msg_send_btn:
				// Sending needs an active live, and the comment is submitted only once resUuid
				// exists. The "liveIssue" branch in nHandler takes no action on the reply.
				if(liveStatus){
				V5Log.i(TAG, "titleinputfinish");
				action = "CreateVideoInfo";
				V5Log.i(TAG, "resUuid:" + resUuid);
				isMsgEditTextTouched = false;
					V5Log.i("msg", "msg:"+msgEditText.getText().toString()+"111");
					if (msgEditText.getText() != null && !msgEditText.getText().toString().equals("")) {
						if (resUuid == null) {
							 iSendMsg = msgEditText.getText().toString();
						} else {
							
							iSendMsg = msgEditText.getText().toString();
							V5Log.i("sumb", "iSendMsg:"+iSendMsg);
							mSubmitCommentInfo.mSubmitComment = iSendMsg;
							msgEditText.setText("");
							action = "liveIssue";
							mJson.doAction(mSubmitCommentInfo, nHandler);
						}
					} else {
						Toast.makeText(MainActivity.this, "发送内容不得为空,请重新发送", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(MainActivity.this, "您尚未直播，直播后可查看和发送评论。", Toast.LENGTH_SHORT).show();
				}
				
				break;
			case R.id.audio:
				isMute = !isMute;
				if(isMute){
					mBtnAudio.setBackgroundResource(R.drawable.audio_no);
				}else{
					
					mBtnAudio.setBackgroundResource(R.drawable.audio);
				}
				break;
			case R.id.zoom_add:
				V5Log.i(TAG, "zoom_add1111");
				V5Log.i(TAG, "progressCopy:"+progressCopy);
				// setProgress fires SeekBarListener, which applies the zoom; the bounds keep the
				// step within 0..mZoomMax.
				if(progressCopy<mZoomMax){
					V5Log.i(TAG, "zoom_add1122");
					progressCopy++;
					mSeekBarFocus.setProgress(progressCopy);
				}
				break;
			case R.id.zoom_minus:
				V5Log.i(TAG, "zoom_minus1111");
				V5Log.i(TAG, "progressCopy:"+progressCopy);
				if(progressCopy>0){
					V5Log.i(TAG, "zoom_minus1122");
					progressCopy--;
					mSeekBarFocus.setProgress(progressCopy);
				}
				break;
			default:
				break;
			}

		}

	}
	
	@Override
	protected void setSkinStyle(int skin_style) {
		V5Log.i(TAG, "======>setSkin:" + skin_style);
		switch (skin_style) {
		case SKIN_BLUE: // 蓝色
			V5Log.i(TAG, "======>setSkin箭头:blue");
			setQuality_btn.setBackgroundResource(R.drawable.quality_selector);
			setSave_btn.setBackgroundResource(R.drawable.quality_selector);
			setLocation_btn.setBackgroundResource(R.drawable.quality_selector);
			setAlertMsg_btn.setBackgroundResource(R.drawable.quality_selector);
			break;
		case SKIN_YELLOW: // 黄色
			V5Log.i(TAG, "======>setSkin箭头:yellow");
			
			break;

		default:
			break;
		}

	}
	
	/**
	 * Copies the flags onto the settings toggles. The skin toggle is checked for any skin other
	 * than blue.
	 */
	void settingSetChecked(){
		V5Log.i(TAG, "isVideoHighQuality = "+isVideoHighQuality);
		if (!isVideoHighQuality) {
			setQuality_btn.setChecked(false);
		} else {
			setQuality_btn.setChecked(true);
		}
		
		if (SKIN_STYLE == SKIN_BLUE) {
			setSkin_btn.setChecked(false);
		} else {
			setSkin_btn.setChecked(true);
		}
		if (!isSavetoServer) {
			setSave_btn.setChecked(false);
		} else {
			setSave_btn.setChecked(true);
		}
		if (!isAutoShowMsg) {
			isAutoShowMsg = false;
			setAlertMsg_btn.setChecked(false);
		} else {
			isAutoShowMsg = true;
			setAlertMsg_btn.setChecked(true);
		}
		if (!isLocationPublic) {
			setLocation_btn.setChecked(false);
		} else {
			setLocation_btn.setChecked(true);
		}
	}
	
	/**
	 * Sends the current title and the place, or an empty place when location is private. The reply
	 * goes to mHandler, not nHandler.
	 */
	void submitLocationStatusToServer() {
		if(isLocationPublic){	
			action = "CreateVideoInfo";
			mInsertVideoInfo.mResName = videoTitle;
			mInsertVideoInfo.mPlace = address;
			mJson.doAction(mInsertVideoInfo, mHandler);
		}else{
			action = "CreateVideoInfo";
			mInsertVideoInfo.mResName = videoTitle;
			mInsertVideoInfo.mPlace = "";
			mJson.doAction(mInsertVideoInfo, mHandler);
		}
	}

	/**
	 * Any stored value other than "false", a missing key included, reads as true, so every switch
	 * defaults to on.
	 */
	void getLastSettings(){
		if("false".equals(mySharedPreference.getValueByKey("IsVideoHighQuality"))){
			isVideoHighQuality = false;
		}else{
			isVideoHighQuality = true;
		}
		if("false".equals(mySharedPreference.getValueByKey("IsAutoShowMsg"))){
			isAutoShowMsg = false;
		}else{
			isAutoShowMsg = true;
		}
		if("false".equals(mySharedPreference.getValueByKey("IsSavetoServer"))){
			isSavetoServer = false;
		}else{
			isSavetoServer = true;
		}
		if("false".equals(mySharedPreference.getValueByKey("IsLocationPublic"))){
			isLocationPublic = false;
		}else{
			isLocationPublic = true;
		}
	}
	/**
	 * Clearing both flags lets the next GetMsgThread run end the chain unless isAutoShowMsg is on,
	 * and lets a later popup close on its own again.
	 */
	class msgPopupWindowDismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {
			mBtnMsg.setBackgroundResource(R.drawable.msg);
			isMsgBtnClicked = false;
			isMsgEditTextTouched = false;
		}
	}

	class titlePopupWindowDismissListener implements PopupWindow.OnDismissListener {

		@Override

		public void onDismiss() {
			mBtnTitle.setBackgroundResource(R.drawable.title);
		}
	}

	class sharePopupWindowDismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {

			mBtnShare.setBackgroundResource(R.drawable.share);
		}
	}

	class focusPopupWindowDismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {

			mBtnFocus.setBackgroundResource(R.drawable.focus);
		}
	}


	/**
	 * Re-attaches the preview to the possibly new holder and restarts it; failures while attaching
	 * are ignored.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		try {
			serviceBinder.mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
            
		}
		Start(); // 开始预览
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			V5Log.i("camera", (serviceBinder.mCamera == null)+"");
			serviceBinder.mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			
			e.printStackTrace();

		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Starts the service camera's preview when it has one; serviceBinder itself must not be null.
	 */
	public void Start() {
		if (serviceBinder.mCamera != null) {
			serviceBinder.mCamera.startPreview();
		}
	}

	/**
	 * For models below SDK 9 that need special parameters. It releases the current camera, reopens
	 * the default one, and asks the service to configure it with 2 for front (shown rotated 270)
	 * or 1 for back. isFront flips even if the open fails.
	 */
	public void reverseCameraI900(){
		serviceBinder.mCamera.stopPreview();// 停掉原来摄像头的预览
		serviceBinder.mCamera.setPreviewCallback(null);
		serviceBinder.mCamera.release();// 释放资源
		serviceBinder.mCamera = null;// 取消原来摄像头
		
		if (!isFront) { // 如果为后
			if (SKIN_STYLE == SKIN_BLUE) {
				mBtnReverse.setBackgroundResource(R.drawable.reverse_click_blue);
			} else {
				mBtnReverse.setBackgroundResource(R.drawable.reverse_click_ye);
			}
			try {
				serviceBinder.mCamera = Camera.open();
				serviceBinder.mCamera.setDisplayOrientation(270); // 设置显示方向
				serviceBinder.setCameraParametersI9000(serviceBinder.mCamera,2);

			} catch (RuntimeException exception) {

				exception.printStackTrace();
			}
			isFront = true; // 改为前置
		} else {
			mBtnReverse.setBackgroundResource(R.drawable.reverse); // 翻转图标的改变
			try {
				serviceBinder.mCamera = Camera.open();
				serviceBinder.setCameraParametersI9000(serviceBinder.mCamera,1);
			} catch (RuntimeException exception) {
				
				exception.printStackTrace();
			}

			isFront = false;
		}
		try {
			serviceBinder.mCamera.startPreview(); // 打开预览
			serviceBinder.mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Same switch for HTC models, passing "secondary" for the front camera and "main" for the back
	 * camera to the service's parameter routine.
	 */
	public void reverseCameraHtcWF(){
		serviceBinder.mCamera.stopPreview();// 停掉原来摄像头的预览
		serviceBinder.mCamera.setPreviewCallback(null);
		serviceBinder.mCamera.release();// 释放资源
		serviceBinder.mCamera = null;// 取消原来摄像头
		
		if (!isFront) { // 如果为后
			if (SKIN_STYLE == SKIN_BLUE) {
				mBtnReverse.setBackgroundResource(R.drawable.reverse_click_blue);
			} else {
				mBtnReverse.setBackgroundResource(R.drawable.reverse_click_ye);
			}
			try {
				serviceBinder.mCamera = Camera.open();
				serviceBinder.setCameraParametersHtcWF(serviceBinder.mCamera,"secondary");
			} catch (RuntimeException exception) {
				exception.printStackTrace();
			}
			isFront = true; // 改为前置
		} else {
			mBtnReverse.setBackgroundResource(R.drawable.reverse); // 翻转图标的改变
			try {
				serviceBinder.mCamera = Camera.open();
				serviceBinder.setCameraParametersHtcWF(serviceBinder.mCamera,"main");
			} catch (RuntimeException exception) {
				exception.printStackTrace();
			}
			isFront = false;
		}
		try {
			serviceBinder.mCamera.startPreview(); // 打开预览
			serviceBinder.mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless there is more than one camera. It releases the current camera, then
	 * opens a camera whose facing is the opposite of isFront, applies the service's parameters and
	 * restarts the preview on the current holder.
	 */
	public void reverseCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		if (cameraCount > 1) {
			if (serviceBinder.mCamera != null) { // 上次打开失败时已没有摄像头
				serviceBinder.mCamera.stopPreview();// 停掉原来摄像头的预览
				serviceBinder.mCamera.setPreviewCallback(null);
				serviceBinder.mCamera.release();// 释放资源
				serviceBinder.mCamera = null;// 取消原来摄像头
			}
			
			if (!isFront) { // 如果为后
				// The LED is disabled while the front camera is active and enabled again when
				// switching back.
				mBtnLed.setClickable(false);
				for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
					Camera.getCameraInfo(camIdx, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						if (SKIN_STYLE == SKIN_BLUE) {
							mBtnReverse.setBackgroundResource(R.drawable.reverse_click_blue);
						} else {
							mBtnReverse.setBackgroundResource(R.drawable.reverse_click_ye);
						}
						try {
							serviceBinder.mCamera = Camera.open(camIdx);
						} catch (RuntimeException exception) {
							exception.printStackTrace();
						}
					}
					isFront = true; // 前置
				}
			} else {
				mBtnLed.setClickable(true);
				mBtnReverse.setBackgroundResource(R.drawable.reverse); // 翻转图标的改变
				for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
					Camera.getCameraInfo(camIdx, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						try {
							serviceBinder.mCamera = Camera.open(camIdx);
						} catch (RuntimeException exception) {
							exception.printStackTrace();
						}
					}

				}
				isFront = false;
			}

			// mCamera stays null here when no camera could be opened; the next reverse press skips
			// the release step because of the null check above.
			if (serviceBinder.mCamera == null) { // 摄像头被占用等原因打开失败
				Toast.makeText(MainActivity.this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
				return;
			}
			serviceBinder.setCameraParameters(serviceBinder.mCamera);
			try {
				serviceBinder.mCamera.startPreview(); // 打开预览
				serviceBinder.mCamera.setPreviewDisplay(mSurfaceHolder);
			} catch (IOException e) {
	
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stops the preview; with flag true it also releases the camera and clears the service field,
	 * so Start then does nothing until a camera is opened again.
	 */
	public void Stop(boolean flag) {
		if (serviceBinder.mCamera != null) {
			serviceBinder.mCamera.stopPreview();
			if(flag){
				serviceBinder.mCamera.release();
				serviceBinder.mCamera = null;
			}
		}
	}
	
	/**
	 * Blocking GET on the polling thread. The URL is the whole toJson output, and the read timeout
	 * is 30 s. The body is decoded with the platform default charset, and fromJson updates the
	 * shared info object that the UI thread reads afterwards.
	 */
	void getComm() throws Exception {
		
		url = new URL(mDetailedResMsgInfo.toJson());
		Log.i("Json", "url:" + url.toString());
		Log.i("Json", "myInfo.getMethod():" + mDetailedResMsgInfo.getMethod());
		conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(30 * 1000);
		conn.setRequestMethod("GET");
		int code = conn.getResponseCode();
		V5Log.i("aa", "receiveJsonString11111");
		InputStream inStream = conn.getInputStream();
		V5Log.i("aa", "receiveJsonString11112");
		byte[] data = StreamTool.readInputStream(inStream);
		V5Log.i("aa", "receiveJsonString11113");
		String responseText = new String(data);
		V5Log.i("aa", "receiveJsonString:" + responseText);
		JSONObject dataJson = new JSONObject(responseText);
		V5Log.i("aa", "receiveJsonString: fromJson before");
		mDetailedResMsgInfo.fromJson(dataJson);
		V5Log.i("aa", "receiveJsonString: fromJson before1111111");

	}
	
	
	/**
	 * fullScreen is always false, so playback runs through an embedded controller. A controller
	 * that is already playing is left alone; an idle one is reused with the new URL and
	 * initialised again.
	 */
	void clickPlay() {
		Bundle bundle = new Bundle();
		String url = playUrl;
		bundle.putString("url", url);
		bundle.putBoolean("autoStart", true);
		bundle.putBoolean("onStopedReturn", true);
		bundle.putBoolean("showControlBar", false);
		boolean fullScreen = false;
		Log.i("clickPlay", "enter here");
		if (fullScreen) {
			Intent intent = new Intent(this, FFPlayerActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			Log.i("clickPlay", "start play url=" + url);
			if (playerController != null){
				Log.i("clickPlay", "playerController!=null");
				if(playerController.isPlaying()){
					return;
				}
			}else{
				Log.i("clickPlay", "create new FFPlayerController");
				playerController = new FFPlayerController(null, null, true);
				
			}
			Log.i("clickPlay", "start play url2=" + url);
			playerController.setUrl(url);
			
			playerController.setAutoStart(bundle.getBoolean("autoStart"));
			playerController.setShowControlBar(bundle.getBoolean("showControlBar"));
			playerController.setFfPlayerListener(this);
			playerController.init();
			playerController.start();
		}
	}

	
	@Override
	public void onPlayConnected() {
		Log.d(TAG, "connect to server succeed.");
	}

	
	@Override
	public void onPlayError(int error) {
		Log.d(TAG, "play error code = " + error);
		if (FFPlayer.ERR_CONNECT_FAIL == error) {
			Log.d(TAG, "connect to server fail.");
		} else if (FFPlayer.ERR_FILE_NOT_FOUND == error) {
			Log.d(TAG, "file not found.");
		} else if (FFPlayer.ERR_READ_DATA_ERROR == error) {
			Log.d(TAG, "read data error.");
		}
	}

	
	@Override
	public void onPlayStoped() {
		Log.d(TAG, "play stoped");
	}

	

	@Override
	public void onVideoFrameUpdate(AVPacket packet) {
		
	}

	@Override
	public void onAVMetadata(AVMetadata meta) {
		
	}
	/**
	 * While animationFlag is set, it posts an icon frame every second. When
	 * intercomBtnAnimationThreadFlag is cleared, it clears animationFlag and posts a single
	 * stopIntercom.
	 */
	class IntercomBtnAnimationThread extends Thread{
		@Override
		public void run() {
			while(true){
				if(animationFlag){
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(intercomBtnAnimationThreadFlag){
						Bundle bundle = new Bundle();
						bundle.putString("status", "1");
						Message msg = new Message();
						msg.setData(bundle);
						msg.what = 1;
						msg.obj = "intercomBtnAnimation";
						nHandler.sendMessage(msg);
					}else{
						animationFlag = false;
						intercomBtnAnimationThreadFlag = false;
						nHandler.obtainMessage(1, "stopIntercom").sendToTarget();
					}
				}
			}
			
		}
		
	}
	
	public int intercomIconIndex = -1;
	/**
	 * Cycles the icon through frames 0 to 4. At index 4 it resets to -1 and the increment gives 0,
	 * so the order is 0, 1, 2, 3, 4, 0 and so on.
	 */
	void intercomBtnAnimation(){
		if(intercomIconIndex == 4){
			intercomIconIndex = -1;
		}
		intercomIconIndex++;
		if(!intercomBtnAnimationThreadFlag){
			mBtnIntercom.setBackgroundResource(R.drawable.intercom);
		}else{
			switch (intercomIconIndex) {
			case 0:
				if (SKIN_STYLE == SKIN_BLUE) {
					mBtnIntercom.setBackgroundResource(R.drawable.intercom_click0_blue);
				} else {
					mBtnIntercom.setBackgroundResource(R.drawable.intercom_click0_ye);
				}
				break;
			case 1:
				if (SKIN_STYLE == SKIN_BLUE) {
					mBtnIntercom.setBackgroundResource(R.drawable.intercom_click1_blue);
				} else {
					mBtnIntercom.setBackgroundResource(R.drawable.intercom_click1_ye);
				}
				break;
			case 2:
				if (SKIN_STYLE == SKIN_BLUE) {
					mBtnIntercom.setBackgroundResource(R.drawable.intercom_click2_blue);
				} else {
					mBtnIntercom.setBackgroundResource(R.drawable.intercom_click2_ye);
				}
				break;
			case 3:
				if (SKIN_STYLE == SKIN_BLUE) {
					mBtnIntercom.setBackgroundResource(R.drawable.intercom_click3_blue);
				} else {
					mBtnIntercom.setBackgroundResource(R.drawable.intercom_click3_ye);
				}
				break;
			case 4:
				if (SKIN_STYLE == SKIN_BLUE) {
					mBtnIntercom.setBackgroundResource(R.drawable.intercom_click4_blue);
				} else {
					mBtnIntercom.setBackgroundResource(R.drawable.intercom_click4_ye);
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Applies every progress change, from the user or from the zoom buttons, straight to the
	 * service camera's zoom and stores it in progressCopy.
	 */
	class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	    public void onStopTrackingTouch(SeekBar seekBar) {

	    }

	    public void onStartTrackingTouch(SeekBar seekBar) {

	    }

	    public void onProgressChanged(SeekBar seekBar, int progress,
	            boolean fromUser) {
	    	progressCopy = progress;
	    	Camera.Parameters p = serviceBinder.mCamera.getParameters();
	        p.setZoom(progress);
	        serviceBinder.mCamera.setParameters(p);
	        V5Log.i("Zoom", "progress:"+progress);
	    }
	}
}
