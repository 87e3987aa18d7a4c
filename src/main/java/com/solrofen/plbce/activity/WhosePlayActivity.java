/*
 * Loads the list of live broadcasts with a background request and shows it in a pull-to-refresh
 * list. onCreate starts a worker thread. It posts a 60-second timeout message, sends and reads the
 * JSON for mWhoseVideoInfo, then posts a message whose what is 0. The handler's default branch
 * uses that message to build the list, footer and adapter. A one-second timer posts message 108 to
 * cycle the footer text. Messages 100 and 104 apply refresh and load-more results. isTimeout, set
 * by message 999, stops late results from being applied.
 */
package com.solrofen.plbce.activity;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.entity.WhoseLiveInfo;
import com.solrofen.plbce.utility.ConstString;
import com.solrofen.plbce.utility.Json;
import com.solrofen.plbce.utility.V5Log;
import com.solrofen.plbce.widget.PullToRefreshListView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 谁在播
 * 
 */
public class WhosePlayActivity extends ComposedStyleActivity {

	private static final String TAG = "WhosePlayActivity";
	private Json mJson = new Json();
	private WhoseLiveInfo mWhoseVideoInfo = new WhoseLiveInfo();
	private Cursor cursor;
	private MyAdapter adapter;
	private ImageView fresh;
	private ImageButton left_arrow;
	private View progressBar;
	/**
	 * Set once message 999 fires; after that, message 100 skips its list update and the default
	 * branch only shows a retry toast.
	 */
	private Boolean isTimeout = false;
	private boolean isrecv = false;
	/**
	 * topCursor captured by the initial load only; message 100 compares each refresh against it,
	 * so 12 then 15 reports 3 updates.
	 */
	private int countBuffer = 0;

	@Override
	protected void onDestroy() {
		ConstString.mWhosePlayVideoFlag = false;
		closeTimer();
		// Bitmaps in both lists are recycled only when isCommentClick is false; otherwise the
		// lists are left untouched.
		if(!isCommentClick) {
			if(listItem != null) {
				for(int i=0; i<listItem.size(); i++) {
					if(listItem.get(i).get("user_icon") != null
							&& ! ((Bitmap) listItem.get(i).get("user_icon")).isRecycled()) {
						((Bitmap) listItem.get(i).get("user_icon")).recycle();
					}
				}
				// listItem was assigned from mWhoseVideoInfo.listItem in the initial load, so both
				// references are cleared and dropped.
				mWhoseVideoInfo.listItem.clear();
				mWhoseVideoInfo.listItem = null;
				listItem.clear();
				listItem = null;
			}
			if(dataList != null) {
				for(int i=0; i<dataList.size(); i++) {
					if(dataList.get(i).get("user_icon") != null
							&& !((Bitmap) dataList.get(i).get("user_icon")).isRecycled()) {
						((Bitmap) dataList.get(i).get("user_icon")).recycle();
					}
				}
				dataList.clear();
				dataList = null;
			}
			
		}
		
		// Removes a pending timeout so its toast cannot appear after the screen is destroyed.
		mHandler.removeMessages(999);
		super.onDestroy();
	}

	/**
	 * Cancels the timer that posts message 108 each second, which stops the footer text from
	 * cycling, and clears the timer and task references.
	 */
	private void closeTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (task != null) {
			task = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(1);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whose_play);
		defaultClickHandler("WhosePlayActivity", true, true);
		initialize();
		left_arrow = (ImageButton)findViewById(R.id.left_arrow);
		mBtFresh = (ImageView)findViewById(R.id.fresh);
		progressBar = findViewById(R.id.progressBar);
		isTimeout = false;

		// Session values are read from preferences only when the in-memory sid is null; a missing
		// key yields the string default.
		if (null == PersonalInfo.mSid) {

			SharedPreferences mPreferences = getSharedPreferences("itcast", 0);

			String mSid = mPreferences.getString("sid", "default");
			String resRange = mPreferences.getString("resRange", "default");

			PersonalInfo.mSid = mSid;
			PersonalInfo.mResRange = resRange;
		}

