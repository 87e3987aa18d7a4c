package com.rensalia;

import static com.solrofen.plbce.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.solrofen.plbce.Backend;
import com.solrofen.plbce.R;
import com.solrofen.plbce.activity.WbOauthActivity;
import com.solrofen.plbce.entity.DetailedResMsgInfo;
import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.utility.ConstString;
import com.v5.android.stream.FFPlayerStatus;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
	static final BackendServer SERVER = Backend.SERVER;

	@Test
	public void refusalsAudienceUnreadIntercomAndSharing() throws Exception {
		final LiveScreen screen = LiveScreen.open(1);
		final MainActivity a = screen.activity;
		screen.click(R.id.message);
		// Sending before going live is refused.
		screen.clickIn(screen.popup(), R.id.msg_send_btn);
		assertEquals("您尚未直播，直播后可查看和发送评论。", ShadowToast.getTextOfLatestToast());
		screen.popup().dismiss();
		screen.click(R.id.share);
		screen.clickIn(screen.popup(), R.id.sms_btn);
		// Sharing before any live is refused.
		assertEquals("你还未拍摄任何视频。", ShadowToast.getTextOfLatestToast());
		screen.popup().dismiss();

		screen.goLive();
		final String id = PersonalInfo.mResId;
		// both first-going-live messages (no title was set) are in the panel
		waitFor(() -> a.commentList.size() == 2);
		assertTrue(a.commentList.get(0).startsWith("您正在进行现场直播"));
		screen.click(R.id.message);
		screen.clickIn(screen.popup(), R.id.msg_send_btn);
		assertEquals("发送内容不得为空,请重新发送", ShadowToast.getTextOfLatestToast());
		screen.popup().dismiss();

		// the audience news is still waiting for the screen when a comment comes in: both show
		String viewer = Backend.signUpAndIn("viewer" + System.nanoTime(), "secret1");
		// The join news is queued on the handler but not yet handled when the comment arrives.
		Backend.call("POST", "/viewer/join?id=" + id, "");
		Backend.waitQueued(() -> a.nHandler.hasMessages(1));
		Backend.call("POST", "/api/cmt?_ticket=" + viewer, "&resourceId=" + id + "&body=hi");
		final DetailedResMsgInfo news = ReflectionHelpers.getField(a, "mDetailedResMsgInfo");
		// Waits until the comment has landed in the news object the screen reads.
		Backend.waitQueued(() -> !news.listItem.isEmpty());
		// Lets both pieces of news reach the screen before checking it.
		Thread.sleep(200);
		waitFor(() -> a.findViewById(R.id.message_tips).getVisibility() == View.VISIBLE);
		assertEquals("1人在看", screen.text(R.id.capture_viewnum));
		// One unread comment; opening the panel hides the count.
		assertEquals("1", screen.text(R.id.message_tips));
		screen.click(R.id.message);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.message_tips).getVisibility());
		screen.popup().dismiss();

		// intercom: played through the controller, the button animates; the live button stops
		// only the intercom; the viewer's stop ends the animation
		Backend.call("POST", "/viewer/intercom?id=" + id + "&playUrl=rtmp%3A%2F%2F127.0.0.1%2Flive%2Fviewer", "");
		waitFor(() -> a.playerController != null && a.playerController.getStatus() == FFPlayerStatus.PLAYING);
		assertEquals("rtmp://127.0.0.1/live/viewer", a.playerController.getUrl());
		waitFor(() -> a.intercomIconIndex >= 0);
		screen.click(R.id.capture_live);
		// The live button drops the intercom player but leaves the live running.
		assertNull(a.playerController);
		assertTrue(a.mIsRunning);
		// With no playUrl, the viewer ends the intercom.
		Backend.call("POST", "/viewer/intercom?id=" + id, "");
		waitFor(() -> !a.intercomBtnAnimationThreadFlag && a.intercomIconIndex == -1);

		screen.click(R.id.share);
		screen.clickIn(screen.popup(), R.id.sms_btn);
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").endsWith("viewRes.do?id=" + id));

		// not bound: the sign-in page binds Sina Weibo, then the share is sent
		screen.clickIn(screen.popup(), R.id.sina_btn);
		Intent oauth = shadowOf(a).getNextStartedActivity();
		// The sign-in page is opened with the user's ticket appended to the bind address.
		assertEquals(ConstString.sinaWbBindUrl + PersonalInfo.mSid, oauth.getStringExtra("oauthUrl"));
		WbOauthActivity page = Robolectric.buildActivity(WbOauthActivity.class, oauth).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webView);
		// The server records the binding only when the page's address is fetched, so it is fetched
		// here before the page is reported finished.
		HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		conn.getInputStream().close();
		shadowOf(web).getWebViewClient().onPageFinished(web, conn.getURL().toString());
		final BackendServer.Resource live = SERVER.resource(Integer.parseInt(id));
		waitFor(() -> live.shares == 1 && "成功分享至新浪微博".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(page.isFinishing());

		// bound: straight through
		screen.popup().dismiss();
		screen.click(R.id.share);
		// The share popup asks the server for the binding first; the tap waits for that answer.
		waitFor(() -> "已绑定".equals(ReflectionHelpers.getField(a, "bindStatus")));
		screen.clickIn(screen.popup(), R.id.sina_btn);
		waitFor(() -> live.shares == 2 && "分享到新浪微博成功".equals(ShadowToast.getTextOfLatestToast()));

		screen.click(R.id.capture_live);
		assertFalse(a.mIsRunning);
		assertEquals("0人在看", screen.text(R.id.capture_viewnum));
	}
}
