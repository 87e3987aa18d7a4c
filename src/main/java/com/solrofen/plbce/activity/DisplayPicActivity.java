/*
 * Shows one picture named by the "imageUrl" extra. A worker thread takes the file from the /v5
 * folder of external storage, or downloads it there, decodes it into bmp and posts DOWNLOAD_OK to
 * mHandler. Failures post NO_SDCARD, and each download chunk posts UPDATE_PROGRESS. On the main
 * thread the handler fits the picture to the screen in bitmap, displays it and recycles bmp.
 * enlarge and narrow keep a cumulative scale and swap in a freshly scaled ImageView on each press.
 */
package com.solrofen.plbce.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solrofen.plbce.R;
import com.solrofen.plbce.utility.MulitPointTouchListener;
import com.solrofen.plbce.utility.Util;
import com.solrofen.plbce.utility.V5Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DisplayPicActivity extends Activity implements View.OnTouchListener,
		GestureDetector.OnGestureListener, View.OnClickListener {
	private Bitmap bmp, bitmap;
	private LinearLayout layoutImage;
	private ImageView mImageView;
	private GestureDetector mGestureDetector;
	private Button mEnlargeBtn, mNarrowBtn;
	/**
	 * Id of the zoomed view now in layoutImage. 0 means the original mImageView is still there;
	 * each zoom increments it, so new views get ids 1, 2, 3 and so on.
	 */
	private int id = 0;
	private FrameLayout layout1;
	private ProgressBar progressDialog;
	/**
	 * Screen size in DOWNLOAD_OK, then overwritten with the fitted bitmap size when the picture
	 * had to shrink. enlarge compares against these values.
	 */
	private int displayHeight ;
	private int displayWidth ;
	/**
	 * Cumulative zoom factors applied to bmp: times 1.25 per enlarge and times 0.8 per narrow, so
	 * enlarge followed by narrow returns to 1.0.
	 */
	private float scaleWidth = 1.f;
	private float scaleHeight = 1.f;
	private String TAG = "DisplayPicActivity";
	
	private static final int DOWNLOAD_OK = 0x20001;
	private static final int UPDATE_PROGRESS = 0x20002;
	private static final int NO_SDCARD = 0x20003;
	
	/**
	 * Built on the thread that creates the activity, so messages sent from the worker thread are
	 * handled on the main thread, where views may be changed.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DOWNLOAD_OK:
				
				Log.i(TAG, "================recieve Msg======================");
				// A null bmp means decoding failed. Returning here skips super.handleMessage and
				// leaves the progress bar visible.
				if (null == bmp) {
					Toast.makeText(getApplicationContext(), "下载图片失败", Toast.LENGTH_SHORT).show();
					return;
				}
				progressDialog.setVisibility(View.GONE);
				// 获得显示器的宽和高
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				displayWidth = dm.widthPixels;// 得到手机的宽度
				displayHeight = dm.heightPixels;// 得到手机的高度

				// 调整图片的大小
				if (bmp.getWidth() - displayWidth > 0 || bmp.getHeight() - displayHeight > 0) {
					// The side with the larger ratio to the screen sets the scale, e.g. 1600x900 on
					// 800x1280: width ratio 2.0, height 0.7, so scale 2.0 gives 800x450.
					boolean isWidthScale = ((float) bmp.getWidth() / displayWidth) >= ((float) bmp.getHeight() / displayHeight);
					double scale;
					scale = isWidthScale ?  ((float)bmp.getWidth() / displayWidth) : ((float)bmp.getHeight() / displayHeight);
					Log.i(TAG, "displayWidth===" + displayWidth);
					Log.i(TAG, "scale===" + scale);
					displayHeight = (int) (bmp.getHeight() / scale);
					displayWidth = (int) (bmp.getWidth() / scale);
					Log.i(TAG, "bmp.getWidth()===" + bmp.getWidth());
					Log.i(TAG, "bmp.getHeight()===" + bmp.getHeight());
					Log.i(TAG, "displayHeight===" + displayHeight);
					Log.i(TAG, "displayWidth===" + displayWidth);
					bitmap = Bitmap.createScaledBitmap(bmp, displayWidth, displayHeight, false);
				} else {
					// Pictures that already fit are copied at their own size, e.g. 600x400 on an
					// 800x1280 screen stays 600x400.
					bitmap = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), false);
				}
				Log.i(TAG, "scalebitmap===" + bitmap.getWidth());
				mImageView = (ImageView) findViewById(R.id.myImageView);
				ViewGroup.LayoutParams params = mImageView.getLayoutParams();
				// The view is sized to the full screen in pixels, whatever the bitmap size.
				params.width = dm.widthPixels;
				params.height = dm.heightPixels;
				// 设置宽高
				mImageView.setLayoutParams(params);
				mImageView.setImageBitmap(bitmap);

				mImageView.setOnTouchListener(new MulitPointTouchListener());
				mImageView.setLongClickable(true);
				layout1 = (FrameLayout) findViewById(R.id.layout1);
				layoutImage = (LinearLayout) findViewById(R.id.layoutImage);
				mEnlargeBtn = (Button) findViewById(R.id.enlarge_btn);
				mNarrowBtn = (Button) findViewById(R.id.narrow_btn);
				// Once the fitted copy exists the source is released; only bitmap stays, and
				// onDestroy recycles it.
				if (bmp != null && !bmp.isRecycled()) {//释放Bitmap
					bmp.recycle();
					bmp = null;
				}
				
				break;
			case UPDATE_PROGRESS:
				// Set by downloadVideoFromUrl: arg2 is the total length, arg1 the bytes received
				// so far.
				progressDialog.setMax(msg.arg2);
				progressDialog.setProgress(msg.arg1);
				break;
			// Posted whenever the file is neither cached nor downloaded, which covers HTTP and I/O
			// failures as well as unmounted storage.
			case NO_SDCARD:
				Toast.makeText(getApplicationContext(), "未发现存储设备", Toast.LENGTH_SHORT).show();
				
			}
			super.handleMessage(msg);
		}
	};

	private String imageUrls = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Content is set before super.onCreate, and the no-title request above must precede it.
		setContentView(R.layout.display_pic);

		super.onCreate(savedInstanceState);

		progressDialog = (ProgressBar) findViewById(R.id.progressbar);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Requires the intent to carry an "imageUrl" string extra.
		String imageUrl = bundle.getString("imageUrl");
		// Every "0.jpg" becomes "9.jpg", e.g. "img/p10.jpg" turns into "img/p19.jpg". The cache
		// filename below comes from this rewritten URL, here "p19.jpg".
		imageUrl = imageUrl.replace("0.jpg", "9.jpg");
		imageUrls = imageUrl;
		
		Log.i("DisplayPicActivity","imageUrl================ "+imageUrl);
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				
				String filename = imageUrls.substring(imageUrls.lastIndexOf("/") + 1);
				Log.i(TAG, "filename ====" + filename);
				
				// Short-circuit: the download runs only when Util.isPicExist returns false. Both
				// paths then read the same /v5 path.
				if (Util.isPicExist(filename) || downloadVideoFromUrl(imageUrls, filename)) {

					String path = Environment.getExternalStorageDirectory().toString() + "/v5/" + filename;
					Log.i(TAG, "path ====" + path);

					File file = new File(path);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					long lenth = file.length();
					Log.i(TAG, "lenth ====" + lenth);
					// Files over 1 MiB decode at a quarter per side, over 512 KiB at half,
					// otherwise at full size. A 700 KiB file gets 2, keeping a quarter of the
					// pixels.
					if (lenth > 1024 * 1024) {
						opts.inSampleSize = 4;
					} else if (lenth > 512 * 1024) {
						opts.inSampleSize = 2;
					} else {
						opts.inSampleSize = 1;
					}

					// bmp is written here on the worker thread and read by the handler only after
					// the message below is queued.
					bmp = BitmapFactory.decodeFile(path, opts);
					Message msg = new Message();
					msg.what = DOWNLOAD_OK;
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = NO_SDCARD;
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		// Both bitmaps are guarded by isRecycled, so one already released by the handler is
		// skipped.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
			bmp = null;
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Consumes every touch it receives and reveals both zoom buttons.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mEnlargeBtn.setVisibility(Button.VISIBLE);
		mNarrowBtn.setVisibility(Button.VISIBLE);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enlarge_btn:
			enlarge();
			break;
		case R.id.narrow_btn:
			narrow();
			break;
		}
	}

	/**
	 * Shrinks the cumulative scale by 0.8 and renders a new bitmap from bmp. The scale has no
	 * lower bound, so the narrow button is always re-enabled.
	 */
	private void narrow() {
		// 获得图片的宽度
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();

		Log.i(TAG, "bmpWidth = " + bmpWidth + ", bmpHeight = " + bmpHeight);

		double scale = 1 / 1.25;
		scaleWidth *= scale;
		scaleHeight *= scale;

		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();

		// The matrix carries the total scale, not one step, so each press renders from bmp instead
		// of resampling earlier results. Example: after enlarge, enlarge, narrow the factor is
		// 1.25 × 1.25 × 0.8 = 1.25.
		matrix.postScale(scaleWidth, scaleHeight);

		// 创建新的图片
		Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight,
				matrix, true);

		// 动态移除不需要的view
		if (id == 0) {
			// The first zoom removes the original mImageView; later ones remove the view given the
			// current id on the previous zoom.
			layoutImage.removeView(mImageView);
		} else {
			layoutImage.removeView(((ImageView) findViewById(id)));
		}

		id++;// 不会重复

		ImageView imageView = new ImageView(this);

		imageView.setId(id);
		imageView.setImageBitmap(resizeBmp);

		layoutImage.addView(imageView);
		Log.i(TAG, "imageView.getWidth() = " + imageView.getWidth()
				+ ", imageView.getHeight() = " + imageView.getHeight());

		// Puts layout1, which now holds the new view, back as the content view.
		setContentView(layout1);
		mNarrowBtn.setEnabled(true);
		mNarrowBtn.setTextColor(Color.MAGENTA);
	}

	/**
	 * Same rendering and view swap as narrow, with factor 1.25, followed by a check on how far the
	 * next press would go.
	 */
	private void enlarge() {
		// 获得图片的宽度
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();

		Log.i(TAG, "bmpWidth = " + bmpWidth + ", bmpHeight = " + bmpHeight);

		double scale = 1.25;
		scaleWidth *= scale;
		scaleHeight *= scale;

		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();

		matrix.postScale(scaleWidth, scaleHeight);

		// 创建新的图片
		Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight,
				matrix, true);

		// 动态移除不需要的view
		if (id == 0) {
			layoutImage.removeView(mImageView);
		} else {
			layoutImage.removeView(((ImageView) findViewById(id)));
		}

		id++;// 不会重复

		ImageView imageView = new ImageView(this);

		imageView.setId(id);
		imageView.setImageBitmap(resizeBmp);

		layoutImage.addView(imageView);

		setContentView(layout1);

		// Applies one more factor of 1.25, asking whether the next press would pass 3 times the
		// source size or 5 times displayWidth/displayHeight. From 1.0, after the fourth press
		// scaleWidth is about 2.44 and the next step gives 3.05, so the button turns off then.
		if (scaleWidth * scale * bmpWidth > bmpWidth * 3
				|| scaleHeight * scale * bmpHeight > bmpHeight * 3
				|| scaleWidth * scale * bmpWidth > displayWidth * 5
				|| scaleHeight * scale * bmpHeight > displayHeight * 5) {
			mEnlargeBtn.setEnabled(false);
			mEnlargeBtn.setTextColor(Color.GRAY);
		} else {
			mEnlargeBtn.setEnabled(true);
			mEnlargeBtn.setTextColor(Color.MAGENTA);
		}
	}

	/**
	 * Saves url to /v5/<video> on external storage. Returns true only when the status is 200 and
	 * the body is read to its end. Returns false when storage is not mounted, the status differs,
	 * or an IOException or ClientProtocolException occurs.
	 */
	private boolean downloadVideoFromUrl(String url, String video) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Log.i(TAG, "==========no sdcard ======");
			return false;
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet URL = new HttpGet(url);
		InputStream is = null;
		FileOutputStream fos = null;
		boolean iserror = false;
		File SDCardDir = Environment.getExternalStorageDirectory();
		File file = new File(SDCardDir + "/v5/" + video);
		try {
			// mkdir creates only the last folder, /v5, directly under the storage root.
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdir();
			}
			// The file is created before the request; a failed or partial download is deleted
			// below so that it never counts as cached.
			fos = new FileOutputStream(file);

			HttpResponse http_response = httpClient.execute(URL);
			if (http_response.getStatusLine().getStatusCode() == 200) {
				is = http_response.getEntity().getContent();
				// HttpEntity reports a negative length when the response gives none, and that
				// value then reaches the progress bar as its maximum.
				long totalsize = http_response.getEntity().getContentLength(); // 获取文件大小
				V5Log.i("Json", "file size = " + totalsize);
				V5Log.i("ClientProtocolException from downloadVideo  instream = ", is.toString());
				// Reads in 4 KiB chunks; every chunk posts the running byte count, so progress
				// advances per chunk.
				byte[] buffer = new byte[1024 * 4];
				int len = 0;
				int arg = 0;
				while ((len = is.read(buffer)) != -1) {
					arg += len;
					fos.write(buffer, 0, len);
					
					Message msg = new Message();
					msg.what = UPDATE_PROGRESS;
					msg.arg1 = arg;
					msg.arg2 = (int)totalsize;
					mHandler.sendMessage(msg);
				}
			} else {
				iserror = true;
			}
			
		} catch (ClientProtocolException e) {
			V5Log.e("ClientProtocolException from downloadVideo", e.getMessage());
			e.printStackTrace();
			// iserror is set before returning because the finally block still runs on return and
			// deletes the partial file.
			iserror = true;
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			iserror = true;
			return false;
		} finally {

			try {
				if (fos != null)
					fos.close();
			} catch (Exception ee) {
			}
			try {
				if (is != null)
					is.close();
			} catch (Exception ee) {
			}
			if (iserror)
				file.delete();
			// Runs on every path, including the early returns from the catch blocks.
			httpClient.getConnectionManager().shutdown();
		}
		if (iserror)
			return false;
		return true;
	}
}
