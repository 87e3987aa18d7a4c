package com.v5.android.stream;

import static com.solrofen.plbce.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;

import com.solrofen.plbce.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FFPlayerActivityTest {

	@Test
	public void playsTheUrlAndReturnsWhenPlaybackStops() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FFPlayerActivity.class)
				.putExtra("url", "rtmp://127.0.0.1/live/stream").putExtra("autoStart", true)
				.putExtra("showControlBar", false).putExtra("onStopedReturn", true);
		final FFPlayerActivity a = Robolectric.buildActivity(FFPlayerActivity.class, intent).setup().get();
		FFPlayerView view = (FFPlayerView) a.findViewById(R.id.ffPlayerView);
		final FFPlayerController controller = ReflectionHelpers.getField(a, "playerController");
		assertEquals("rtmp://127.0.0.1/live/stream", controller.getUrl());

		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceChanged(holder, 0, 320, 240);
		}
		waitFor(() -> controller.getStatus() == FFPlayerStatus.PLAYING && a.isFinishing());
	}
}
