/*
 * Bound Android service that opens the camera, picks the preview sizes whose pixel area is nearest
 * 352×288 and 640×480, and hands every preview frame to an FFRecorder. onCreate measures the
 * supported sizes and builds the recorder. It then calls setCameraParameters, which chooses the
 * high or common size from the IsVideoHighQuality preference. Clients bind through MyBinder to
 * reach the instance and then drive startRecord and stopRecord; while recording, onPreviewFrame
 * adds to the public mFps and mKBs counters. onDestroy stops any recording, removes notification 0
 * and releases the camera.
 */
package com.rensalia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.solrofen.plbce.utility.MySharedPreference;
import com.solrofen.plbce.utility.Util;
import com.v5.android.stream.FFRecorder;
import com.v5.android.stream.FFRecorderListener;

import java.util.List;

public class CameraService extends Service implements Camera.PreviewCallback, FFRecorderListener {


	private MyBinder binder = new MyBinder();

	public IBinder onBind(Intent arg) {
		return binder;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returned from onBind so a client in the same process can reach the service object and call
	 * its public methods directly.
	 */
	public class MyBinder extends Binder {
		public CameraService getService() {
			return CameraService.this;
		}
	}

	public void onCreate() {
		super.onCreate();
		mySharedPreference=new MySharedPreference(this);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Camera.open() with no id opens the first back-facing camera, which stays held until
		// onDestroy releases it.
		mCamera = Camera.open();
		mCameraParameters = mCamera.getParameters();
		List<Camera.Size> supportedPreviewSizes = mCameraParameters.getSupportedPreviewSizes();
		// Each entry is the pixel area of the matching supported size, e.g. 640×480 gives 307200,
		// so sizes are compared by area only and aspect ratio plays no part.
		int cameraPreviewSize[]=new int[supportedPreviewSizes.size()];
		for(int i=0;i<supportedPreviewSizes.size();i++){
			Camera.Size mSize=supportedPreviewSizes.get(i);
			Log.i("cameraPreviewSize", "supportedPreviewSizes height:"+mCameraParameters.getSupportedPreviewSizes().get(i).height +"  width:"+mCameraParameters.getSupportedPreviewSizes().get(i).width);
			cameraPreviewSize[i]=mSize.height*mSize.width;
		}
		int approximateCommonValue=Util.getApproximateValue(cameraPreviewSize,COMMON_WIDTH_HEIGHT);
		int approximateHighValue=Util.getApproximateValue(cameraPreviewSize,HIGH_WIDTH_HEIGTH);
		
		Log.i("getApproximateValue", "approximateCommonValue:"+approximateCommonValue+"  approximateHighValue:"+approximateHighValue);
		
		// Matches the returned areas back to sizes: if several sizes share an area the last one
		// wins, and if none matches the width and height stay 0.
		for(int i=0;i<supportedPreviewSizes.size();i++){
			Camera.Size mSize=supportedPreviewSizes.get(i);
			if(approximateCommonValue==(mSize.height*mSize.width)){
				commonVideoWidth=mSize.width;
				commonVideoHeight=mSize.height;
			}
			if(approximateHighValue==(mSize.height*mSize.width)){
				highVideoWidth=mSize.width;
				highVideoHeight=mSize.height;
			}
		}
		
		Log.i("getApproximateValue", "commonVideoWidth:"+commonVideoWidth+ " commonVideoHeight:"+commonVideoHeight);
		Log.i("getApproximateValue", "highVideoWidth:"+highVideoWidth+ " highVideoHeight:"+highVideoHeight);
		
		// Must exist before setCameraParameters runs, since that method calls
		// ffRecorder.setVideoSize.
		ffRecorder = new FFRecorder(null,this, true);
		setCameraParameters(mCamera);
	}
	
	public int getDropFrameCount() {
		return ffRecorder.getVideoFrameDropCount();
	}
	
	public int getFrameCount() {
		return ffRecorder.getVideoFrameCount();
	}

	public void startRecord(String fileName) {
		startRecord(fileName, null);
	}
	
	/**
	 * Does nothing while a recording is already running; the current videoWidth and videoHeight
	 * are reapplied first so the size chosen by setCameraParameters takes effect.
	 */
	public void startRecord(String fileName, String recAddr) {
		if (ffRecorder != null && !ffRecorder.isRecording()) {
			ffRecorder.setVideoSize(videoWidth, videoHeight, videoWidth, videoHeight);
			ffRecorder.startRecord(fileName, recAddr);
		}
	}

	public void stopRecord() {
		if (ffRecorder != null) {
			ffRecorder.stopRecord();
		}
	}


	public void onDestroy() {
		super.onDestroy();
		if (ffRecorder != null && ffRecorder.isRecording()) {
			ffRecorder.stopRecord();
			ffRecorder = null;
		}
		nm.cancel(0);
		if (mCamera != null) {
			// The preview callback is cleared before release so no more frames reach
			// onPreviewFrame once the camera is gone.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	private MySharedPreference mySharedPreference;
	private int currentPreviewSize;
	private int lastPreviewSize;
	private int previewSizePlus = 0;
	/**
	 * Any stored value other than the exact string "true", including a missing one, selects the
	 * common size. For example, with high quality on and a 640×480 match, both the recorder and
	 * the preview are set to 640×480 at a requested 15 fps, and this service becomes the preview
	 * callback.
	 */
	public void setCameraParameters(Camera camera) {
		String isHasState=mySharedPreference.getValueByKey("IsVideoHighQuality");
		if("true".equals(isHasState)){
			videoHeight=highVideoHeight;
			videoWidth=highVideoWidth;
		}else {
			videoHeight=commonVideoHeight;
			videoWidth=commonVideoWidth;
		}
		Log.i("cameraPreviewSize", "CameraService:"+videoWidth+"*"+videoHeight);
		
		ffRecorder.setVideoSize(videoWidth, videoHeight, videoWidth, videoHeight);
		
		mCameraParameters = camera.getParameters();
		mCameraParameters.setPreviewFrameRate(15);
		mCameraParameters.setPreviewSize(videoWidth, videoHeight);
		camera.setParameters(mCameraParameters);
		camera.setPreviewCallback(this);
	}
	
	/**
	 * Keeps the current videoWidth and videoHeight and sets a 20 fps preview with the keys
	 * camera-id and orientation, landscape scene mode and 270° rotation; unlike
	 * setCameraParameters it leaves the recorder's size unchanged.
	 */
	public void setCameraParametersI9000(Camera camera,int camera_id) {
		mCameraParameters = camera.getParameters();
		mCameraParameters.setPreviewFrameRate(20);
		mCameraParameters.setPreviewSize(videoWidth, videoHeight);
		mCameraParameters.set("camera-id",camera_id);
		mCameraParameters.set("orientation", "landscape");
		mCameraParameters.setSceneMode("landscape");
		mCameraParameters.setRotation(270);
		camera.setParameters(mCameraParameters);
		camera.setPreviewCallback(this);
	}
	/**
	 * Same pattern with the keys rotation and video_input, taking the camera id as a string.
	 */
	public void setCameraParametersHtcWF(Camera camera,String camera_id) {
		mCameraParameters = camera.getParameters();
		mCameraParameters.setPreviewFrameRate(20);
		mCameraParameters.setPreviewSize(videoWidth, videoHeight);
		mCameraParameters.set("rotation", 270);
		mCameraParameters.set("video_input",camera_id);
		camera.setParameters(mCameraParameters);
		camera.setPreviewCallback(this);
	}
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Every frame reaches the recorder; the counters move only while it reports recording.
		ffRecorder.onPreviewFrame(data, camera);
		// 每秒的帧数和字节数，由MainActivity读取后清零
		if (ffRecorder.isRecording()) {
			mFps++;
			mKBs += data.length;
		}
	}

	/**
	 * Used until setCameraParameters overwrites it with the common or high match.
	 */
	public int videoWidth = 352;
	public int videoHeight = 288;
	
	public int commonVideoWidth=0;
	public int commonVideoHeight=0;
	public int highVideoWidth=0;
	public int highVideoHeight=0;
	private final static int COMMON_WIDTH_HEIGHT=352*288;
	private final static int HIGH_WIDTH_HEIGTH=640*480;
	
	public Camera mCamera;
	public Camera.Parameters mCameraParameters;
	FFRecorder ffRecorder;
	public NotificationManager nm;
	public int notification_id = 123;

	public long mVideoStartTime;
	public DataOutput mDataOutput;
	
	public long mEncode = 0;
	public int mFps = 0;
	public int mKBs = 0;
	
	public void showNotification(int icon_id, String tickertext, String title,
			String content) {
		Notification notification = new Notification(icon_id, tickertext, System.currentTimeMillis());
        
        notification.defaults = Notification.DEFAULT_VIBRATE;	//震动
		
		// Tapping the notification opens MainActivity; it is posted under id 0, the id onDestroy
		// cancels.
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);   


		notification.setLatestEventInfo(this, title, content,
				contentIntent);
		
		nm.notify(0, notification);
	}

	public void onRecordConnected() {
		Log.i("FFRecorder-CameraService", "onRecordConnected");
	}

	public void onRecordError(int err) {
		Log.i("FFRecorder-CameraService", "onRecordError:" + err);
	}

	public void onRecordStoped() {
		Log.i("FFRecorder-CameraService", "onRecordStoped");
	}
}
