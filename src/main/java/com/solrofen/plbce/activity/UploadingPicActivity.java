/*
 * Shows a picture chosen by file path, lets the user type a title for it and uploads it on a
 * background thread. onCreate decodes the file at reduced size, fits it within 480 by 840 pixels
 * and shows it, then opens a title dialog whose answer lands in mPicName. Pressing the upload view
 * shows a progress dialog and starts a thread that fills mUploadVideoInfo, posts it and hands the
 * JSON status string to mHandler. mHandler runs on the main thread, closes the dialog and reports
 * the result. The scaled bitmap is recycled on success and in onDestroy.
 */
package com.solrofen.plbce.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.entity.UploadVideoInfo;
import com.solrofen.plbce.utility.Json;

/**
 * 描述： 图片上传界面
 * 
 */
public class UploadingPicActivity extends ComposedStyleActivity {
	Json mJson = new Json();
	UploadVideoInfo mUploadVideoInfo = new UploadVideoInfo();
	ProgressDialog dialog;
	ImageView mHeadIcon, mCameraButton;
	TextView mUserPicBacground;
	String mHeadIconName, mHeadIconPath, scaledHeadIcon, mPicName;
	private Bitmap scaledBitmap = null;
	/**
	 * Runs on the thread that created the activity, so it may dismiss the dialog and show toasts;
	 * the worker thread only sends the status string here. Only the status "LIVE" counts as
	 * success; null or any other value shows the failure toast.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			dialog.dismiss();
			Bundle b = msg.getData();
			if (b.getString("status") != null
					&& b.getString("status").equals("LIVE")) {
				Toast.makeText(UploadingPicActivity.this, "上传成功",
						Toast.LENGTH_SHORT).show();
				finish();
				// 回收图片
				if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
					scaledBitmap.recycle();
				}
			} else {
				Toast.makeText(UploadingPicActivity.this, "上传失败，请稍后重试",
						Toast.LENGTH_SHORT).show();

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The file path comes from the launching intent; it is read before super.onCreate but only
		// used afterwards.
		mHeadIconName = getIntent().getStringExtra("headiconname");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploading_pic);
		initialization();
		// Session values are loaded from preferences only when they are not already in memory,
		// with "default" used for any missing key.
		if (PersonalInfo.mSid == null) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					"itcast", Context.MODE_PRIVATE);
			PersonalInfo.mSid = sharedPreferences.getString("sid", "default");
			PersonalInfo.mResRange = sharedPreferences.getString("resRange",
					"default");

		}
		mCameraButton = (ImageView) findViewById(R.id.upload);
		try {

			mHeadIcon = (ImageView) findViewById(R.id.user_pic);
			mUserPicBacground = (TextView) findViewById(R.id.user_pic_background);
			Log.v("debug", "pathString = " + mHeadIconName);
			// With no path, onCreate returns here, so no image, no title dialog and no upload
			// click listener are set up.
			if (mHeadIconName == null || mHeadIconName.equals("")) {
				return;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes at one quarter of the width and height, so about a sixteenth of the pixels.
			opts.inSampleSize = 4;
			Bitmap b = BitmapFactory.decodeFile(mHeadIconName, opts);
			int width = b.getWidth();
			int height = b.getHeight();
			// Fits width to 480 first, then height to 840, keeping the aspect ratio: a decoded 960
			// by 2000 image becomes 480 by 1000, then 403 by 840.
			if (width > 480) {
				float sacleWidth = width / 480f;
				width = 480;
				height = (int) (height / sacleWidth);
			}
			if (height > 840) {
				float sacleHeight = height / 840f;
				height = 840;
				width = (int) (width / sacleHeight);
			}
			mUserPicBacground.setWidth(width);
			mUserPicBacground.setHeight(height);
			// The decoded bitmap is recycled right after scaling, so only scaledBitmap stays alive
			// and must be freed later.
			scaledBitmap = Bitmap.createScaledBitmap(b, width, height, false);
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
			mHeadIcon.setImageBitmap(scaledBitmap);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请输入标题");
			View view = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.modify_res_title, null);
			final EditText titleEdit = (EditText) view
					.findViewById(R.id.title_edit);
			builder.setView(view);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An empty title leaves mPicName as it was, which is null until a
							// title has been accepted.
							if (titleEdit.getText().length() == 0) {

								Toast.makeText(getApplicationContext(), "名称不能为空",
										Toast.LENGTH_SHORT).show();
							} else {
								mPicName = titleEdit.getText().toString();
							}
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create();
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("debug", " SettingGetHeadIconFromCameraActivity"
					+ e.getMessage());
		}
		mCameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog = ProgressDialog.show(UploadingPicActivity.this, "正在上传",
						"正在上传...", true);
				dialog.setCancelable(true);
				// postStream runs off the main thread; its result travels back only as a string in
				// the Bundle sent through mHandler.
				new Thread(new Runnable() {
					public void run() {
						mUploadVideoInfo.mResName = mPicName;
						mUploadVideoInfo.mPlace = "1234";
						mUploadVideoInfo.mFilePath = mHeadIconName;
						mUploadVideoInfo.postStream();
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("status",
								mUploadVideoInfo.getToJsonResult());
						msg.setData(b);
						mHandler.sendMessage(msg);
					}
				}).start();
			}

		});
	}

	/** 初始化成员变量 */
	protected void initialization() {
		mBtLeftArrow = (ImageButton) findViewById(R.id.left_arrow);
		mBtLeftArrow.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		setSkinStyle(getSkinStyle());
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		// Frees the bitmap unless the success path already recycled it; the isRecycled check
		// prevents a second recycle.
		if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
			scaledBitmap.recycle();
		}
		super.onDestroy();
	}
}
