/*
 * Shows a pull-to-refresh list of picture entries fetched as JSON, and routes every UI update
 * through one Handler keyed on message codes. onCreate starts a worker thread that sends a PIC
 * request with an empty cursor and posts the result, after first queuing a 60-second timeout (code
 * 999). That first result arrives with what 0 and is handled by the default case, which builds the
 * list, footer and adapter. Codes 100 and 104 merge refreshed or further pages into dataList, and
 * 108 animates the footer text on a one-second timer. onDestroy cancels the timer, drops code 999
 * and recycles icon bitmaps.
 */
package com.solrofen.plbce.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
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

public class ViewPicListActivity extends ComposedStyleActivity {
	private static final String TAG = "ViewPicListActivity";
	private Json mJson = new Json();
	private WhoseLiveInfo mWhoseVideoInfo = new WhoseLiveInfo();
	private ImageButton left_arrow;
	private ImageView fresh;//刷新按钮
	private ComposedStyleActivity.MyAdapter adapter;
	/**
	 * Top cursor seen at the first load; case 100 compares the new top cursor with it to count new
	 * pictures.
	 */
	protected Integer countBuffer;
	private Boolean isTimeout = false;
	private Cursor cursor;
	
	private boolean isrecv = false;

	@Override
	protected void onDestroy() {
		// Clears the global flag that initialize sets to true.
		ConstString.mWhosePlayVideoFlag = false;
        closeTimer();
		// Bitmaps are recycled only when isCommentClick is false; otherwise the lists and their
		// icons are left as they are.
		if (!isCommentClick) {
			if (listItem != null) {
				for (int i = 0; i < listItem.size(); i++) {
					if (listItem.get(i).get("user_icon") != null && !((Bitmap) listItem.get(i).get("user_icon")).isRecycled()) {
						((Bitmap) listItem.get(i).get("user_icon")).recycle();
					}
				}

				// The default case points listItem at mWhoseVideoInfo.listItem, so both references
				// are cleared here.
				mWhoseVideoInfo.listItem.clear();
				mWhoseVideoInfo.listItem = null;
				listItem.clear();
				listItem = null;
			}
			if (dataList != null) {
				for (int i = 0; i < dataList.size(); i++) {
					if (dataList.get(i).get("user_icon") != null && !((Bitmap) dataList.get(i).get("user_icon")).isRecycled()) {
						((Bitmap) dataList.get(i).get("user_icon")).recycle();
					}
				}
				dataList.clear();
				dataList = null;
			}
		}
		// Drops a pending timeout so case 999 cannot show its toast after the activity is gone.
		mHandler.removeMessages(999);
		super.onDestroy();
	}

