package com.solrofen.plbce.activity;

import static com.solrofen.plbce.Backend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrofen.plbce.Backend;
import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.entity.VideoInfo;
import com.solrofen.plbce.utility.DBUtilService;
import com.solrofen.plbce.utility.SliceFile;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UploadVideoTest {
	static final BackendServer SERVER = Backend.SERVER;
	/**
	 * Static, so every picked video gets a new media URI across all tests in the JVM.
	 */
	static int picked = 0;

	ActivityController<UploadVideoActivity> controller;
	UploadVideoActivity a;
	ListView list;

	@Before
	public void signInAndOpenQueue() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Any source plays, 300 ms long, so the beep at the end of an upload can play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		Robolectric.setupContentProvider(MediaStoreHost.class, "media");
		String name = "video" + System.nanoTime();
		PersonalInfo.mSid = Backend.signUpAndIn(name, "secret1");
		VideoInfo.userId = SERVER.user(name).id;
		controller = Robolectric.buildActivity(UploadVideoActivity.class).setup();
		a = controller.get();
		list = (ListView) a.findViewById(R.id.upload_video_llist);
	}

	/** Picks a video of three slices from the host's gallery; returns its file. */
	File pick(String title) throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), title + ".mp4");
		// Two full slices plus 1000 bytes makes three slices, so one finished slice shows 33%. The
		// fixed seed makes the bytes the same on every run.
		byte[] data = new byte[BackendServer.SLICE_SIZE * 2 + 1000];
		new Random(1).nextBytes(data);
		Files.write(video.toPath(), data);
		Uri chosen = Uri.parse("content://media/external/video/media/" + (++picked));
		MediaStoreHost.ROWS.put(chosen, new Object[] { picked, video.getPath(), title, null, null, null, 3000,
				data.length, System.currentTimeMillis() });
		a.findViewById(R.id.choose_uplpad_btn).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(chosen));
		// Lets the list take in the picked video.
		shadowOf(Looper.getMainLooper()).idle();
		return video;
	}

	View row(int position) {
		// getChildAt counts visible children, not adapter positions. Idling first lays out pending
		// changes.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position);
	}

	String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	boolean uploaded(String title) throws Exception {
		return Backend.call("GET", "/api/res?_ticket=" + PersonalInfo.mSid + "&num=50&type=VIDEO&cursor=", null)
				.contains("\"name\":\"" + title + "\"");
	}

	/** The bytes of the uploaded video with this title, as the server stored them. */
	byte[] stored(String title) throws Exception {
		String list = Backend.call("GET", "/api/res?_ticket=" + PersonalInfo.mSid + "&num=50&type=VIDEO&cursor=", null);
		// A lazy match from the title to the first playUrl after it. The title goes into the
		// pattern unescaped.
		Matcher m = Pattern.compile("\"name\":\"" + title + "\".*?\"playUrl\":\"([^\"]+)\"").matcher(list);
		assertTrue(m.find());
		InputStream in = new URL(m.group(1)).openStream();
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	void rename(String title) {
		row(0).findViewById(R.id.rename_btn).performClick();
		Backend.answerTitle(title);
	}

	@Test
	public void videoIsQueuedUploadedInSlicesAndDeleted() throws Exception {
		File video = pick("海边视频");
		assertEquals("海边视频", text(0, R.id.video_title));
		assertEquals("128kb", text(0, R.id.upload_status));
		row(0).findViewById(R.id.start_pause_btn).performClick();
		waitFor(() -> text(0, R.id.upload_progress_tx).equals("100%") && uploaded("海边视频"));
		// Read by reflection: the beep must be playing once the upload is done.
		MediaPlayer beep = ReflectionHelpers.getField(a, "tipsPlayer");
		assertTrue(shadowOf(beep).isReallyPlaying());
		assertArrayEquals(Files.readAllBytes(video.toPath()), stored("海边视频"));

		// A click on a finished row removes it from both the list and the stored queue.
		row(0).findViewById(R.id.start_pause_btn).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, new DBUtilService(a).queryVideoUploadQueue().size());
	}

	@Test
	public void aRowReusedWhileScrollingShowsItsOwnVideo() throws Exception {
		pick("甲");
		pick("乙");
		pick("丙");
		pick("丁");
		row(0).findViewById(R.id.start_pause_btn).performClick();
		waitFor(() -> a.mHandler.hasMessages(5));
		TextView progress;
		String before;
		synchronized (SERVER) {
			// the first slice of 甲 waits on the server while the list scrolls to its end
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < 4; i++) {
				// Four one-row scrolls reuse a row view for 丁. Its progress must not change as 甲's
				// upload moves on.
				list.scrollListBy(list.getChildAt(0).getHeight());
				shadowOf(Looper.getMainLooper()).idle();
			}
			View last = list.getChildAt(list.getChildCount() - 1);
			assertEquals("丁", ((TextView) last.findViewById(R.id.video_title)).getText().toString());
			progress = (TextView) last.findViewById(R.id.upload_progress_tx);
			before = progress.getText().toString();
		}
		waitFor(() -> uploaded("甲"));
		assertEquals(before, progress.getText().toString());
	}

	@Test
	public void renamePauseResumeLeaveAndFailedSlice() throws Exception {
		pick("原名");
		rename("");
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		rename("新名字");
		assertEquals("新名字", text(0, R.id.video_title));
		assertEquals("新名字", new DBUtilService(a).queryVideoUploadQueue().get(0).getTitle());

		row(0).findViewById(R.id.start_pause_btn).performClick();
		waitFor(() -> a.mHandler.hasMessages(5));
		synchronized (SERVER) {
			// the first slice waits on the server while the screen is left and the upload paused
			shadowOf(Looper.getMainLooper()).idle();
			controller.pause().stop();
			a = Robolectric.buildActivity(UploadVideoActivity.class).setup().get();
			list = (ListView) a.findViewById(R.id.upload_video_llist);
			List<VideoInfo> queue = ReflectionHelpers.getField(a, "dataList");
			assertTrue(queue.get(0).isUpLoading);
			row(0).findViewById(R.id.start_pause_btn).performClick();
		}
		// The held slice finishes, and the pause stops the upload after one slice of three.
		waitFor(() -> text(0, R.id.upload_progress_tx).equals("33%"));
		// Gives an upload that wrongly goes on time to change the status or reach the server.
		Thread.sleep(300);
		assertEquals(1, new DBUtilService(a).queryVideoUploadQueue().get(0).getStatus());
		assertTrue(!uploaded("新名字"));
		row(0).findViewById(R.id.start_pause_btn).performClick();
		waitFor(() -> text(0, R.id.upload_progress_tx).equals("100%") && uploaded("新名字"));

		// paused and started again while a slice is still on its way: one upload goes on
		pick("续传的视频");
		row(1).findViewById(R.id.start_pause_btn).performClick();
		waitFor(() -> a.mHandler.hasMessages(5));
		synchronized (SERVER) {
			// Pausing and starting again while a slice is held must not start a second upload.
			// Once it is done, no SliceFile code is left running.
			shadowOf(Looper.getMainLooper()).idle();
			row(1).findViewById(R.id.start_pause_btn).performClick();
			row(1).findViewById(R.id.start_pause_btn).performClick();
		}
		waitFor(() -> text(1, R.id.upload_progress_tx).equals("100%") && uploaded("续传的视频"));
		waitFor(() -> !Backend.running(SliceFile.class.getName()));
		// Removes the finished row, so the next pick lands at position 1.
		row(1).findViewById(R.id.start_pause_btn).performClick();

		File lost = pick("丢失的视频");
		// With the file gone after the pick, each start fails with the network toast. It is tried
		// twice, so a failed start can be started again.
		Files.delete(lost.toPath());
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			row(1).findViewById(R.id.start_pause_btn).performClick();
			waitFor(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		}
	}
}
