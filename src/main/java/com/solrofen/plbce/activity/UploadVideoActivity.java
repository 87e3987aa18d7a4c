/*
 * Manages a queue of local videos waiting to be uploaded in slices. Videos recorded with the
 * camera or picked from a chooser are read from MediaStore, stored through DBUtilService, and
 * shown in a ListView whose rows are built from dataList. Pressing a row's start button runs
 * applyToUpload on a worker thread to get an upload token and per-slice marks from the server;
 * mHandler then creates a SliceFile, which reports progress back as messages. mHandler is where
 * upload progress, completion, network failures and thumbnails reach the UI, and it finds rows by
 * video id in holderMap. dataList, holderMap and threadMap are shared by the adapter, the handler
 * and the click listeners. Upload state is written back to the database on pause, completion,
 * failure and onStop.
 */
package com.solrofen.plbce.activity;

import com.solrofen.plbce.utility.ConstString;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.entity.VideoInfo;
import com.solrofen.plbce.utility.DBUtilService;
import com.solrofen.plbce.utility.MySharedPreference;
import com.solrofen.plbce.utility.SliceFile;
import com.solrofen.plbce.utility.Util;
import com.solrofen.plbce.utility.V5Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadVideoActivity extends ComposedStyleActivity{
	
	
	private static final String TAG = "UploadVideoActivity";
	private Button mBtnShootingUpLoad;
	private Button mBtnChooseUpLoad;
	private ListView listView;
	private MediaPlayer tipsPlayer;
	/**
	 * In-memory copy of the upload queue whose positions are the adapter positions; entries are
	 * replaced in place with set() so listeners that hold an index keep pointing at the same
	 * video.
	 */
	private List<VideoInfo> dataList = new ArrayList<VideoInfo>();
	private DBUtilService mDBUtilService = new DBUtilService(this);
	private MyAdapter myAdapter = null;
	/**
	 * PIC and VIDEO serve both as the mode held in type and as request codes for
	 * startActivityForResult: camera results come back with VIDEO, chooser results with PIC.
	 */
	private static final int PIC = 1;
	private static final int VIDEO = 2;
	/**
	 * Message what codes dispatched by mHandler; with SLICE_UPLOAD_OK (3) and EXCEPTION_INTERRUPT
	 * (6) the codes 3 to 6 are all distinct, so one switch can tell them apart.
	 */
	private static final int SAVE_IMG_OK = 4;
	private static final int REDY_TO_UPLOAD = 5;
	/**
	 * Fixed at VIDEO, so the title, capture intent, picker type and result parsing all take their
	 * video branches.
	 */
	private int type = VIDEO;
	private Drawable drawable;
	private TextView mActivityTitle;
	/**
	 * Static map from video id to the ViewHolder currently showing that video; the handler updates
	 * a row by id through it and gets null when the video has no bound row.
	 */
	private static HashMap<Integer, ViewHolder> holderMap = new HashMap<Integer, ViewHolder>();
	private String PHONE_MODEL ;
	/**
	 * Static map from video id to the latest SliceFile created for it; the start and pause buttons
	 * stop it, and the handler reads its stop flag.
	 */
	public static HashMap<Integer, SliceFile> threadMap = new HashMap<Integer, SliceFile>();
	public static final int SLICE_UPLOAD_OK =3;
	public static final int EXCEPTION_INTERRUPT =6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which is why this line comes
		// before the layout is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_queue);
		mySharedPreference = new MySharedPreference(this);
		drawable  = getResources().getDrawable(R.drawable.progress_green);
		// -1 marks an unset static user id; it is refilled from stored preferences, and
		// Integer.parseInt throws if the stored text is not a number.
		if (VideoInfo.userId == -1) {
			Log.i(TAG, "VideoInfo.userId ==" + mySharedPreference.getValueByKey("userId"));
			VideoInfo.userId = Integer.parseInt(mySharedPreference.getValueByKey("userId"));
		}
		
		// Session ticket and resource range are held statically; when they are null they are
		// restored from the "itcast" preferences, falling back to "default".
		if (PersonalInfo.mSid == null) {
			SharedPreferences preferences = getSharedPreferences("itcast", 0);
			PersonalInfo.mSid = preferences.getString("sid", "default");
			PersonalInfo.mResRange = preferences.getString("resRange", "default");
		}
		defaultClickHandler(TAG, true, false);
		initView(type);
		
		// The cursor is null and never used for data: MyAdapter takes its rows from dataList in
		// getCount and getView.
		myAdapter = new MyAdapter(this, R.layout.upload_queue_list_item, null,
				null, null); 
		listView.setAdapter(myAdapter);
		listView.setDivider(null);
		listView.setClickable(false);
		// Beep played by playTipsVoice when an upload reaches its last slice.
		tipsPlayer = MediaPlayer.create(getApplicationContext(), R.raw.beep);
	}

	private void initView(int type) {
		
		// Manufacturer and model joined by a space; it also fills the client field of the upload
		// request.
		PHONE_MODEL = Build.MANUFACTURER + " " + Build.MODEL;
		mActivityTitle = (TextView) findViewById(R.id.title);
		mBtnShootingUpLoad = (Button) findViewById(R.id.shoot_uplpad_btn);
		mBtnChooseUpLoad = (Button) findViewById(R.id.choose_uplpad_btn);
		listView = (ListView) findViewById(R.id.upload_video_llist);
		// Loads the persisted queue; dataList starts empty, so this fills it once per activity
		// instance.
		dataList.addAll(mDBUtilService.queryVideoUploadQueue());

		switch (type) {
		case PIC:
			mActivityTitle.setText("图片上传");
			break;
		case VIDEO:
			mActivityTitle.setText("视频上传");
			break;
		}
		mBtnShootingUpLoad.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intentCamera;
				if (type == VIDEO) {
					intentCamera = new Intent(
							MediaStore.ACTION_VIDEO_CAPTURE);
					if (PHONE_MODEL.equalsIgnoreCase("XT882")) {
						intentCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
						// config file size max limits
						intentCamera.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 288000);
						// The duration limit is in seconds: 60 * 60 = 3600, one hour.
						intentCamera.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60 * 60);
					}
				} else {
					intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				}
				// Photo and video capture both return with request code VIDEO, and
				// onActivityResult reads that result the same way as a picked file.
				startActivityForResult(intentCamera, VIDEO);
			}
		});

		mBtnChooseUpLoad.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent intent;
				if (type == VIDEO) {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("video/*");
					
				} else {
					intent = new Intent(
							Intent.ACTION_PICK);
					intent.setType("image/*");
				}
				Intent destIntent = Intent.createChooser(intent, " 选择档案 ");
				startActivityForResult(destIntent, PIC);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results skip the switch and go straight to super.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PIC:
				if (data!= null) {
					Uri uri = data.getData();
					if (uri != null) {
						ContentResolver resolver = this.getContentResolver();
						// Both request codes resolve the returned content URI to a MediaStore row
						// and move to its first row; with type VIDEO that row goes to
						// intsertDataToVideoUploadQueue.
						Cursor cursor = resolver.query(uri, null, null, null,
								null);
						cursor.moveToFirst();
						Log.i(TAG, "cursor ============ " + cursor.getCount());
						if (type == PIC) {

							String filePath = cursor.getString(cursor
									.getColumnIndex(MediaStore.Images.Media.DATA));
							int size = cursor.getInt(cursor
									.getColumnIndex(MediaStore.Images.Media.SIZE));

							long dateTaken = cursor
									.getInt(cursor
											.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));

							String title = cursor
									.getString(cursor
											.getColumnIndex(MediaStore.Images.Media.TITLE));
						} else {
							intsertDataToVideoUploadQueue(cursor);
						}
						cursor.close();
					}
				} else {
					// A successful result without an Intent only shows a retry toast and adds
					// nothing to the queue.
					Toast.makeText(this, "未能取得任何视频,请重试", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case VIDEO:
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						ContentResolver resolver = this.getContentResolver();
						Cursor cursor = resolver.query(uri, null, null, null,
								null);
						cursor.moveToFirst();
						if (type == PIC) {

							String filePath = cursor.getString(cursor
									.getColumnIndex(MediaStore.Images.Media.DATA));
							int size = cursor.getInt(cursor
									.getColumnIndex(MediaStore.Images.Media.SIZE));

							int dateTaken = cursor
									.getInt(cursor
											.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));

							String title = cursor
									.getString(cursor
											.getColumnIndex(MediaStore.Images.Media.TITLE));
						} else {
							intsertDataToVideoUploadQueue(cursor);
						}
						cursor.close();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"未能取得任何视频,请重试", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onPause() {
		Log.i(TAG, "UploadVideoActivity==============onPause()==============");
		super.onPause();
	}

	/**
	 * Persists each queued video's in-memory isUpLoading flag as is_uploading "1" or "0", so the
	 * database records which uploads were running when the activity left the screen.
	 */
	protected void onStop() {
		Log.i(TAG,"UploadVideoActivity==============onStop()=============");
		for (int i = 0; i < dataList.size(); i++) {
			VideoInfo info = dataList.get(i);
			if (info.isUpLoading) {
				mDBUtilService.updateVideoInfoById(
						new String[] { "is_uploading" }, new String[] { "1" },
						info.get_id());
			}else{
				mDBUtilService.updateVideoInfoById(
						new String[] { "is_uploading" }, new String[] { "0" },
						info.get_id());
			}
		}

		super.onStop();
	}

	protected void onRestart() {
		Log.i(TAG, "UploadVideoActivity==============onRestart()==============");
		super.onRestart();
	}

	protected void onDestroy() {
		Log.i(TAG, "UploadVideoActivity============== onDestroy()==============");
		// Clears the in-memory queue only; the rows stay in the database and initView reloads them
		// for a new instance.
		dataList.clear();
		super.onDestroy();
	}

	
	/**
	 * Cursor adapter used only for its ListView plumbing: count and views come from dataList by
	 * position, and getItem and getItemId both return the position itself.
	 */
	private class MyAdapter extends SimpleCursorAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to) {
			super(context, layout, c, from, to);
			mInflater = LayoutInflater.from(context);
		}
		 
		public int getCount() { 
			return dataList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
		}

		/**
		 * Binds one queue entry: reuses or inflates the row, maps its holder to the video id in
		 * holderMap, and then sets the title, date, size and one of two control states chosen by
		 * the bookmark and status.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// holder is an activity field, not a local, and is overwritten for each row bound.
			holder = null;
			// The position is captured as a final copy so that the play, start/pause and rename
			// listeners can read dataList later.
			final int index = position;
			final VideoInfo mVideoinfo = dataList.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.upload_queue_list_item,
						null);
				holder = new ViewHolder();
				holder.mRenameBtn = (Button) convertView.findViewById(R.id.rename_btn);
				holder.mStart_pause = (Button) convertView
						.findViewById(R.id.start_pause_btn);
				holder.mThumbnail_image = (ImageView) convertView
						.findViewById(R.id.thumbnail_image);
				holder.mUpload_progress_tx = (TextView) convertView
						.findViewById(R.id.upload_progress_tx);
				holder.mUpload_progress = (ProgressBar) convertView
						.findViewById(R.id.uplaod_progress);
				holder.mSpeed = (TextView) convertView
						.findViewById(R.id.upload_speed);
				holder.mVideo_name = (TextView) convertView
						.findViewById(R.id.video_title);
				holder.mDateTaken = (TextView) convertView
						.findViewById(R.id.post_date);
				holder.mTotalSize = (TextView) convertView
						.findViewById(R.id.upload_status);
				holder.mBtnPlay = (ImageView) convertView.findViewById(R.id.play_btn);
				// The holder is kept as the row's tag so that findViewById runs only when a row is
				// first inflated.
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String url = mVideoinfo.getUrl();
			// The thumbnail key is the file name minus its last four characters, e.g.
			// "/sdcard/DCIM/clip.mp4" gives "clip"; setResourceIcon uses the same rule, so the
			// saved PNG is found under this name.
			String filename = url.substring(url.lastIndexOf("/") + 1, url.length() - 4);
			if (Util.isPicExist(filename)) {
				holder.mThumbnail_image.setImageBitmap(Util.getBitmapFromSd(filename));
			}else{
				// Without a saved PNG the thumbnail is made on a background thread and set later
				// through SAVE_IMG_OK.
				setResourceIcon(mVideoinfo.getUrl(),mVideoinfo);
			}
			
			holder.mBtnPlay.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Opens the file in any app registered for video/mp4; when none exists,
					// startActivity throws and a toast is shown instead.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					VideoInfo mVideoinfo = dataList.get(index);
					Uri uri = Uri.parse(mVideoinfo.getUrl());
					intent.setDataAndType(uri, "video/mp4");
					try {
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "未能找到程序播放", Toast.LENGTH_SHORT).show();
					}
				}
			});
			// 复用的行不再属于原来的视频
			holderMap.values().remove(holder);
			// After the removal above, this holder is mapped only under this video's id, so the
			// handler never draws another video's progress into a recycled row.
			holderMap.put(mVideoinfo.get_id(), holder);
			holder.mVideo_name.setText(mVideoinfo.getTitle());
			
			// Size shown in kB by integer division, e.g. 5,000,000 bytes gives 4882.
			int size = mVideoinfo.getSize() / 1024;
			Log.i(TAG, "size =================== " + size);
			long dateTaken = mVideoinfo.getDateTaken();
			Log.i("createTime", "dateTaken =================== " + dateTaken);
			String datetime = Util.getDefaultTime(String.valueOf(dateTaken));
			holder.mDateTaken.setText(datetime);

			// status is the first slice position marked 0 (set by applyToUpload, or the index
			// returned on pause), and indexSize is the slice count from the server.
			int status = mVideoinfo.getStatus();
			int max = mVideoinfo.getIndexSize();
			Log.i(TAG, "getBookmark=================== " + mVideoinfo.getBookmark());
			Log.i(TAG, "status=================== " + status);
			holder.mTotalSize.setText(size +"kb");
			// A bookmark of "uploaded" is the finished state: full bar, hidden speed and a delete
			// button bound to this position.
			if ("uploaded".equalsIgnoreCase(mVideoinfo.getBookmark())) {
				holder.mUpload_progress_tx.setText("100%");
				holder.mUpload_progress.setProgress(holder.mUpload_progress.getMax());
				Log.i(TAG, "==============Notify==============");
				holder.mSpeed.setVisibility(View.INVISIBLE);
				holder.mStart_pause.setBackgroundResource(R.drawable.delete);
				holder.mStart_pause.setOnClickListener(new DeleteEventListener(position));
			} else if (status != -1) {
					
					holder.mUpload_progress.setMax(max);
					holder.mUpload_progress.setProgress(status);

					// Percent of slices done, rounded to a whole number by DecimalFormat, e.g.
					// status 3 of max 12 gives "25%" and 5 of 12 (41.67) gives "42%".
					float progress = ((float)status/max) * 100;
					Log.i(TAG, "progress =====" + progress);
					DecimalFormat format = new DecimalFormat("###,###,###");
					String percent = format.format(progress);
					String text = percent + "%";
					holder.mUpload_progress_tx.setText(text);
					if (status == 0) {
						holder.mSpeed.setText("0kb/s");
						holder.mStart_pause.setBackgroundResource(R.drawable.start);
					}else{
						holder.mSpeed.setText("0kb/s");
					}
				// The icon follows isUpLoading, replacing the start icon set above when status is
				// 0.
				if (mVideoinfo.isUpLoading) {
					holder.mStart_pause.setBackgroundResource(R.drawable.pause);
				}else{
					holder.mStart_pause.setBackgroundResource(R.drawable.start);
				}
				
				final Button mBtnStartOrPause = holder.mStart_pause;
				final TextView mSpeed = holder.mSpeed ;
				holder.mStart_pause
						.setOnClickListener(new OnClickListener() {

							public void onClick(View v) {

								if (!mVideoinfo.isUpLoading) {
									// threadMap keeps only the latest SliceFile per id, so this
									// lookup finds whatever a previous start created for the
									// video.
									SliceFile sliceFile = threadMap.get(mVideoinfo.get_id());
									if (sliceFile !=null) {
										// 暂停前的上传线程不再继续，由下面新建的上传接着传
										sliceFile.sotpUpload();
									}
									Log.i(TAG, "=================Uploaded Start=================");
									dataList.set(index, mVideoinfo);
									mBtnStartOrPause
											.setBackgroundResource(R.drawable.pause);
									// The button stays disabled until mHandler handles
									// REDY_TO_UPLOAD, which re-enables it on success or failure
									// when the row is still mapped in holderMap, so no second
									// token request starts while one is running.
									mBtnStartOrPause.setClickable(false);
									// applyToUpload does blocking HTTP, so it runs off the main
									// thread, and its result (0 for success) goes back through
									// mHandler together with the list position.
									new Thread(new Runnable() {
										public void run() {
											int uploadStatus = applyToUpload(index);
											Message msg = new Message();
											msg.what = REDY_TO_UPLOAD;
											Bundle mBundle = new Bundle();
											mBundle.putInt("status", uploadStatus);
											mBundle.putInt("position", index);
											msg.setData(mBundle);
											mHandler.sendMessage(msg);
										}
									}).start();

								} else {
									// Pause asks the registered SliceFile to stop, stores the
									// index it returns as the new status in dataList and the
									// database, and shows zero speed; with no SliceFile
									// registered, only the icon and the flag change.
									mBtnStartOrPause
											.setBackgroundResource(R.drawable.start);
									SliceFile sliceFile = threadMap.get(mVideoinfo.get_id());
									if (sliceFile!=null) {
										Log.i(TAG, "=================Uploaded Pause=================");
										int stopindex = sliceFile.sotpUpload();
										sliceFile.stop = true;
										VideoInfo mVideoinfo = dataList.get(index);
										mVideoinfo.setStatus(stopindex);
										dataList.set(index, mVideoinfo);
										mSpeed.setText("0kb/s");
										Log.i(TAG, "pause index === " + stopindex);
										mDBUtilService.updateVideoInfoById(new String[]{"status"},new String[]{String.valueOf(mVideoinfo.getStatus())},mVideoinfo.get_id());
									}

								}
								// Toggled after either branch, so the next click takes the
								// opposite branch; the handler also clears it on completion and on
								// EXCEPTION_INTERRUPT.
								mVideoinfo.isUpLoading = !mVideoinfo.isUpLoading;
								Log.i(TAG, "mVideoinfo.isUpLoading============"
												+ mVideoinfo.isUpLoading);
								dataList.set(index, mVideoinfo);
							}
						});
			}
			
			// The title view is captured so the dialog's OK handler can update this row directly.
			final TextView videoTitleText = holder.mVideo_name;
			holder.mRenameBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							UploadVideoActivity.this);
					builder.setTitle("请输入标题");
					View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.modify_res_title, null);
					final EditText titleEdit = (EditText)view.findViewById(R.id.title_edit);
					builder.setView(view);
					builder.setPositiveButton("确定",
							new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									// An empty title is rejected with a toast and the old title is
									// kept; otherwise the new title is shown, stored in the
									// VideoInfo and written to the title column.
									if (titleEdit.getText().length() == 0) {

										Toast.makeText(getApplicationContext(),
												"名称不能为空", Toast.LENGTH_SHORT)
												.show();

									} else {
										dialog.dismiss();
										videoTitleText.setText(titleEdit
												.getText());
										mVideoinfo.setTitle(titleEdit.getText()
												+ "");
										mDBUtilService.updateVideoInfoById(
												new String[] { "title" },
												new String[] { titleEdit
														.getText().toString() },
												mVideoinfo.get_id());

									}
									
								}
							});
					builder.setNegativeButton("取消",
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create();
					builder.show();
				}
			});
			return convertView;
		}

	}

	/**
	 * Cached child views of one list row; holderMap links an instance to the video it currently
	 * shows.
	 */
	public final class ViewHolder {
		public ImageView mBtnPlay;
		public ImageView mThumbnail_image;
		public TextView mVideo_name;
		public TextView mDateTaken;
		public TextView mTotalSize;
		public TextView mUpload_progress_tx;
		public TextView mSpeed;
		public Button mStart_pause;
		public Button mRenameBtn;
		public ProgressBar mUpload_progress;
		
	}
	 ViewHolder holder;
	/**
	 * Created on the main thread while the activity is constructed, so messages from the worker
	 * threads, setResourceIcon and SliceFile are all handled on the UI thread, where views and
	 * dataList may be changed.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 is the number of slices done, arg2 the speed in kb/s that is shown, and obj the
			// VideoInfo being sent.
			case SLICE_UPLOAD_OK:

				Bundle bundle = msg.getData();
				VideoInfo info = (VideoInfo) msg.obj;
				Log.i("==========Thread============", "info ID =========" + info.get_id()+"progerss=="+msg.arg1);
				ViewHolder mholder = holderMap.get(info.get_id());
				SliceFile sliceFile = threadMap.get(info.get_id());
				// 该视频的行不在屏幕上时只记录结果，不更新界面
				if (mholder != null) {
					mholder.mUpload_progress.setProgress(msg.arg1);
					// Same whole-number percent as getView, based on slices done out of indexSize.
					float progress = ((float)msg.arg1/info.getIndexSize()) * 100;
					DecimalFormat format = new DecimalFormat("###,###,###");
					String percent = format.format(progress);
					String text = percent + "%";
					mholder.mUpload_progress_tx.setText(text);
					 //计算剩余时间
					float uploadedSize =  (msg.arg1*VideoInfo.slice_filesize)/1024;//转化周kb
					float fileSize = info.getSize()/1024;
					// Remaining seconds = (file kB - uploaded kB) / speed; for a 5,000,000-byte
					// file (4882 kB) with 4 slices of 262,144 bytes (1024 kB) sent at arg2 = 100,
					// remain is 38.58, shown as "39".
					float remain = (fileSize -uploadedSize) /msg.arg2;
					String  formartRemain = new DecimalFormat("###,###,###").format(remain);
					mholder.mSpeed.setVisibility(View.VISIBLE);
					// When the registered SliceFile has its stop flag set, the row shows zero
					// speed instead of an estimate.
					if (sliceFile.stop) {
						mholder.mSpeed.setText("0kb/s");
					}else{
						mholder.mSpeed.setText(msg.arg2+" kb/s"+"剩余"+formartRemain+"s");
					}
				}
				
				// A slice count equal to indexSize means completion, handled even without a bound
				// row: beep, persist the bookmark and status, and clear the uploading flag.
				if (msg.arg1 == info.getIndexSize()) {
					playTipsVoice();
					mDBUtilService.updateVideoInfoById(new String[]{"bookmark","status"},new String[]{"uploaded",msg.arg1+""},info.get_id());
					info.setBookmark("uploaded");
					info.isUpLoading  = false;
					if (mholder != null) {
						mholder.mSpeed.setVisibility(View.INVISIBLE);
						mholder.mStart_pause.setBackgroundResource(R.drawable.delete);
					}
					// The delete listener needs the current list position, so the entry is found
					// by id, since positions may have shifted after the upload started.
					for (int i = 0; i < dataList.size(); i++) {
						VideoInfo infos = dataList.get(i);
						if (infos.get_id()==info.get_id()) {
							dataList.set(i, info);
							if (mholder != null)
								mholder.mStart_pause.setOnClickListener(new DeleteEventListener(i));
							break;
						}
					}
				}
				
				break;
			// arg1 carries the slice index to resume from and arg2 the video id; both are
			// persisted, and the uploading flag is cleared in the database, in the row icon and in
			// dataList.
			case EXCEPTION_INTERRUPT:
				Log.i(TAG, "=============Catch Exception & Store Upload Status==============");
				Toast.makeText(UploadVideoActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
				mDBUtilService.updateVideoInfoById(new String[]{"status"},new String[]{msg.arg1+""},msg.arg2);
				mDBUtilService.updateVideoInfoById(new String[]{"is_uploading"},new String[]{"0"},msg.arg2);
				ViewHolder myHolder = holderMap.get(msg.arg2);
				if (myHolder != null)
					myHolder.mStart_pause.setBackgroundResource(R.drawable.start);
				for (int i = 0; i < dataList.size(); i++) {
					VideoInfo infos = dataList.get(i);
					if (infos.get_id() ==msg.arg2) {
						Log.i(TAG, "=============Catch Exception & Store Upload Status==============");
						infos.isUpLoading = false;
						dataList.set(i, infos);
						break;
					}
				}
				break;
			// The position came from the click and is checked again, because deletes may have
			// shortened dataList while applyToUpload ran.
			case REDY_TO_UPLOAD:
				bundle = msg.getData();
				int position = bundle.getInt("position");
				if (position < dataList.size()) {
					VideoInfo mVideoinfo = dataList.get(position);
					ViewHolder mHolder = holderMap.get(mVideoinfo.get_id());
					int uploadStatus = bundle.getInt("status");
					//0成功，-1错
					if (uploadStatus ==0) {
						if (mHolder != null) {
							mHolder.mUpload_progress.setMax(mVideoinfo.getIndexSize());
							mHolder.mStart_pause.setClickable(true);
						}
					    // On status 0, a new SliceFile replaces any earlier one for this id in
					    // threadMap and is given the file path and list position through getFile.
					    sliceFile = new SliceFile(mHandler,mVideoinfo);
					    threadMap.put(mVideoinfo.get_id(), sliceFile);
					    sliceFile.getFile(mVideoinfo.getUrl(),position);
					}else {
						// Any non-zero status, including the -1 from a failed request, resets the
						// button so the user can try again.
						Toast.makeText(UploadVideoActivity.this, "网络异常，请重试", Toast.LENGTH_SHORT).show();
						if (mHolder != null) {
							mHolder.mStart_pause.setClickable(true);
							mHolder.mStart_pause.setBackgroundResource(R.drawable.start);
						}
					}
				}
				break;
			case SAVE_IMG_OK:
				// arg1 is the video id; this local holder hides the activity field, and the image
				// is set only when the PNG loads and the video still has a bound row.
				ViewHolder holder = holderMap.get(msg.arg1);
				bundle = msg.getData();
				Bitmap thumbnail = Util.getBitmapFromSd(bundle.getString("filename"));
				if (thumbnail!= null && holder != null) {
					Log.i("isNull", "holder==null:"+(holder==null)+"  "+"holder.mThumbnail_image==null:"+ (holder.mThumbnail_image==null));
					holder.mThumbnail_image.setImageBitmap(thumbnail);
				}
				break;
			}
			super.handleMessage(msg);
		}

	};
	


	/**
	 * 在后台线程生成视频缩略图并保存到SD卡，完成后通知界面刷新
	 */
	void setResourceIcon(final String url,final VideoInfo info) {
		Thread thread =  new Thread(new Runnable() {
			public void run() {
				// Same name rule as getView, so the PNG saved here is the one getView and
				// SAVE_IMG_OK look for.
				final String filename = url.substring(url.lastIndexOf("/") + 1, url.length() - 4);
				// A thumbnail is made only when no file exists under this name, so rebinding a row
				// reuses the saved PNG.
				if (!Util.isFileExist(filename)) {
					Bitmap bitmapUtil = ThumbnailUtils.createVideoThumbnail(url, Thumbnails.MICRO_KIND);
					if (bitmapUtil!=null) {
						int w = bitmapUtil.getWidth();
						// Crops from the top-left to a width:height of 100:77, e.g. 96x96 gives
						// 96x73; when the height is too short, e.g. 128x80, h becomes 80 and w =
						// (int)(80 / 0.77) = 103.
						int h = (int) (w*0.77);
						if(h > bitmapUtil.getHeight()){
							h = bitmapUtil.getHeight();
							w = (int) (h/0.77);
						}
						Bitmap thumbnail = Bitmap.createBitmap(bitmapUtil, 0, 0, w, h);
						saveBitmaptoSd(filename, thumbnail);
						if( (bitmapUtil != null) && (!bitmapUtil.isRecycled()) ){
							bitmapUtil.recycle();
							thumbnail.recycle();
						}
					}
				}
				// The message is sent even when no bitmap was made; the handler then sets the
				// image only if getBitmapFromSd returns one.
				Message msg = new Message();
				msg.what = SAVE_IMG_OK;
				Bundle bundle = new Bundle();
				bundle.putString("filename", filename);
				msg.setData(bundle);
				msg.arg1 = info.get_id();
				mHandler.sendMessage(msg);
			}
		});
		thread.start();
	
	}
	
	

	/**
	 * Writes img as a quality-100 PNG to <external storage>/v5/<filename>.png and recycles img
	 * afterwards, so callers must not use it again; nothing is written when storage is not
	 * mounted, the folder cannot be made or the file cannot be opened.
	 */
	private void saveBitmaptoSd(String filename, Bitmap img) {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        FileOutputStream fOut = null;

        if (sdCardExist) {

            String sdPath = Environment.getExternalStorageDirectory()
                    .toString();

            // Free space in MB is available blocks times block size, divided by 1024 twice, e.g.
            // 3,000 blocks of 4,096 bytes is 12,288,000 bytes, which gives 11 and triggers the
            // cache clear because it is below 15.
            StatFs statFs = new StatFs(sdPath);
            if (statFs != null) {
                //获取可供写的块的个数
                long total = statFs.getAvailableBlocks();
                //获取每个块的大小
                long block = statFs.getBlockSize();
                //转换成M
                long availableSD = (total * block) / 1024 / 1024;
                //如果小于15M,那么清除SD卡缓存图片
                if (availableSD < 15) {
                    clearExtenalBitmaps();
                    V5Log.i("MemoryTest", "Free SD card memory");
                }
            }

            // "/sdcard"+"/v5"
            File dirs = new File(sdPath + "/v5");

            // mkdir creates only the last folder level; the check that follows returns early if
            // the folder still does not exist.
            if (!dirs.exists())
                dirs.mkdir();// 创建文件夹

            if (!dirs.exists()) {
                V5Log.i("MemoryTest", "create v5 directory failed!");
                return;
            }
            File f = new File(dirs.toString() + "/" + filename + ".png");
            try {
                fOut = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            // No compression is done for a missing or already recycled bitmap.
            if ( img == null || img.isRecycled() || fOut ==null)
                return;
            img.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            img.recycle(); 
        }
	
	}
	 /**
	  * Deletes every entry listed in <external storage>/v5, including thumbnails of queued videos;
	  * rows whose PNG is gone fall back to setResourceIcon the next time they are bound.
	  */
	 private void clearExtenalBitmaps() {
	        boolean sdCardExist = Environment.getExternalStorageState().equals(
	                Environment.MEDIA_MOUNTED);

	        if (sdCardExist) {

	            String sdPath = Environment.getExternalStorageDirectory()
	                    .toString();

	            // "/sdcard"+"/v5"
	            File dirs = new File(sdPath + "/v5");

	            if (!dirs.exists())
	                return;

	            String[] fileNames = dirs.list();
	            if(fileNames == null)
	                return;
	            for (int i = 0; i < fileNames.length; i++) {
	                File imgFile = new File(dirs.toString() + "/" + fileNames[i]);
	                // A failure on one file is logged and the loop goes on with the rest.
	                try {
	                    if (imgFile != null && imgFile.exists()
	                            && fileNames[i] != null) {
	                        imgFile.delete();
	                    }
	                } catch (Exception ex) {
	                    V5Log.i("Adapter", "clearExtenalBitmap1 Exception e");
	                }
	            }
	        }
	    }


	/**
	 * Asks the server for upload details of the video at position and returns the JSON status, or
	 * -1 on any caught exception or an out-of-range index_size. A uuid of "default" means the
	 * video has no server record yet, so a multipart POST sends its metadata; otherwise a GET
	 * fetches the existing record by uuid.
	 */
	private int applyToUpload(int position) {
		try {
			VideoInfo info = dataList.get(position);
			String uuid = info.getUuid();
			String type = info.getUrl();
			// The suffix is the text after the last dot of the path, e.g. "mp4" for "clip.mp4".
			type = info.getUrl().substring(type.lastIndexOf(".") + 1, type.length());
			Log.i(TAG, "type=======" + type);
			HttpResponse response = null;
			DefaultHttpClient httpClient = new DefaultHttpClient();
			if ("default".equals(uuid)) {
				URI url = new URI(ConstString.mWebAddress + "/api/uploadToken");
				HttpPost httpost = new HttpPost(url);
				// The session ticket goes in the _ticket header for POST and in the query string
				// for GET.
				httpost.setHeader("_ticket", PersonalInfo.mSid);

				MultipartEntity reqEntity = new MultipartEntity();
				reqEntity.addPart("file_size", new StringBody(String
						.valueOf(info.getSize()), Charset.forName("UTF-8")));
				reqEntity.addPart("title", new StringBody(info.getTitle(),
						Charset.forName("UTF-8")));
				reqEntity.addPart("record_at", new StringBody(String
						.valueOf(System.currentTimeMillis()), Charset
						.forName("UTF-8")));
				reqEntity.addPart("file_suffix", new StringBody(type, Charset
						.forName("UTF-8")));
				// Duration is sent in whole seconds, e.g. 95,400 ms gives "95".
				reqEntity.addPart("duration", new StringBody(String.valueOf(info
						.getDuration()/1000), Charset.forName("UTF-8")));
				reqEntity.addPart("client", new StringBody(PHONE_MODEL, Charset
						.forName("UTF-8")));	
				// Sent as width*height measured when the video was queued, e.g. "640*480".
				reqEntity.addPart("videoSize", new StringBody(info.getVideoWidth()+"*"+
						info.getVideoHeight(), Charset.forName("UTF-8")));
				httpost.setEntity(reqEntity);
				Log.i(TAG, "httppost === ===" + httpost);
				Log.i(TAG, "httpClient === ===" + httpClient);
				response = httpClient.execute(httpost);
				Log.i(TAG, "response === ===" + response);

			} else {
				URI url = new URI(ConstString.mWebAddress + "/api/uploadToken/"
						+ uuid + "" + "?_ticket=" + PersonalInfo.mSid);
				Log.i(TAG, "url=======" + url.getPath());
				Log.i(TAG, "filesize=======" + info.getTitle());
				HttpGet httpget = new HttpGet(url);
				response = httpClient.execute(httpget);
			}

			JSONObject jsonObject = new JSONObject(EntityUtils.toString(response
					.getEntity()));
			httpClient.getConnectionManager().shutdown();
			Log.i(TAG, "recieve Json=======" + jsonObject.toString());
			Log.i(TAG, "status=======" + jsonObject.getInt("status"));
			info.setUploadUrl(jsonObject.getString("upload_url"));
			info.setUuid(jsonObject.getString("uuid")); 
			int indexSize = jsonObject.getInt("index_size");
			String files_mark = jsonObject.getString("files_mark");
			// files_mark has one digit per slice; an index_size beyond its length would make
			// charAt fail, so such replies return -1 before the slice size, marks or status are
			// stored.
			if (indexSize < 0 || indexSize > files_mark.length()) {
				Log.i(TAG, "index_size out of range=======" + indexSize);
				return -1;
			}
			// Static and shared by all videos; the handler multiplies it by the slice count to get
			// the uploaded kB.
			VideoInfo.slice_filesize = jsonObject.getInt("file_psize");
			Log.i(TAG, "status=======" + indexSize);
			info.setIndexSize(indexSize);
			int[] buff = new int[indexSize];
			// Each mark character becomes an int, e.g. "1100" gives {1,1,0,0}; a non-digit throws
			// NumberFormatException, which is caught below and gives -1.
			for (int i = 0; i < indexSize; i++) {
				buff[i] = Integer.parseInt(String.valueOf(files_mark.charAt(i)));
				Log.i(TAG, "flie mark " + i + " buff  ===== " + buff[i]);
			}
			info.setFileMark(buff);
			// The status is the first index marked 0, e.g. 2 for "1100", or -1 when no mark is 0.
			int file_status = files_mark.indexOf("0");
			info.setStatus(file_status);
			//让数据库缓存数据
			mDBUtilService.updateVideoInfoById(new String[]{"status","uuid","upload_url","index_size"},
					new String[]{info.getStatus()+"",info.getUuid(),info.getUploadUrl(),info.getIndexSize()+""}, info.get_id());
			// The updated VideoInfo goes back into dataList at the same position, so the handler
			// and the getView listeners see the new uuid, slice count and status.
			dataList.set(position, info);
			return jsonObject.getInt("status");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Reached only after one of the caught exceptions; REDY_TO_UPLOAD treats -1 as a failure.
		return -1;

	}

	/**
	 * Builds a VideoInfo from the current MediaStore row, stores it, and rebuilds dataList from
	 * the database; getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks
	 * any of these columns.
	 */
	private void intsertDataToVideoUploadQueue(Cursor cursor) {

		int id = cursor
				.getInt(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

		String title = cursor.getString(cursor
				.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
		String album = cursor.getString(cursor
				.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
		String artist = cursor.getString(cursor
				.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
		String url = cursor.getString(cursor
				.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
		String bookmark = cursor
				.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.BOOKMARK));
		int duration = cursor.getInt(cursor
				.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
		int size = (int) cursor.getLong(cursor
				.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
		long dateTaken = cursor
				.getLong(cursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
		VideoInfo mVideoInfo= new VideoInfo();
		// On SDK levels above 8 the dimensions come from the frame returned by getFrameAtTime();
		// otherwise 640x480 is assumed, and a null frame leaves them unset.
		if (Build.VERSION.SDK_INT >8) {
			 MediaMetadataRetriever retriever = new MediaMetadataRetriever(); 
			 retriever.setDataSource(url);
			 Bitmap bitmap = retriever.getFrameAtTime();
			 if (bitmap != null) {
				 mVideoInfo.setVideoWidth(bitmap.getWidth());
				 mVideoInfo.setVideoHeight(bitmap.getHeight());
			 }
			 try {
				 retriever.release();
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
			 if( (bitmap != null) && (!bitmap.isRecycled()) ){
				 bitmap.recycle();
			 }
		}else {
			mVideoInfo.setVideoWidth(640);
			mVideoInfo.setVideoHeight(480);
		}
		 
		mVideoInfo.setAlbum(album);
		mVideoInfo.setArtist(artist);
		mVideoInfo.setBookmark(bookmark);
		mVideoInfo.setDateTaken(dateTaken);
		mVideoInfo.setDuration(duration);
		mVideoInfo.setTitle(title);
		mVideoInfo.setUrl(url);
		mVideoInfo.setSize(size);

		// The row is inserted and the whole queue reloaded, so dataList holds entries as stored by
		// the database, with their ids, before the list redraws.
		mDBUtilService.insertVideo(mVideoInfo);
		dataList.clear();
		dataList.addAll(mDBUtilService.queryVideoUploadQueue());
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * 上传完成时播放提示音R.raw.beep
	 */
	private void playTipsVoice() {

		// Errors from prepare are only logged, and start still runs afterwards.
		try {
			tipsPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		tipsPlayer.start();
	}

	/**
	 * 点击deletebutton 作出相应的删除动作
	 */
	class DeleteEventListener implements OnClickListener {
		/**
		 * location is the list position when the row was bound or when the upload finished.
		 */
		public DeleteEventListener(int location) {
			this.location = location;
		}

		private int location;

		/**
		 * The bounds check stops a stale listener from reading past the end. holderMap is cleared
		 * because positions after location shift, and every visible row registers again when the
		 * adapter rebinds.
		 */
		public void onClick(View v) {
			VideoInfo mVideoinfo = new VideoInfo();
			if (location < dataList.size()) {
				mVideoinfo = dataList.get(location);
				mDBUtilService.deleteVideoInfoByID(mVideoinfo.get_id());
				dataList.remove(location);
				holderMap.clear();
				myAdapter.notifyDataSetChanged();
			}
		}
	}
}