    /**
     * Cancels the footer timer and nulls both fields; case 100 rebuilds a timer only while these
     * are non-null.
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
		// requestWindowFeature must run before setContentView, so it comes ahead of the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pic);
        defaultClickHandler(TAG, true, true);
		initialize();
		left_arrow = (ImageButton) findViewById(R.id.left_arrow);
		fresh = (ImageView) findViewById(R.id.fresh);
		isTimeout = false;
        // When no session id is held in memory, it and the resource range are reloaded from the
        // itcast preferences, falling back to the literal default.
        if (PersonalInfo.mSid == null) {
        	SharedPreferences sp = getSharedPreferences("itcast", Context.MODE_PRIVATE);	
        	PersonalInfo.mSid= sp.getString("sid", "default");
        	PersonalInfo.mResRange= sp.getString("resRange", "default");
        }

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The timeout is queued before the blocking send and receive, so a response slower
				// than 60 seconds sets isTimeout and the default case then ignores the result.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(999), 1000 * 60);
				mWhoseVideoInfo.mType = "PIC";
				mWhoseVideoInfo.mCursor = "";
				mJson.sendJson(mWhoseVideoInfo);
				mJson.receiveJsonString(mWhoseVideoInfo);
				// A new Message has what 0, which matches no case label, so the result lands in
				// the default branch that builds the list.
				Message msg = new Message();
				Bundle bd = new Bundle();
				bd.putString("status", mWhoseVideoInfo.getToJsonResult());
				msg.setData(bd);
				mHandler.sendMessage(msg);
			}
		}).start();
		showAnimation(mBtFresh);
		mBtFresh.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initialize() {
		super.initialize();
		mTitle = "谁在播";
		info = mWhoseVideoInfo;
		ConstString.mWhosePlayVideoFlag = true;
        // The TimerTask is kept in a local variable, so this method leaves the task field
        // unchanged; closeTimer stops the ticks by cancelling timer.
        TimerTask task = null;
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 108;
                mHandler.sendMessage(msg);
            }
        };
        // Fires immediately and then every 1000 ms, each tick posting code 108.
        timer.schedule(task, 0, 1000);
	}

	public ViewPicListActivity() {
	// Created in the constructor, the Handler binds to the looper of the thread that constructs
	// the activity, so messages from the worker thread and the timer are handled there.
	mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			V5Log.v("debug", "msg what is " + msg.what);
			switch (msg.what) { // 处理消息
			case 100:
				stopAnimation(mBtFresh);
				list.onRefreshComplete();
				mProgressBar.setVisibility(View.GONE);
				mBtFresh.setVisibility(View.VISIBLE);
				switch (getSkinStyle()) {
	            case SKIN_BLUE:
	            	mBtFresh.setBackgroundResource(R.drawable.fresh);
	                break;
		        }
				
				isFresh = false;
				mHandler.removeMessages(999);
				// A load-more reply or an earlier timeout ends handling here, without touching the
				// list or showing toasts.
				if(isDisplayMore||isTimeout){
					break;
				}
				count = mWhoseVideoInfo.topCursor;
				if (mWhoseVideoInfo != null && mWhoseVideoInfo.listItem != null && mWhoseVideoInfo.listItem.size() == 0) {
					Toast.makeText(getApplicationContext(), "无图片", Toast.LENGTH_SHORT).show();
				}
				
				// Example: countBuffer 20 and a new topCursor of 25 shows a toast for 5 updates; a
				// topCursor of 20 or less shows that nothing is new.
				if(count<=countBuffer){
					Toast.makeText(getApplicationContext(), "没有新图片", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), "有"+(count-countBuffer)+"条图片更新", Toast.LENGTH_SHORT).show();
					// Any cursor other than the string FALSE means more pages exist, which enables
					// loadingMore and with it the footer.
					if(!mWhoseVideoInfo.mCursor.equals("FALSE")){
						loadingMore = true;
					}
					if (dataList != null) {
						dataList.clear();
						 FillArrayListData(dataList,false);
					}
					if (adapter != null) {
						// After isEnding, the footer is re-added and, if timer and task are still
						// set, a fresh one-second timer restarts the 108 ticks.
						if(isEnding){
							if(footerView!=null&&loadingMore)
							list.addFooterView(footerView);
							if ((timer != null) && (task != null)) {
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
							isEnding=false;
						}
						adapter.notifyDataSetChanged();
						list.setAdapter(adapter);
					}
				}
				break;
			case 104:
				stopAnimation(mBtFresh);
				mProgressBar.setVisibility(View.GONE);
				switch (getSkinStyle()) {
	            case SKIN_BLUE:
	            	mBtFresh.setBackgroundResource(R.drawable.fresh);
	                break;
		        }
				mHandler.removeMessages(999);
				isDisplayMore = false;
				if(isFresh == false){
					// Example: lastInScreen 15 sets freeStatus and a freeIndex of 13; below 11,
					// neither is changed.
					if(lastInScreen - 11 >= 0){
						freeStatus = true;
						freeIndex = lastInScreen - 2;
					}
					count = mWhoseVideoInfo.topCursor;
					if(!mWhoseVideoInfo.mCursor.equals("FALSE")){
						loadingMore=true;
					}
					if (dataList != null) {
						// Unlike case 100, dataList is not cleared first, so FillArrayListData
						// adds the next page to what is already shown.
						FillArrayListData(dataList,false);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	
				}

				break;
			case 999:
				stopAnimation(mBtFresh);
				mHandler.removeMessages(999);
				isTimeout = true;
				Toast.makeText(getApplicationContext(), "获取好友数据超时，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			case 108:
				if (mDisplayMore != null) {
					// Cycles mIndex through 0, 1, 2, so the footer shows mContent[0], [1], [2],
					// [0] and so on, one per tick.
					if (mIndex == 3) {
						mIndex = 0;
					}
					mDisplayMore.setText(mContent[mIndex]);
					mIndex = mIndex + 1;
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
			case 2222:
				stopAnimation(mBtFresh);
				mHandler.removeMessages(999);
				// Same refill as case 100 but passes true to FillArrayListData, and it marks
				// isrecv.
				if (dataList != null) {
					 dataList.clear();
					 FillArrayListData(dataList,true);
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
				isrecv = true;
				break;
			default:
				stopAnimation(mBtFresh);
				mProgressBar.setVisibility(View.GONE);
				mBtFresh.setVisibility(View.VISIBLE);
				mBtFresh.setBackgroundResource(R.drawable.fresh);
				mHandler.removeMessages(999);
				// Case 999 sets isTimeout, so a reply that comes after the 60-second timeout
				// builds no list.
				if(isTimeout){
					break;
				}
				msg.getData();
				count = mWhoseVideoInfo.topCursor;
				// Records the first top cursor as the baseline that case 100 subtracts from.
				countBuffer = count;
				if(!mWhoseVideoInfo.mCursor.equals("FALSE")){
					loadingMore=true;
				}
				list = (PullToRefreshListView) findViewById(R.id.pic_llist);
				V5Log.i("list==null:", (list == null) + "");
				if (list != null) {
					list.setDivider(null);
					list.setDividerHeight(0);
					list.setClickable(false);
					footerView = View.inflate(ViewPicListActivity.this, R.layout.list_more, null);
					footerView.setClickable(false);
					if(loadingMore){
					list.addFooterView(footerView, null, true);
					}
					mDisplayMore = (TextView) footerView.findViewById(R.id.display_more);

					listItem = mWhoseVideoInfo.listItem;
					Uri uri = Uri.withAppendedPath(ConstString.ACCOUNT_LOOKUP, "account");
					cursor = getContentResolver().query(uri, ACCOUNT_PROJECTION, null, null, null);
					if (dataList != null) {
						FillArrayListData(dataList,false);
					}
					adapter = new MyAdapter(getBaseContext(), R.layout.listpic_item, cursor, ACCOUNT_PROJECTION, null,
							1);
					adapter.notifyDataSetChanged();
					list.setAdapter(adapter);

					list.setOnScrollListener(ViewPicListActivity.this);
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Log.i("doPlay", "arg2:" + position);
							// Position 0 is skipped and the rest shift by one, so a tap on
							// position 3 opens the image URL of dataList entry 2.
							if (position > 0) {
								Intent intent = new Intent(ViewPicListActivity.this, DisplayPicActivity.class);
								Bundle mBundle = new Bundle();
								mBundle.putString("imageUrl", (String) dataList.get(position - 1).get("res_icon_url"));
								intent.putExtras(mBundle);
								startActivity(intent);
							}
						}
					});

					list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
						@Override
						public void onRefresh() {
							new GetDataTask().execute();
						}
					});
					if (cursor != null) {
						cursor.close();
					}

				}

				break;
			}
			}
	};
	}

	/**
	 * Empty here, so the call in onResume changes nothing in this class.
	 */
	@Override
	protected void setSkinStyle(int skin_style) {
	}
	
	@Override
	protected void onResume() {
		setSkinStyle(getSkinStyle());
		super.onResume();
	}
}
