package com.solrofen.plbce.activity;

import static com.solrofen.plbce.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrofen.plbce.Backend;
import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.entity.UploadVideoInfo;
import com.solrofen.plbce.entity.WhoseLiveInfo;
import com.solrofen.plbce.utility.ConstString;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class WhoseLiveTest {
	static final BackendServer SERVER = Backend.SERVER;

	@Before
	public void nineLives() throws Exception {
		PersonalInfo.mSid = Backend.signUpAndIn("whose" + System.nanoTime(), "secret1");
		goLive(9);
	}

	static void goLive(int lives) throws Exception {
		for (int i = 0; i < lives; i++) {
			Backend.call("POST", "/api/res/live?_ticket=" + PersonalInfo.mSid, "&name=live" + i);
		}
	}

	static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static void touch(View v, int action, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 50, y, 0));
	}

	static void pull(ListView list) {
		touch(list, MotionEvent.ACTION_DOWN, 5);
		touch(list, MotionEvent.ACTION_MOVE, 200);
		touch(list, MotionEvent.ACTION_MOVE, 420);
		touch(list, MotionEvent.ACTION_UP, 420);
	}

	@Test
	public void liveListOpensThePlayer() throws Exception {
		final WhosePlayActivity a = Robolectric.buildActivity(WhosePlayActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.video_llist);
		waitFor(() -> rows(list) == 8);
		View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		assertEquals("live8", ((TextView) row.findViewById(R.id.video_title)).getText().toString());
		assertEquals("无地理位置信息", ((TextView) row.findViewById(R.id.location)).getText().toString());
		assertEquals("00:00:00", ((TextView) row.findViewById(R.id.video_length)).getText().toString());

		list.performItemClick(row, 1, 1);
		Intent play = shadowOf(a).getNextStartedActivity();
		String url = (String) a.dataList.get(0).get("resource_url");
		assertEquals(url, play.getStringExtra("resource_url"));
		assertEquals("WhosePlayActivity", play.getStringExtra("activityName"));

		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
		WebView web = (WebView) player.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains(ConstString.mWebAddress + "/static/js/VideoPlayer.swf"));
		assertTrue(page.contains("fname=" + url.substring(url.lastIndexOf('/') + 1)));
		assertTrue(page.contains("streamer=" + url.substring(0, url.lastIndexOf('/') + 1)));

		touch(web, MotionEvent.ACTION_DOWN, 10);
		PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View pause = panel.getContentView().findViewById(R.id.pause);
		touch(pause, MotionEvent.ACTION_DOWN, 1);
		touch(pause, MotionEvent.ACTION_UP, 1);
		assertFalse((Boolean) ReflectionHelpers.getField(player, "isPlaying"));
		touch(pause, MotionEvent.ACTION_DOWN, 1);
		touch(pause, MotionEvent.ACTION_UP, 1);
		assertTrue((Boolean) ReflectionHelpers.getField(player, "isPlaying"));
		View back = panel.getContentView().findViewById(R.id.back);
		touch(back, MotionEvent.ACTION_DOWN, 1);
		touch(back, MotionEvent.ACTION_UP, 1);
		assertTrue(player.isFinishing());

		// an untitled resource listed after a titled one shows as untitled
		JSONObject items = new JSONObject(Backend.call("GET", "/api/res?_ticket=" + PersonalInfo.mSid
				+ "&num=2&type=VIDEO&cursor=", null));
		items.getJSONArray("items").getJSONObject(1).put("name", JSONObject.NULL);
		WhoseLiveInfo parsed = new WhoseLiveInfo();
		parsed.fromJson(items);
		assertEquals("无标题", parsed.listItem.get(1).get("video_title"));
	}

	@Test
	public void refreshPagingAndTimeOut() throws Exception {
		final WhosePlayActivity a = Robolectric.buildActivity(WhosePlayActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.video_llist);
		waitFor(() -> rows(list) == 8);
		final String footer = a.mDisplayMore.getText().toString();
		waitFor(() -> !footer.equals(a.mDisplayMore.getText().toString()));
		int total = list.getAdapter().getCount();
		a.onScroll(list, 0, total, total);
		waitFor(() -> rows(list) > 8);

		pull(list);
		waitFor(() -> "没有新视频".equals(ShadowToast.getTextOfLatestToast()));
		UploadVideoInfo picture = new UploadVideoInfo();
		picture.mResName = "海边";
		picture.mPlace = "";
		picture.mFilePath = "src/main/res/raw/a1.png";
		picture.postStream();
		goLive(1);
		pull(list);
		waitFor(() -> "有1条视频更新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("live0", a.dataList.get(0).get("video_title"));

		synchronized (SERVER) {
			WhosePlayActivity late = Robolectric.buildActivity(WhosePlayActivity.class).setup().get();
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			assertEquals("获取数据超时，请检查网络", ShadowToast.getTextOfLatestToast());
			assertNotEquals(null, late);
		}
	}
}
