/*
 * Shows the list of videos the user has ordered, fetched page by page from the server, and lets
 * the user order a new video by title. Requests run on worker threads through mJson using the
 * shared mOrderRequestInfo, and each reply is posted to mHandler, which updates the list on the UI
 * thread. A what-0 reply builds the first page, 104 appends a next page, 2 follows a new order and
 * restarts from the first page, and 999 is a one-minute timeout. Scrolling to the last row asks
 * for the next page while mCursor is not "FALSE", and tapping a row opens MainActivity with that
 * order's data.
 */
package com.solrofen.plbce.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.CreateVideoInfo;
import com.solrofen.plbce.entity.OrderInfo;
import com.solrofen.plbce.entity.OrderRequestInfo;
import com.solrofen.plbce.entity.PersonalInfo;
import com.rensalia.MainActivity;

import java.util.ArrayList;

public class OrderVideoListActivity extends ComposedStyleActivity implements AbsListView.OnScrollListener{

	private Button mBtnNewOrder;
	private ListView listView;
	/**
	 * Rows shown by the adapter; the first-page reply sets it to the very list object held in
	 * mOrderRequestInfo.listItem, so clearing that list in case 2 also empties what the adapter
	 * shows.
	 */
	private ArrayList<OrderInfo> dataList;
	private MyOrderListAdapter adapter;
	/**
	 * Scratch holder shared by every getView call; it is reset on each call and only meaningful
	 * within it.
	 */
	ViewHolder holder;
	/**
	 * One request object serves the first page, every next page and refreshes; its mCursor and
	 * listItem are read after each reply.
	 */
	private OrderRequestInfo mOrderRequestInfo = new OrderRequestInfo();
	private CreateVideoInfo mCreateVideoInfo = new CreateVideoInfo();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView, so it comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_video);
		defaultClickHandler("LiveTabActivity",true,false);
		initView();
		// Session values are read from the itcast preferences only while no sid is held; a missing
		// key yields the string "default".
		if (PersonalInfo.mSid == null) {
			SharedPreferences shareP = this.getSharedPreferences("itcast", // 获取文件名叫 itcast 的 shared preference
					0);
			PersonalInfo.mSid = shareP.getString("sid", "default"); // 获取其中的名叫 sid 的值 若值不存在则返回 default
			PersonalInfo.mResRange = shareP.getString("resRange", "default");
		}
		// The first page is fetched off the UI thread; the reply message keeps what 0 and so falls
		// to the default case of mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A what-999 message is queued 60 seconds ahead as a timeout; each reply case
				// removes it, so the timeout toast shows only when no reply arrives within a
				// minute.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(999), 60000);
				mJson.sendJson(mOrderRequestInfo);
				mJson.receiveJsonString(mOrderRequestInfo);
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("status", "1");
				msg.setData(data);
				mHandler.sendMessage(msg); // 向Handler发送消息，这样UI线程也会被更新
			}
		}).start();
	}
	private void initView() {
		mBtnNewOrder = (Button)findViewById(R.id.new_order_btn);
		listView = (ListView)findViewById(R.id.order_video_llist);
		mBtnNewOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						OrderVideoListActivity.this);
				builder.setTitle("请输入标题"); // 标题
				LayoutInflater factory = LayoutInflater
						.from(getApplicationContext());
				final View view = factory.inflate(R.layout.modify_res_title,
						null);
				final EditText titleEdit = (EditText) view.findViewById(R.id.title_edit);
				builder.setView(view);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty title only shows a toast and sends no request.
						if (titleEdit.getText().length()==0) {
							Toast.makeText(getApplicationContext(), "名称不能为空",
									Toast.LENGTH_SHORT).show();
						} else {
							mCreateVideoInfo.mResName = titleEdit.getText().toString();
							// The device model goes out as the client name, and mIsOrder marks the
							// new video as an order.
							mCreateVideoInfo.mClient = android.os.Build.MODEL;
							mCreateVideoInfo.mIsOrder = "true";
							new Thread(new Runnable() {
								@Override
								public void run() {
									mHandler.sendMessageDelayed(mHandler.obtainMessage(999), 60000);
									mJson.sendJson(mCreateVideoInfo);
									mJson.receiveJsonString(mCreateVideoInfo);
									Message msg = new Message();
									// what 2 makes the handler empty the list and fetch the first
									// page again, so the new order can appear.
									msg.what = 2;
									Bundle data = new Bundle();
									data.putString("status", "1");
									msg.setData(data);
									mHandler.sendMessage(msg); // 向Handler发送消息，这样UI线程也会被更新
								}
							}).start();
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
			}
		});
		
	}
	public final class ViewHolder {
		public TextView orderName;
		public LinearLayout orderLayout;
	}
	class MyOrderListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dataList.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 添加录像记录子视图并填充数据
			holder = null;
			final OrderInfo info = dataList.get(position);
			// A row is inflated only when no recycled view is given; a recycled row brings its
			// ViewHolder back through the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(OrderVideoListActivity.this).inflate(
						R.layout.order_video_item, null);
				holder = new ViewHolder();
				holder.orderName = (TextView) convertView
						.findViewById(R.id.order_name);
				holder.orderLayout = (LinearLayout)convertView
						.findViewById(R.id.order_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.orderName.setText(info.mResourceName);
			// The listener is replaced on every bind, so a recycled row opens the OrderInfo of its
			// current position.
			holder.orderLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(OrderVideoListActivity.this, MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("name", info.mResourceName);
					bundle.putString("recordUrl", info.mRecordUrl);
					bundle.putString("uuid", info.mResourceUuid);
					bundle.putString("resId", info.mResourceId);
					bundle.putString("playUrl", info.mPlayUrl);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible row 10 with 8 rows visible gives 18; with 18 items in total the
		// last row is on screen.
		lastInScreen = firstVisibleItem + visibleItemCount;
		// 滑动到底部且还有未加载的页时，加载下一页
		if (totalItemCount > 1 && lastInScreen == totalItemCount && loadingMore) {
			// Cleared before the request starts so further scroll events don't send the same page
			// again; the 104 reply sets it back when more pages remain.
			loadingMore = false;
			new Thread(new Runnable() {
				@Override
				public void run() {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(999), 60000);
					mJson.sendJson(mOrderRequestInfo);
					mJson.receiveJsonString(mOrderRequestInfo);
					Message msg = new Message();
					msg.what = 104;
					Bundle data = new Bundle();
					msg.setData(data);
					mHandler.sendMessage(msg); // 向Handler发送消息，这样UI线程也会被更新
				}
			}).start();
			showItems = totalItemCount;
			adapter.notifyDataSetChanged();
		} else if ("FALSE".equals(mOrderRequestInfo.mCursor)) {
			if (timer != null) {
				timer.cancel();
			}
			listView.removeFooterView(footerView);
		}
	}
	/**
	 * Created on the UI thread, so worker threads post their replies here and every list and view
	 * change runs on that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// Reply to a new order: the timeout is dropped, the list emptied and redrawn, and
				// the first page requested again.
				mHandler.removeMessages(999);
				mOrderRequestInfo.listItem.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						mHandler.sendMessageDelayed(mHandler.obtainMessage(999), 60000);
						// An empty cursor asks for the first page; the reply keeps what 0 and is
						// handled by the default case.
						mOrderRequestInfo.mCursor = "";
						mJson.sendJson(mOrderRequestInfo);
						mJson.receiveJsonString(mOrderRequestInfo);
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("status", "1");
						msg.setData(data);
						mHandler.sendMessage(msg); // 向Handler发送消息，这样UI线程也会被更新
					}
				}).start();
				break;
			case 104:
				mHandler.removeMessages(999);
				adapter.notifyDataSetChanged();
				// 如果下次还有下一页，显示底部视图
				if (!mOrderRequestInfo.mCursor.equals("FALSE")) {
					// More pages remain, so scrolling may load again and the footer is re-added at
					// the end.
					loadingMore = true;
					listView.removeFooterView(footerView);
					listView.addFooterView(footerView, null, true);
				}
				break;
			case 999:
				Toast.makeText(OrderVideoListActivity.this, "获取数据超时，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			default :
				// First-page reply, posted with what 0.
				mHandler.removeMessages(999);
				// 拿到第一页list后
				if (null != mOrderRequestInfo.listItem) {
					// A fresh footer view is inflated for every first-page reply; the one from an
					// earlier load is taken off first.
					if (footerView != null) {
						listView.removeFooterView(footerView);
					}
					footerView = View.inflate(OrderVideoListActivity.this, R.layout.list_more, null);
					// The footer comes from list_more and takes no clicks.
					footerView.setClickable(false);
					// An empty first page only shows a toast; the adapter and list stay as they
					// were.
					if (mOrderRequestInfo.listItem.size() == 0
							&& null != mOrderRequestInfo.listItem) {
						Toast.makeText(OrderVideoListActivity.this, "您还没预约任何视频", Toast.LENGTH_SHORT).show();
					} else {
						// 若有下一页，则添加底部视图，加载下一页
						if (!mOrderRequestInfo.mCursor.equals("FALSE")) {
							loadingMore = true;
							listView.addFooterView(footerView, null, true);
						}
						// 将请求得到的List赋给dataList
						dataList = mOrderRequestInfo.listItem;
						// The adapter is created once and then reused, while setAdapter and the
						// scroll listener are set again on each first-page reply.
						if (adapter == null) {
							adapter = new MyOrderListAdapter();
						} else {
							adapter.notifyDataSetChanged();
						}
						listView.setDivider(null);
						listView.setAdapter(adapter);
						listView.setOnScrollListener(OrderVideoListActivity.this);

					}
				}
			}
			super.handleMessage(msg);
		}
	};
}
