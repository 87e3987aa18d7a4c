/*
 * Gets an image from either the camera or the gallery and passes its file path to
 * UploadingPicActivity as the "headiconname" extra. A camera capture uses request 1: onClick
 * builds a timestamped file in external storage and keeps its path in `path`, which is saved in
 * the instance state so it survives recreation while the camera is open. A gallery pick uses
 * request 2, and the returned content Uri is turned into a file path through the MediaStore DATA
 * column. A result code of 0 is ignored, and any failure while handling a result ends in a toast.
 */
package com.solrofen.plbce.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solrofen.plbce.R;
import com.solrofen.plbce.utility.Json;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadPicActivity extends ComposedStyleActivity implements
		View.OnClickListener {

	Button mCameraButtono;
	Button mGalleryButtono;
	/**
	 * Holds the camera output path; it is cleared and refilled for each capture and read back for
	 * request 1.
	 */
	public StringBuffer path = new StringBuffer();
	/**
	 * Static; onClick sets it to 10000, and it is otherwise only logged.
	 */
	static int captureFlag = 10;
	public String headiconname;
	Json mJson = new Json();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获得视图实例
		setContentView(R.layout.upload_pic);
		// 拍照期间界面可能被系统回收，恢复保存的照片路径
		if (savedInstanceState != null)
			path.append(savedInstanceState.getString("path"));
		// 获得实例
		initialization();
		mCameraButtono = (Button) findViewById(R.id.camerabutton);
		mGalleryButtono = (Button) findViewById(R.id.phonegallerybutton);
		mCameraButtono.setOnClickListener(this);
		
		mGalleryButtono.setOnClickListener(new View.OnClickListener() {
			@Override
			// 按钮单击事件
			public void onClick(View v) {
				// 获得相册图片
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				// 跳转至系统数据选择器
				Intent destIntent = Intent.createChooser(intent, " 选择档案 ");
				// 对向系统选择器返回数据
				startActivityForResult(destIntent, 2);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", path.toString());
	}

	@Override
	protected void onResume() {
		setSkinStyle(getSkinStyle());
		super.onResume();
	}

	protected void initialization() {
		mBtLeftArrow = (ImageButton) findViewById(R.id.left_arrow);
		mBtLeftArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/*
	 * 读取Uri中的图片路径
	 */
	protected String getAbsoluteImagePath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("debug", "path01" + this.path);
		Log.i("debug", "path aaaaaaaaa1" + requestCode);

		// 0 is RESULT_CANCELED, for example when the user backs out of the camera or picker.
		if (resultCode == 0)
			return;
		try {
			// The camera returns no data here, so the path comes from `path`, which was set before
			// the capture or restored in onCreate.
			if (requestCode == 1) {
				// 创建意图
				Intent intent = new Intent();
				intent.setClass(this, UploadingPicActivity.class);
				Log.i("debug", "path01" + this.path);
				Log.i("debug", "path aaaaaaaaa" + captureFlag);
				intent.putExtra("headiconname", this.path.toString());
				// 启动意图
				startActivity(intent);
			}
			if (requestCode == 2) {
				// data can be null, which throws and lands in the catch.
				Uri uri = data.getData();
				String path = getAbsoluteImagePath(uri);
				Intent intent = new Intent();
				Log.i("debug", "path01" + path);
				intent.setClass(this, UploadingPicActivity.class);
				intent.putExtra("headiconname", path);
				// 启动意图
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();

			Log.v("debug", "capture exception " + e.getMessage());
			Toast.makeText(this, "未能取得图片,请重试", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {

		captureFlag = 10000;
		// 创建意图
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		SimpleDateFormat tempDate = new SimpleDateFormat("yyyyMMddHHmmss");
		String datetime = tempDate.format(new Date());// 取得当前系统时间

		// The file name is 14 timestamp digits (yyyyMMddHHmmss) followed by camera.jpg, so
		// captures taken in different seconds never collide.
		headiconname = datetime + "camera.jpg";

		// 清空path
		path.delete(0, path.length());
		// 添加参数值
		path.append(Environment.getExternalStorageDirectory() + "/" + headiconname);
		// 创建File类对象
		File out = new File(Environment.getExternalStorageDirectory(),
				headiconname);
		Log.v("debug", "headicon path is " + headiconname);
		Log.i("debug", "path00 " + path);
		// 创建Uri资源地址
		Uri uri = Uri.fromFile(out);
		// 向意图添加图片地址
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// 启动意图
		startActivityForResult(intent, 1);
	}
}
