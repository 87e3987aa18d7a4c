package com.solrofen.plbce;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import server.BackendServer;

/**
 * The backend stand-in for a test run, started once per JVM and set as the app's server address
 * before the app's classes read it; helpers that talk to it as another client would.
 */
public final class Backend {
	public static final BackendServer SERVER = start();

	private static BackendServer start() {
		try {
			// Each JVM gets a fresh temporary directory, so stored files never carry over from an
			// earlier run.
			BackendServer server = new BackendServer(0, Files.createTempDirectory("plbce-backend"));
			server.start();
			System.setProperty("plbce.web.address", server.address());
			System.setProperty("plbce.upload.address", server.address());
			return server;
		} catch (IOException e) {
			// A static initializer cannot throw a checked exception. A failure here leaves the
			// class uninitialized, and every test that touches it fails.
			throw new RuntimeException(e);
		}
	}

	/** Sends a request to the stand-in and returns its answer. */
	public static String call(String method, String path, String form) throws IOException {
		// The path must start with "/". A null form sends no body. An HTTP error status makes
		// getInputStream throw an IOException.
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER.address() + path).openConnection();
		conn.setRequestMethod(method);
		if (form != null) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		InputStream in = conn.getInputStream();
		String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return reply;
	}

	/** Creates the user and returns a ticket of theirs. */
	public static String signUpAndIn(String name, String password) throws Exception {
		// Encoding keeps names containing "&", "=" or non-ASCII characters intact in both the body
		// and the query.
		String pair = "name=" + URLEncoder.encode(name, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8");
		call("POST", "/api/reg", "&" + pair);
		return new JSONObject(call("GET", "/api/login?" + pair, null))
				.getString("_ticket");
	}

	/** Types a title into the latest title dialog (modify_res_title) and presses its OK button. */
	public static void answerTitle(String title) {
		// Assumes a dialog with the title field is the latest one shown. With no dialog this fails
		// with a NullPointerException.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.title_edit)).setText(title);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the condition holds, for at most 30 seconds, without running the main looper. */
	public static void waitQueued(Callable<Boolean> condition) throws Exception {
		// 1500 tries of 20 ms is 30 s. On timeout it returns quietly instead of failing, so the
		// caller must check the condition itself.
		for (int i = 0; i < 1500 && !condition.call(); i++) {
			Thread.sleep(20);
		}
	}

	/** Whether a thread is running code of the class with this name (or of its inner classes). */
	public static boolean running(String className) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// A prefix match, so inner classes such as "Name$1" count too, as does any class
				// whose name merely begins with this one.
				if (frame.getClassName().startsWith(className)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper until the condition holds, for at most 30 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Unlike waitQueued, a timeout fails the test.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Idles once more, so work posted by the step that made the condition true also runs.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