		// Network I/O runs off the main thread, and its result reaches the UI only through
		// mHandler.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// time-out message, removed once data has arrived
				mHandler.sendMessageDelayed(mHandler
						.obtainMessage(999),
						60000L);
				// The request is sent before the reply is read. The message then carries
				// getToJsonResult() under status, and because its what stays 0, the default branch
				// handles it.
				mJson.sendJson(mWhoseVideoInfo);
				mJson.receiveJsonString(mWhoseVideoInfo);
				Message msg = new Message();
				Bundle mBundle = new Bundle();
				mBundle.putString("status", mWhoseVideoInfo.getToJsonResult());
				msg.setData(mBundle);
				mHandler.sendMessage(msg);
			}
		}).start();
		// The spinner replaces the refresh button until a result or the timeout arrives.
		showAnimation(mBtFresh);
		mBtFresh.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called from onCreate before any view is looked up. It points info at mWhoseVideoInfo and
	 * starts the timer behind message 108.
	 */
	protected void initialize() {
		super.initialize();
		mTitle = "谁在播";
		info = mWhoseVideoInfo;
		ConstString.mWhosePlayVideoFlag = true;
		timer = new Timer();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 108;
				mHandler.sendMessage(msg);
			}
		};

		// First run has no delay, then it repeats every 1000 ms.
		timer.schedule(task, 0, 1000);
	}

	protected void setSkinStyle(int skin_style) {
	}

	@Override
	protected void onResume() {
		setSkinStyle(getSkinStyle());
		super.onResume();
	}

	
	
	
	
	
	/**
	 * Building the handler in the constructor guarantees it exists before onCreate starts the
	 * worker thread.
	 */
	public WhosePlayActivity() {
		mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			V5Log.v("debug", "msg what is " + msg.what);
			switch (msg.what) {
			// Refresh result: restores the button and cancels the timeout. Unless a load-more is
			// showing or the timeout fired, it compares the new topCursor with countBuffer.
			case 100:
				stopAnimation(mBtFresh);
				list.onRefreshComplete();
				mProgressBar.setVisibility(View.GONE);
				mBtFresh.setVisibility(View.VISIBLE);
				switch (getSkinStyle()) {
				case SKIN_BLUE:
					mBtFresh.setBackgroundResource(R.drawable.fresh);
					break;
				default:
					break;
				}
				isFresh = false;
				Log.i("freshbtn", "FRESH_LIST isFresh:" + isFresh);
				mHandler.removeMessages(999);
				if (!isDisplayMore && !isTimeout) {
					count = mWhoseVideoInfo.topCursor;
					if (mWhoseVideoInfo != null && mWhoseVideoInfo.listItem != null
							&& mWhoseVideoInfo.listItem.size() == 0) {
						Toast.makeText(getApplicationContext(), "无直播视频",
								Toast.LENGTH_SHORT).show();
					} else {

						// With countBuffer 10, a topCursor of 10 shows no new videos, while 14
						// reports 4 updates and rebuilds dataList.
						if (count <= countBuffer) {
							Toast.makeText(getApplicationContext(), "没有新视频",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									"有" + (count - countBuffer) + "条视频更新",
									Toast.LENGTH_SHORT).show();
							// A cursor of FALSE means no further page, so loadingMore is left as
							// it was.
							if (!mWhoseVideoInfo.mCursor.equals("FALSE")) {
								loadingMore = true;
							}
							if (dataList != null) {
								dataList.clear();
								FillArrayListData(dataList, false);
							}
							
							if(adapter != null) {
								// If the list had reached its end, the footer is added back when
								// more pages exist and the 108 timer is recreated.
								if(isEnding) {
									if(footerView != null && loadingMore) {
										list.addFooterView(footerView);
									}
									if (timer != null && task != null) {
										timer = new Timer();

										task = new TimerTask() {
											@Override
											public void run() {
												Message msg = new Message();
												msg.what = 108;
												mHandler.sendMessage(msg);
											}
										};

										timer.schedule(task, 0, 1000);
									}
									isEnding = false;
								}
								adapter.notifyDataSetChanged();
								// Message 113 swaps the spinner back for the refresh button.
								mHandler.sendEmptyMessage(113);
							}
						}
					}
				}
				break;
			// Load-more result: skipped while a refresh is running; otherwise dataList is refilled
			// without clearing and the adapter is notified.
			case 104:
				stopAnimation(mBtFresh);
				mProgressBar.setVisibility(View.GONE);
				switch (getSkinStyle()) {
				case SKIN_BLUE:
					mBtFresh.setBackgroundResource(R.drawable.fresh);
					break;
				default:
					break;
				}
				mHandler.removeMessages(999);
				isDisplayMore = false;
				if (!isFresh) {
					// Once lastInScreen is at least 11, freeIndex marks two above it, so 15 gives
					// 13.
					if ((lastInScreen - 11) >= 0) {
					freeStatus = true;
					freeIndex = lastInScreen - 2;
					}

					count = mWhoseVideoInfo.topCursor;
					if (!mWhoseVideoInfo.mCursor.equals("FALSE")) {
						loadingMore = true;

					}
					if (dataList != null) {
						FillArrayListData(dataList, false);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 108:
				// Cycles the footer text through mContent[0] to mContent[2], wrapping when mIndex
				// reaches 3.
				if (mDisplayMore != null) {
					if (mIndex == 3) {
						mIndex = 0;
					}
					mDisplayMore.setText(mContent[mIndex]);
					mIndex++;
				}
				break;
			case 112:
				mBtFresh.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.VISIBLE);
				break;
			case 113:
				mProgressBar.setVisibility(View.GONE);
				mBtFresh.setVisibility(View.VISIBLE);
				break;
			// Timeout: sets isTimeout so later results are not applied to the list.
			case 999:
				stopAnimation(mBtFresh);
				mProgressBar.setVisibility(View.GONE);
				mHandler.removeMessages(999);
				isTimeout = true;
				Toast.makeText(getApplicationContext(), "获取数据超时，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			// Clears dataList and refills it with the true flag, then sets isrecv.
			case 2222:
				stopAnimation(mBtFresh);
				mProgressBar.setVisibility(View.GONE);
				mHandler.removeMessages(999);
				if (dataList != null) {
					dataList.clear();
					FillArrayListData(dataList, true);
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				isrecv = true;							
				break;
			// Reached by the worker thread's message, whose what is 0.
			default:
				stopAnimation(mBtFresh);
				mProgressBar.setVisibility(View.GONE);
				mBtFresh.setVisibility(View.VISIBLE);
				mBtFresh.setBackgroundResource(R.drawable.fresh);
				mHandler.removeMessages(999);
				if (isTimeout) {
					Toast.makeText(WhosePlayActivity.this, "获取数据超时，请重试",
							Toast.LENGTH_SHORT).show();
				} else {
					msg.getData();
					count = mWhoseVideoInfo.topCursor;
					// Baseline that later refreshes count new entries against.
					countBuffer = count;
					if (mWhoseVideoInfo != null && mWhoseVideoInfo.listItem != null
							&& mWhoseVideoInfo.listItem.size() == 0) {
						Toast.makeText(getApplicationContext(), "无直播视频",
								Toast.LENGTH_LONG).show();
					}
					if (!mWhoseVideoInfo.mCursor.equals("FALSE")) {
						loadingMore = true;

					}
					// The list, footer and adapter are created only here, so messages 100 and 104
					// handled earlier find adapter null and skip notifying.
					list = (PullToRefreshListView) findViewById(R.id.video_llist);
					V5Log.i("list==null:", (list == null) + "");
					if (list != null) {
						list.setDivider(null);
						list.setDividerHeight(0);
						list.setClickable(false);
						footerView = View.inflate(WhosePlayActivity.this,
								R.layout.list_more, null);
						footerView.setClickable(false);
						if (loadingMore) {
							// The footer is added only when the reply reported another page.
							list.addFooterView(footerView, null, true);
						}
						mDisplayMore = (TextView) footerView
								.findViewById(R.id.display_more);
						listItem = mWhoseVideoInfo.listItem;
						Uri accountUri = Uri.withAppendedPath(
								ConstString.ACCOUNT_LOOKUP, "account");
						cursor = getContentResolver().query(accountUri,
								ACCOUNT_PROJECTION, null, null, null);
						if (dataList != null) {
							FillArrayListData(dataList, false);
						}
						adapter = new MyAdapter(getBaseContext(),
								R.layout.listview_item, cursor,
								ACCOUNT_PROJECTION, null,
								0);
						adapter.notifyDataSetChanged();
						list.setAdapter(adapter);
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							public void onItemClick(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {
								Log.i("doPlay", "arg2:" + arg2);
								// Position 0 is taken by the refresh header, so item positions are
								// shifted down by one before doPlay.
								if (arg2 > 0)
									doPlay(arg2 - 1);
							}

						});
						list.setOnScrollListener(WhosePlayActivity.this);
						// Pulling the list down runs GetDataTask asynchronously.
						list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
							@Override
							public void onRefresh() {
								// Do work to refresh the list here.
								new GetDataTask().execute();
							}
						});
						if (cursor != null) {
							cursor.close();
						}
						
					}
				}
			}
		}
	};
	}

	
}
