package com.solrofen.plbce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Gallery;

import com.solrofen.plbce.activity.InitActivity;
import com.solrofen.plbce.activity.UseGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	/**
	 * Clicking the last of the three pages leaves the guide for InitActivity. A second launch in
	 * the same test skips the pages and does the same at once.
	 */
	@Test
	public void firstLaunchShowsGuideThenLaterLaunchesSkipIt() {
		ActivityController<UseGuideActivity> first = Robolectric.buildActivity(UseGuideActivity.class).setup();
		Gallery gallery = (Gallery) first.get().findViewById(R.id.use_guide_gallery);
		assertEquals(3, gallery.getAdapter().getCount());
		// Position 2 is the last page.
		gallery.performItemClick(null, 2, 0);
		Intent next = shadowOf(first.get()).getNextStartedActivity();
		assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(first.get().isFinishing());

		UseGuideActivity second = Robolectric.buildActivity(UseGuideActivity.class).setup().get();
		assertEquals(InitActivity.class.getName(),
				shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		assertTrue(second.isFinishing());
	}
}
