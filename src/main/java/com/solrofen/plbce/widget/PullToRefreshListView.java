package com.solrofen.plbce.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrofen.plbce.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新列表：列表在顶部时下拉超过头部高度并松开，回调 onRefresh；头部是列表的第0项
 */
public class PullToRefreshListView extends ListView {

	private final static int RELEASE_TO_REFRESH = 0;
	private final static int PULL_TO_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;
	// 实际的padding距离与手指移动距离的比例
	private final static int RATIO = 3;

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private int headContentHeight;
	private int startY;
	private boolean isRecored;
	private int state = DONE;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// The header is measured before layout so that its height is known for the hiding padding.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		headView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The header is added as a non-selectable row, so it is position 0 and adapter rows start
		// at 1.
		addHeaderView(headView, null, false);
		changeHeaderViewByState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// startY is recorded once per gesture. On MOVE it is also recorded if the list reaches
			// the top mid-gesture.
			if (isAtTop() && !isRecored) {
				isRecored = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isRecored && isAtTop()) {
				isRecored = true;
				startY = y;
			}
			// Moves are ignored while refreshing; the header stays open until onRefreshComplete.
			if (state != REFRESHING && isRecored) {
				// A 300 px move gives an offset of 100. With an 80 px header that is
				// RELEASE_TO_REFRESH, and the top padding becomes 20.
				int offset = (y - startY) / RATIO;
				if (offset >= headContentHeight) {
					state = RELEASE_TO_REFRESH;
				} else if (offset > 0) {
					state = PULL_TO_REFRESH;
				} else {
					state = DONE;
				}
				changeHeaderViewByState();
				// DONE already hid the header through changeHeaderViewByState.
				if (state != DONE) {
					headView.setPadding(0, offset - headContentHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a release past the threshold triggers a refresh; a shorter pull just collapses
			// the header.
			if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				changeHeaderViewByState();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeaderViewByState();
			}
			isRecored = false;
			break;
		}
		// Every event still goes to ListView, so normal scrolling keeps working.
		return super.onTouchEvent(event);
	}

	/**
	 * 列表在顶部：头部收起（高度为0）时可能不在子视图中，此时第一行完整可见即在顶部
	 */
	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				|| (getFirstVisiblePosition() == 1 && getChildCount() > 0 && getChildAt(0).getTop() >= 0);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("松开刷新");
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		case REFRESHING:
			// The header is pinned fully open and the list scrolled to the top while refreshing.
			headView.setPadding(0, 0, 0, 0);
			setSelection(0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			break;
		default:
			// A negative top padding equal to the header height hides the header.
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * Must be called after each refresh, otherwise the state stays REFRESHING and pulls are
	 * ignored.
	 */
	public void onRefreshComplete() {
		state = DONE;
		lastUpdatedTextView.setText("最近更新:" + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		changeHeaderViewByState();
	}
}
