package com.solrofen.plbce.activity;

import static com.solrofen.plbce.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solrofen.plbce.Backend;
import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.entity.UploadVideoInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	/**
	 * Pointer ids are the indexes of the points, so each finger keeps its id from one event to the
	 * next.
	 */
	static MotionEvent event(int action, float[][] points) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static DisplayPicActivity display(String imageUrl) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayPicActivity.class)
				.putExtra("imageUrl", imageUrl);
		return Robolectric.buildActivity(DisplayPicActivity.class, intent).setup().get();
	}

	@Test
	public void pictureFromTheListIsDownloadedFittedAndZoomed() throws Exception {
		// Mounted storage lets the downloaded picture be kept.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PersonalInfo.mSid = Backend.signUpAndIn("pic" + System.nanoTime(), "secret1");
		UploadVideoInfo upload = new UploadVideoInfo();
		upload.mResName = "海边";
		upload.mPlace = "1234";
		upload.mFilePath = "src/main/res/raw/a1.png";
		upload.postStream();

		final ViewPicListActivity list = Robolectric.buildActivity(ViewPicListActivity.class).setup().get();
		final ListView listView = (ListView) list.findViewById(R.id.pic_llist);
		// The list carries a header, so position 1 is data row 0. A count over 1 means at least
		// one picture row has arrived.
		waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 1);
		final ListAdapter rows = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		// The first getView starts loading the icon. The row is built again once the icon has
		// come.
		rows.getView(0, null, listView);
		waitFor(() -> list.dataList.get(0).get("res_icon") != null);
		View row = rows.getView(0, null, listView);
		Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.vedio)).getDrawable()).getBitmap();
		assertEquals(320, icon.getWidth());
		assertEquals(480, icon.getHeight());
		listView.performItemClick(row, 1, 1);
		String url = shadowOf(list).getNextStartedActivity().getStringExtra("imageUrl");
		// The list hands over the "_0.jpg" url. The shown picture is stored in v5/ under the same
		// name ending in "_9.jpg".
		assertTrue(url.endsWith("_0.jpg"));

		final DisplayPicActivity a = display(url);
		waitFor(() -> a.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		String name = url.substring(url.lastIndexOf('/') + 1).replace("_0.jpg", "_9.jpg");
		File stored = new File(Environment.getExternalStorageDirectory(), "v5/" + name);
		assertTrue(stored.exists());
		ImageView image = (ImageView) a.findViewById(R.id.myImageView);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		// Fitted: it stays inside the screen and fills at least one side.
		assertTrue(shown.getWidth() <= dm.widthPixels && shown.getHeight() <= dm.heightPixels);
		assertTrue(shown.getWidth() == dm.widthPixels || shown.getHeight() == dm.heightPixels);

		float[] before = new float[9];
		image.getImageMatrix().getValues(before);
		// A one-finger drag from (10,10) to (40,50) moves the picture by 30 and 40.
		image.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new float[][] { { 10, 10 } }));
		image.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, new float[][] { { 40, 50 } }));
		image.dispatchTouchEvent(event(MotionEvent.ACTION_UP, new float[][] { { 40, 50 } }));
		float[] moved = new float[9];
		image.getImageMatrix().getValues(moved);
		assertEquals(before[Matrix.MTRANS_X] + 30, moved[Matrix.MTRANS_X], 0.01);
		assertEquals(before[Matrix.MTRANS_Y] + 40, moved[Matrix.MTRANS_Y], 0.01);

		// A pinch: the fingers start 50 apart and end 100 apart, so the scale doubles.
		image.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new float[][] { { 100, 100 } }));
		image.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[][] { { 100, 100 }, { 150, 100 } }));
		image.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, new float[][] { { 75, 100 }, { 175, 100 } }));
		float[] zoomed = new float[9];
		image.getImageMatrix().getValues(zoomed);
		assertEquals(moved[Matrix.MSCALE_X] * 2, zoomed[Matrix.MSCALE_X], 0.01);

		// a second visit shows the stored file without asking the server
		Files.copy(stored.toPath(), new File(stored.getParentFile(), "stored_9.jpg").toPath());
		final DisplayPicActivity again = display("http://127.0.0.1:9/files/stored_0.jpg");
		waitFor(() -> again.findViewById(R.id.progressbar).getVisibility() == View.GONE);

		// a little wider than the screen and much lower: fitted by its width
		ImageIO.write(new BufferedImage(dm.widthPixels + 80, 100, BufferedImage.TYPE_INT_RGB), "png",
				new File(stored.getParentFile(), "wide_9.jpg"));
		// Scaled by its width: on a 320-pixel-wide screen, 400x100 becomes 320x80.
		final DisplayPicActivity wide = display("http://127.0.0.1:9/files/wide_0.jpg");
		waitFor(() -> wide.findViewById(R.id.progressbar).getVisibility() == View.GONE);
		shown = ((BitmapDrawable) ((ImageView) wide.findViewById(R.id.myImageView)).getDrawable()).getBitmap();
		assertEquals(dm.widthPixels, shown.getWidth());
		assertTrue(shown.getHeight() < 100);

		// a failed download leaves nothing that would later count as the stored picture
		ShadowToast.reset();
		display(Backend.SERVER.address() + "/files/missing_0.jpg");
		waitFor(() -> "未发现存储设备".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(stored.getParentFile(), "missing_9.jpg").exists());

		// Without storage, opening even a known url ends in the same toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		display(url);
		waitFor(() -> "未发现存储设备".equals(ShadowToast.getTextOfLatestToast()));
	}
}
