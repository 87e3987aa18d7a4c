package com.rensalia;

import static com.solrofen.plbce.Backend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrofen.plbce.Backend;
import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.PersonalInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera screen of a signed-in user, with a real CameraService bound as Android would bind
 * it, and the taps a person makes on it.
 */
class LiveScreen {
	final CameraService service;
	final MainActivity activity;

	/** Signs a new user in and opens the camera screen. */
	static LiveScreen open(int cameras) throws Exception {
		// nanoTime makes a new user name on every call, so runs never collide.
		PersonalInfo.mSid = Backend.signUpAndIn("live" + System.nanoTime(), "secret1");
		return new LiveScreen(cameras, null);
	}

	LiveScreen(int cameras, Intent intent) throws Exception {
		// Drops cameras left by earlier tests before adding this many.
		ShadowCamera.clearCameraInfo();
		for (int i = 0; i < cameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Camera 0 faces back; any other faces front.
			info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(i, info);
		}
		Application app = RuntimeEnvironment.getApplication();
		// The service is created directly, and binding to it hands back its own binder, so the
		// activity talks to this instance.
		service = Robolectric.buildService(CameraService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CameraService.class),
				service.onBind(null));
		// A null intent opens the user's own live; a booked live passes its intent instead.
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Runs work posted while the screen was set up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		// Idling the main looper runs what the click posted before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	void clickIn(PopupWindow popup, int id) {
		popup.getContentView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void type(PopupWindow popup, int id, String text) {
		((EditText) popup.getContentView().findViewById(id)).setText(text);
	}

	void setTitle(String title) {
		click(R.id.title);
		// popup() is asked again each time, as it returns the latest popup window.
		type(popup(), R.id.titleInput, title);
		clickIn(popup(), R.id.titleinputfinish);
	}

	void goLive() throws Exception {
		click(R.id.capture_live);
		// Going live is done only once both recording and the app's running flag are on.
		waitFor(() -> service.ffRecorder.isRecording() && activity.mIsRunning);
	}
}
