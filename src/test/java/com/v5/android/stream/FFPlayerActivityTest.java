package com.v5.android.stream;

import static com.solrofen.plbce.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.solrofen.plbce.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FFPlayerActivityTest {
	static final String URL = "rtmp://127.0.0.1/live/stream";

	static FFPlayerActivity open(boolean autoStart, boolean showControlBar) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FFPlayerActivity.class)
				.putExtra("url", URL).putExtra("autoStart", autoStart)
				.putExtra("showControlBar", showControlBar).putExtra("onStopedReturn", true);
		return Robolectric.buildActivity(FFPlayerActivity.class, intent).setup().get();
	}

	/** The surface of the view is ready, as the host reports it. */
	static void surfaceReady(FFPlayerView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceChanged(holder, 0, 320, 240);
		}
	}

	@Test
	public void playsTheUrlAndReturnsWhenPlaybackStops() throws Exception {
		final FFPlayerActivity a = open(true, false);
		final FFPlayerController controller = ReflectionHelpers.getField(a, "playerController");
		assertEquals(URL, controller.getUrl());

		surfaceReady((FFPlayerView) a.findViewById(R.id.ffPlayerView));
		waitFor(() -> controller.getStatus() == FFPlayerStatus.PLAYING);
		// the stream carries no audio or video; stopping it ends the session
		controller.stop();
		waitFor(() -> controller.getStatus() == FFPlayerStatus.ENDED && a.isFinishing());
	}

	@Test
	public void controlBarBeforePlaybackAndAViewMadeInCode() throws Exception {
		FFPlayerActivity a = open(false, true);
		FFPlayerController controller = ReflectionHelpers.getField(a, "playerController");
		surfaceReady((FFPlayerView) a.findViewById(R.id.ffPlayerView));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.playControlIsShowing());

		FFPlayerView view = new FFPlayerView(a);
		final FFPlayerController inCode = new FFPlayerController(a, view, false);
		inCode.setUrl(URL);
		inCode.setAutoStart(true);
		surfaceReady(view);
		waitFor(() -> inCode.getStatus() == FFPlayerStatus.PLAYING);
		inCode.stop();
	}

	@Test
	public void aStreamStartedWhenTheLastOneStopsKeepsPlaying() throws Exception {
		final AtomicInteger stops = new AtomicInteger();
		final FFPlayer[] player = new FFPlayer[1];
		player[0] = new FFPlayer(new FFPlayerListener() {
			public void onPlayConnected() {
			}

			public void onPlayError(int errorCode) {
			}

			public void onPlayStoped() {
				if (stops.incrementAndGet() == 1) {
					player[0].startPlay(URL, true);
				}
			}

			public void onVideoFrameUpdate(AVPacket packet) {
			}

			public void onAVMetadata(AVMetadata metadata) {
			}
		});
		assertTrue(player[0].startPlay(URL, false));
		player[0].stopPlay();
		waitFor(() -> stops.get() == 1);
		Thread.sleep(200);
		assertTrue(player[0].isPlaying());
		assertTrue(player[0].stopPlay());
		waitFor(() -> stops.get() == 2 && !player[0].isPlaying());
	}
}
