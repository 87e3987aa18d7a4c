package com.rensalia;

import static com.solrofen.plbce.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.solrofen.plbce.Backend;
import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.InsertVideoInfo;
import com.solrofen.plbce.entity.PersonalInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GoingLiveTest.TorchParameters.class, GoingLiveTest.BusyCamera.class })
public class GoingLiveTest {
	static final BackendServer SERVER = Backend.SERVER;

	/** The host's cameras; one that another program holds can't be opened. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		/**
		 * Static so a test can flip it; noTorch resets it before each test.
		 */
		static boolean busy;

		@Implementation
		protected static Camera open(int cameraId) {
			if (busy) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open(cameraId);
		}
	}


	/** The host's camera, offering torch mode when a test says so. */
	@Implements(Camera.Parameters.class)
	public static class TorchParameters extends ShadowCamera.ShadowParameters {
		/**
		 * Static so a test can flip it; noTorch resets it before each test.
		 */
		static boolean torch;

		@Implementation
		protected List<String> getSupportedFlashModes() {
			// With torch off no flash modes are offered at all, which disables the led button.
			return torch ? Arrays.asList(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)
					: Arrays.<String>asList();
		}
	}

	LiveScreen screen;
	CameraService service;
	MainActivity activity;

	void open(int cameras) throws Exception {
		screen = LiveScreen.open(cameras);
		service = screen.service;
		activity = screen.activity;
	}

	String text(int id) {
		return screen.text(id);
	}

	void click(int id) {
		screen.click(id);
	}

	@Before
	public void noTorch() {
		TorchParameters.torch = false;
		BusyCamera.busy = false;
	}

	@Test
	public void goesLiveAndStops() throws Exception {
		open(1);
		assertTrue(shadowOf(service.mCamera).isPreviewing());
		screen.goLive();

		BackendServer.Resource live = SERVER.resource(Integer.parseInt(PersonalInfo.mResId));
		assertEquals(live.recordUrl, ReflectionHelpers.getField(service.ffRecorder, "recordUrl"));
		// One NV21 preview frame: width × height × 3 / 2 bytes.
		byte[] frame = new byte[service.videoWidth * service.videoHeight * 3 / 2];
		for (int i = 0; i < 3; i++) {
			shadowOf(service.mCamera).invokePreviewCallback(frame);
		}
		// Each preview callback hands exactly one frame to the recorder.
		assertEquals(3, service.ffRecorder.getVideoFrameCount());
		// After one second the rates shown are per second: 3 frames give "03fps", and 3 ×
		// frame.length / 1024 whole KB.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("03fps", text(R.id.capture_fps));
		assertEquals(String.format("%02dKBps", 3 * frame.length / 1024), text(R.id.capture_kbps));
		waitFor(() -> !text(R.id.capture_time).equals("00:00"));

		click(R.id.capture_live);
		assertFalse(service.ffRecorder.isRecording());
		assertFalse(MainActivity.liveStatus);
		assertEquals("0人在看", text(R.id.capture_viewnum));
		waitFor(() -> text(R.id.capture_time).equals("00:00"));
		// the poll still waiting on the server comes back, and no further one follows
		Backend.call("POST", "/viewer/join?id=" + live.id, "");
		waitFor(() -> !Backend.running(MainActivity.GetMsgThread.class.getName()));
	}

	@Test
	public void titleTorchZoomCamerasMuteBackAndTimeOut() throws Exception {
		TorchParameters.torch = true;
		open(2);
		// An empty title is refused before anything is sent.
		screen.setTitle("");
		assertEquals("标题不得为空,请重新添加", ShadowToast.getTextOfLatestToast());
		screen.setTitle("我的直播");
		assertEquals("标题添加成功", ShadowToast.getTextOfLatestToast());
		screen.goLive();
		final BackendServer.Resource live = SERVER.resource(Integer.parseInt(PersonalInfo.mResId));
		assertEquals("我的直播", live.name);
		screen.setTitle("新的标题");
		// The title change is sent in the background; the wait ends only when the live's name has
		// changed and no message 999 is queued.
		waitFor(() -> "新的标题".equals(live.name) && !activity.nHandler.hasMessages(999));
		// the ticket goes in the request body, not in the address
		assertFalse(new InsertVideoInfo().toJson().contains(PersonalInfo.mSid));
		// the first-going-live message is in (its reply would cancel a later time-out)
		waitFor(() -> !activity.commentList.isEmpty());
		screen.popup().dismiss();

		click(R.id.led);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, service.mCamera.getParameters().getFlashMode());
		click(R.id.led);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, service.mCamera.getParameters().getFlashMode());

		// With max-zoom 2, three taps up stop at 2 and three taps down stop at 0.
		service.mCamera.getParameters().set("max-zoom", 2);
		click(R.id.focus);
		PopupWindow zoom = screen.popup();
		for (int i = 0; i < 3; i++) {
			zoom.getContentView().findViewById(R.id.zoom_add).performClick();
		}
		assertEquals(2, ((SeekBar) zoom.getContentView().findViewById(R.id.seekbar)).getProgress());
		assertEquals(2, service.mCamera.getParameters().getZoom());
		for (int i = 0; i < 3; i++) {
			zoom.getContentView().findViewById(R.id.zoom_minus).performClick();
		}
		assertEquals(0, service.mCamera.getParameters().getZoom());

		// Switching releases the back camera and opens camera 1, the front one, where the led is
		// disabled.
		Camera back = service.mCamera;
		click(R.id.reverse);
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertFalse(activity.findViewById(R.id.led).isClickable());
		// the other camera is busy: told so, and the next tap tries again
		BusyCamera.busy = true;
		click(R.id.reverse);
		assertEquals("无法打开摄像头", ShadowToast.getTextOfLatestToast());
		BusyCamera.busy = false;
		click(R.id.reverse);
		assertTrue(shadowOf(service.mCamera).isPreviewing());

		click(R.id.audio);
		assertTrue(MainActivity.isMute);
		click(R.id.audio);
		assertFalse(MainActivity.isMute);

		// This tap stops the live; the tap inside the lock starts it again.
		click(R.id.capture_live);
		// a server that does not answer: the time-out stops the live
		synchronized (SERVER) {
			click(R.id.capture_live);
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			assertEquals("连接服务器超时，请检查网络", ShadowToast.getTextOfLatestToast());
			assertFalse(activity.mIsRunning);
			assertFalse(MainActivity.liveStatus);
		}

		click(R.id.back_btn);
		assertTrue(activity.isFinishing());
		// Leaving the screen must unbind from CameraService.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
				.contains(activity.connection));
	}

	@Test
	public void oneCameraAndNoTorchDisableTheirButtons() throws Exception {
		open(1);
		assertFalse(activity.findViewById(R.id.led).isClickable());
		assertFalse(activity.findViewById(R.id.reverse).isClickable());
	}
}
