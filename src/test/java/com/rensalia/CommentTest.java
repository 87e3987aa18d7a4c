package com.rensalia;

import static com.solrofen.plbce.Backend.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.PopupWindow;

import com.solrofen.plbce.Backend;
import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.PersonalInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	static final BackendServer SERVER = Backend.SERVER;

	@Test
	public void commentIsSentReceivedAsNewsAndShown() throws Exception {
		final LiveScreen screen = LiveScreen.open(1);
		screen.goLive();
		screen.click(R.id.message);
		PopupWindow panel = screen.popup();
		screen.type(panel, R.id.msgInput, "大家好");
		screen.clickIn(panel, R.id.msg_send_btn);

		// goLive leaves the live resource's id in mResId, which the server keys as an integer.
		final BackendServer.Resource live = SERVER.resource(Integer.parseInt(PersonalInfo.mResId));
		waitFor(() -> live.comments.size() == 1);
		// The panel shows each comment as the sender's user name, a colon, a space, then the body.
		final String shown = live.comments.get(0).user + ": 大家好";
		waitFor(() -> screen.activity.commentList.contains(shown));
		ListView comments = (ListView) panel.getContentView().findViewById(R.id.comment_listview);
		// The list adapter holds the same strings in the same order as commentList.
		assertEquals(shown, comments.getAdapter().getItem(screen.activity.commentList.indexOf(shown)));
	}
}
