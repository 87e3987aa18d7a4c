package com.rensalia;

import static com.solrofen.plbce.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrofen.plbce.Backend;
import com.solrofen.plbce.R;
import com.solrofen.plbce.activity.OrderVideoListActivity;
import com.solrofen.plbce.entity.PersonalInfo;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class OrderedLiveTest {
	static final BackendServer SERVER = Backend.SERVER;

	@Before
	public void signIn() throws Exception {
		PersonalInfo.mSid = Backend.signUpAndIn("order" + System.nanoTime(), "secret1");
	}

	static ListAdapter rowsOf(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// After a footer is added the ListView wraps its adapter; unwrapping counts data rows
		// only.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	static int rows(ListView list) {
		// No adapter yet, before the first page arrives, counts as zero rows.
		return rowsOf(list) == null ? 0 : rowsOf(list).getCount();
	}

	/** The list lays out its rows again, as it does when it is scrolled. */
	static void layOut(ListView list) {
		// layoutChildren is not public, so it is called through reflection.
		ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
	}

	static void book(OrderVideoListActivity list, String title) {
		list.findViewById(R.id.new_order_btn).performClick();
		Backend.answerTitle(title);
	}

	@Test
	public void bookedLiveGoesLiveOnItsResource() throws Exception {
		final OrderVideoListActivity list = Robolectric.buildActivity(OrderVideoListActivity.class).setup().get();
		final ListView listView = (ListView) list.findViewById(R.id.order_video_llist);
		waitFor(() -> "您还没预约任何视频".equals(ShadowToast.getTextOfLatestToast()));
		book(list, "明天的直播");
		// One row: the booking just made.
		waitFor(() -> rows(listView) == 1);

		rowsOf(listView).getView(0, null, listView).findViewById(R.id.order_layout).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		// The booked row opens the camera screen with the resource's id, name and uuid.
		final BackendServer.Resource booked = SERVER.resource(Integer.parseInt(open.getStringExtra("resId")));
		assertEquals("明天的直播", open.getStringExtra("name"));
		assertEquals(booked.uuid, open.getStringExtra("uuid"));

		final LiveScreen screen = new LiveScreen(1, open);
		screen.goLive();
		assertEquals(booked.recordUrl, ReflectionHelpers.getField(screen.service.ffRecorder, "recordUrl"));
		// Going live on a booked resource makes no new one: the next id stays unused.
		assertNull(SERVER.resource(booked.id + 1));
		screen.click(R.id.message);
		screen.type(screen.popup(), R.id.msgInput, "开始了");
		screen.clickIn(screen.popup(), R.id.msg_send_btn);
		screen.setTitle("改过的标题");
		waitFor(() -> booked.comments.size() == 1 && "改过的标题".equals(booked.name));
		assertEquals("开始了", booked.comments.get(0).body);
	}

	@Test
	@Config(qualifiers = "h240dp")
	public void listPagesAndEmptyTitleIsRefused() throws Exception {
		// 17 bookings give pages of 8: 8 rows, then 16, with one left over.
		for (int i = 0; i < 17; i++) {
			Backend.call("POST", "/api/res/live?_ticket=" + PersonalInfo.mSid, "&name=order" + i + "&isOrder=true");
		}
		final OrderVideoListActivity list = Robolectric.buildActivity(OrderVideoListActivity.class).setup().get();
		final ListView listView = (ListView) list.findViewById(R.id.order_video_llist);
		waitFor(() -> rows(listView) == 8);
		// total counts the footer as well as the rows.
		int total = listView.getAdapter().getCount();
		// a short screen shows part of the first page; scrolled to its end, the list lays out the
		// change it was told of while the server holds the next page back
		synchronized (SERVER) {
			// First visible 0 with every item visible means the end is reached, which asks for the
			// next page.
			list.onScroll(listView, 0, total, total);
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitFor(() -> rows(listView) == 16);
		// Paging must leave exactly one footer, not add one per page.
		assertEquals(1, listView.getFooterViewsCount());
		layOut(listView);

		// booking empties the list at once and loads its first page again, with one footer
		synchronized (SERVER) {
			book(list, "新预约");
		}
		final Handler handler = ReflectionHelpers.getField(list, "mHandler");
		// Waits until message 2 is queued on the list's handler while the server is still held.
		Backend.waitQueued(() -> handler.hasMessages(2));
		synchronized (SERVER) {
			shadowOf(Looper.getMainLooper()).idle();
			layOut(listView);
		}
		// The new booking comes first on the reloaded first page.
		waitFor(() -> rows(listView) == 8 && "新预约".equals(((TextView) rowsOf(listView).getView(0, null, listView)
				.findViewById(R.id.order_name)).getText().toString()));
		assertEquals(1, listView.getFooterViewsCount());

		book(list, "");
		// An empty name is refused before anything is sent.
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());

		// a server that does not answer: the time-out is told, not taken for an empty list
		synchronized (SERVER) {
			// A fresh list asks the held server, so idling 61 s runs past the time-out.
			Robolectric.buildActivity(OrderVideoListActivity.class).setup();
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			assertEquals("获取数据超时，请检查网络", ShadowToast.getTextOfLatestToast());
		}
	}
}
