package com.solrofen.plbce.activity;

import static com.solrofen.plbce.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.solrofen.plbce.Backend;
import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.PersonalInfo;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadPictureTest {

	/**
	 * Opens the uploader and answers its title dialog at once.
	 */
	static UploadingPicActivity uploading(Intent open, String title) {
		UploadingPicActivity a = Robolectric.buildActivity(UploadingPicActivity.class, open).setup().get();
		Backend.answerTitle(title);
		return a;
	}

	@Test
	public void galleryPictureIsScaledTitledUploadedAndListed() throws Exception {
		PersonalInfo.mSid = Backend.signUpAndIn("up" + System.nanoTime(), "secret1");
		Robolectric.setupContentProvider(MediaStoreHost.class, "media");
		// the screen is recreated while the camera takes the picture: the photo's path is kept
		ActivityController<UploadPicActivity> camera = Robolectric.buildActivity(UploadPicActivity.class).setup();
		camera.get().findViewById(R.id.camerabutton).performClick();
		// The path is read before the recreate. The empty result intent carries no path, so the
		// next screen can only get it from the recreated screen.
		File photo = new File(Environment.getExternalStorageDirectory(), camera.get().headiconname);
		camera.recreate();
		camera.get().onActivityResult(1, Activity.RESULT_OK, new Intent());
		assertEquals(photo.getPath(), shadowOf(camera.get()).getNextStartedActivity().getStringExtra("headiconname"));

		File picture = File.createTempFile("big", ".png");
		// 2000x4000 is large enough that the picture is sampled down before it is shown.
		ImageIO.write(new BufferedImage(2000, 4000, BufferedImage.TYPE_BYTE_GRAY), "png", picture);
		Uri chosen = Uri.parse("content://media/external/images/media/7");
		// Values follow MediaStoreHost.COLUMNS. The second one is the file path the picker
		// resolves.
		MediaStoreHost.ROWS.put(chosen, new Object[] { 7, picture.getPath(), "big", null, null, null, 0, 0, 0 });

		UploadPicActivity pick = Robolectric.buildActivity(UploadPicActivity.class).setup().get();
		pick.findViewById(R.id.phonegallerybutton).performClick();
		Intent chooser = shadowOf(pick).getNextStartedActivity();
		shadowOf(pick).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(chosen));
		Intent open = shadowOf(pick).getNextStartedActivity();
		assertEquals(picture.getPath(), open.getStringExtra("headiconname"));

		// An empty title is refused with a toast, and a later upload of this screen fails.
		UploadingPicActivity refused = uploading(open, "");
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		refused.findViewById(R.id.upload).performClick();
		waitFor(() -> "上传失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));

		final UploadingPicActivity a = uploading(open, "日落");
		ImageView shown = (ImageView) a.findViewById(R.id.user_pic);
		// 500x1000 after sampling: width to 480, then height to 840
		assertEquals(419, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		assertEquals(840, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
		a.findViewById(R.id.upload).performClick();
		waitFor(() -> a.isFinishing());
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// The listing of the user's pictures now holds the new title.
		assertTrue(Backend.call("GET", "/api/res?_ticket=" + PersonalInfo.mSid + "&num=8&type=PIC&cursor=", null)
				.contains("\"name\":\"日落\""));
	}
}
