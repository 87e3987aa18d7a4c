package com.solrofen.plbce.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.Info;
import com.solrofen.plbce.entity.LoginInfo;
import com.solrofen.plbce.utility.Json;
import com.solrofen.plbce.utility.Util;
import com.solrofen.plbce.widget.PullToRefreshListView;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 列表界面的公共部分：标题栏的返回和刷新按钮、分页列表（下拉刷新、滚动到底部加载下一页）
 */
public class ComposedStyleActivity extends BaseActivity implements View.OnClickListener,
		AbsListView.OnScrollListener {

	/** account_info 表的列，按建表顺序：第1列为帐号，第12列为密码 */
	public static final String[] ACCOUNT_PROJECTION = new String[] { "_id", "account_name",
			"account_icon", "description", "address", "nickname", "sex", "mobile", "qq", "msn",
			"mail", "version", "password" };

	protected String mTitle;
	protected Info info;
	protected Json mJson = new Json();
	protected Handler mHandler;
	protected Timer timer;
	protected TimerTask task;
	/** 服务器返回的全部条目 */
	protected ArrayList<HashMap<String, Object>> listItem;
	/** 列表中显示的条目 */
	protected ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();

	protected ImageButton mBtLeftArrow;
	protected ImageView mBtFresh;
	protected View mProgressBar;
	protected PullToRefreshListView list;
	protected View footerView;
	protected TextView mDisplayMore;
	protected String[] mContent = { "正在加载.", "正在加载..", "正在加载..." };
	protected int mIndex = 0;
	protected int count = 0;
	protected int showItems = 0;
	protected int lastInScreen = 0;
	protected boolean freeStatus = false;
	protected int freeIndex = 0;
	protected boolean isFresh = false;
	protected boolean isDisplayMore = false;
	protected boolean isEnding = false;
	protected boolean loadingMore = false;
	protected boolean isCommentClick = false;
	private String activityName;

	/**
	 * 标题栏：返回箭头关闭本界面，刷新按钮重新获取第一页
	 */
	protected void defaultClickHandler(String activityName, boolean hasBack, boolean hasFresh) {
		// Kept for doPlay, which passes it to PlayerActivity. It stays null if this method is
		// never called.
		this.activityName = activityName;
		mBtLeftArrow = (ImageButton) findViewById(R.id.left_arrow);
		if (hasBack) {
			mBtLeftArrow.setOnClickListener(this);
		}
		if (hasFresh) {
			// mBtFresh stays null when hasFresh is false; showAnimation and stopAnimation accept a
			// null view.
			mBtFresh = (ImageView) findViewById(R.id.fresh);
			mBtFresh.setOnClickListener(this);
		}
	}

	protected void initialize() {
		mProgressBar = findViewById(R.id.progressBar);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_arrow:
			finish();
			break;
		case R.id.fresh:
			// isFresh blocks a second refresh while one is running. It also stops onScroll from
			// loading a page in the meantime.
			if (!isFresh && list != null) {
				isFresh = true;
				showAnimation(mBtFresh);
				// mHandler is never assigned in this class, so a subclass must set it before this
				// click can happen.
				mHandler.sendEmptyMessage(112);
				new GetDataTask().execute();
			}
			break;
		}
	}

	/**
	 * 把 listItem 中还未显示的条目加入 list，isReload 时先清空
	 */
	protected void FillArrayListData(ArrayList<HashMap<String, Object>> list, boolean isReload) {
		if (isReload) {
			list.clear();
		}
		if (listItem == null) {
			return;
		}
		// Copying starts at list.size(), so list must hold the first entries of listItem. With 10
		// shown and 25 fetched, items 10 to 24 are added. If listItem is not longer than list,
		// nothing is added.
		for (int i = list.size(); i < listItem.size(); i++) {
			list.add(listItem.get(i));
		}
	}

	/**
	 * 播放第 position 条视频，只有谁在播使用直播播放器
	 */
	protected void doPlay(int position) {
		Intent intent = new Intent(this, PlayerActivity.class);
		// position indexes dataList, not the list view. In the list view, item 0 is the
		// pull-to-refresh header.
		intent.putExtra("resource_url", (String) dataList.get(position).get("resource_url"));
		intent.putExtra("activityName", activityName);
		startActivity(intent);
	}

	protected void showAnimation(View v) {
		if (v != null) {
			v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_animation));
		}
	}

	protected void stopAnimation(View v) {
		if (v != null) {
			v.clearAnimation();
		}
	}

	/**
	 * 滚动到底部：还有下一页时加载（完成后消息104），没有时去掉底部视图
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Both counts include header and footer rows. With 15 as the first visible item and 6
		// visible, the result is 21, which matches a total of 21 only when the last row is on
		// screen.
		lastInScreen = firstVisibleItem + visibleItemCount;
		if (lastInScreen != totalItemCount || isDisplayMore || isFresh) {
			return;
		}
		// loadingMore is cleared and isDisplayMore is set before the request, so one arrival at
		// the bottom starts at most one page load.
		if (loadingMore) {
			loadingMore = false;
			isDisplayMore = true;
			showItems = totalItemCount;
			// The network call runs off the UI thread, and completion is reported only through
			// mHandler.
			new Thread(new Runnable() {
				public void run() {
					mJson.sendJson(info);
					mJson.receiveJsonString(info);
					mHandler.sendEmptyMessage(104);
				}
			}).start();
		} else if (list != null && footerView != null && !isEnding) {
			list.removeFooterView(footerView);
			isEnding = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * 下拉刷新：重新获取第一页，完成后消息100
	 */
	protected class GetDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			listItem.clear();
			// listItem is emptied and the cursor reset, so the reply starts a new list instead of
			// being appended.
			info.setCursor("");
			mJson.sendJson(info);
			mJson.receiveJsonString(info);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mHandler.sendEmptyMessage(100);
		}
	}

	/**
	 * 列表的行：图片、作者头像、标题、作者、时间，视频（type 0）还有地点和时长
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int mLayout;
		private int mType;

		/**
		 * cursor, from and to are ignored; rows always come from dataList.
		 */
		public MyAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int type) {
			mInflater = LayoutInflater.from(context);
			mLayout = layout;
			mType = type;
		}

		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}

		public Object getItem(int position) {
			return dataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows get every field rewritten, except location and video_length, which
				// are written only for type 0.
				convertView = mInflater.inflate(mLayout, null);
			}
			HashMap<String, Object> map = dataList.get(position);
			showIcon(map, "res_icon", (ImageView) convertView.findViewById(R.id.vedio),
					mType == 0 ? R.drawable.video_frame : R.drawable.pic_frame);
			showIcon(map, "user_icon", (ImageView) convertView.findViewById(R.id.user_icon), R.drawable.user_icon);
			((TextView) convertView.findViewById(R.id.video_title)).setText((String) map.get("video_title"));
			((TextView) convertView.findViewById(R.id.user_name)).setText((String) map.get("user_name"));
			((TextView) convertView.findViewById(R.id.post_date)).setText((String) map.get("post_date"));
			if (mType == 0) {
				((TextView) convertView.findViewById(R.id.location)).setText((String) map.get("location"));
				((TextView) convertView.findViewById(R.id.video_length)).setText(
						Util.getDurationTime((Integer) map.get("duration")));
			}
			return convertView;
		}

		/**
		 * 显示行中的图片：第一次显示时在后台按 key + "_url" 下载一次并存入行的 map，下载到之前显示占位图
		 */
		private void showIcon(final HashMap<String, Object> map, final String key, ImageView view, int placeholder) {
			if (map.get(key) != null) {
				view.setImageBitmap((Bitmap) map.get(key));
			} else {
				view.setImageResource(placeholder);
			}
			// A key present with a null value means a download was already started or failed. Each
			// image is therefore fetched at most once, and a failed one keeps the placeholder.
			if (map.containsKey(key)) {
				return;
			}
			map.put(key, null);
			new Thread(new Runnable() {
				public void run() {
					final Bitmap bitmap = LoginInfo.getBitmapFromUrl((String) map.get(key + "_url"));
					if (bitmap != null) {
						// The map update and notifyDataSetChanged run on the UI thread, where
						// getView reads the same map.
						runOnUiThread(new Runnable() {
							public void run() {
								map.put(key, bitmap);
								notifyDataSetChanged();
							}
						});
					}
				}
			}).start();
		}
	}
}
