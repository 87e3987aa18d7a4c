package com.solrofen.plbce.activity;

import static com.solrofen.plbce.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ToggleButton;

import com.rensalia.CameraService;
import com.rensalia.MainActivity;
import com.solrofen.plbce.Backend;
import com.solrofen.plbce.R;
import com.solrofen.plbce.entity.PersonalInfo;
import com.solrofen.plbce.utility.ConstString;
import com.solrofen.plbce.utility.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuAndSettingsTest.HostGeocoder.class)
public class MenuAndSettingsTest {
	static final Object SERVER = Backend.SERVER;

	/** The host's geocoder, answering with the addresses a test gives it. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Static and changed by tests without a reset. A null stands for a host whose geocoder has
		 * no backend.
		 */
		static List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void unknownPlace() {
		// Each test starts from an unknown place and a known ticket. The later asserts compare
		// against both.
		PersonalInfo.mLocation = "位置未知";
		PersonalInfo.mSid = "ticket1";
	}

	/**
	 * Returns null when nothing was started.
	 */
	static String next(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/**
	 * Sends a down and then an up at (1,1), for views that react to touches rather than to
	 * performClick.
	 */
	static void touch(View v) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void menuAndLiveTabOpenTheirScreens() {
		MainItemActivity menu = Robolectric.buildActivity(MainItemActivity.class).setup().get();
		int[] buttons = { R.id.live_btn, R.id.play_btn, R.id.video_upload_btn, R.id.pic_upload_btn,
				R.id.view_pic_btn, R.id.settings_btn };
		Class<?>[] screens = { LiveTabActivity.class, WhosePlayActivity.class, UploadVideoActivity.class,
				UploadPicActivity.class, ViewPicListActivity.class, SettingsActivity.class };
		// Buttons and screens are paired by index.
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), next(menu));
		}
		LiveTabActivity tab = Robolectric.buildActivity(LiveTabActivity.class).setup().get();
		tab.findViewById(R.id.live_now_btn).performClick();
		assertEquals(MainActivity.class.getName(), next(tab));
		tab.findViewById(R.id.live_order_btn).performClick();
		assertEquals(OrderVideoListActivity.class.getName(), next(tab));
		tab.findViewById(R.id.left_arrow).performClick();
		assertTrue(tab.isFinishing());
	}

	@Test
	public void placeIsLookedUpOnceAndKept() throws Exception {
		// Joining the lookup thread makes its toast and its effect on the place visible. Without
		// GPS the place stays unknown.
		Robolectric.buildActivity(MainItemActivity.class).setup().get().getPositionThread.join();
		assertEquals("没有打开GPS设备", ShadowToast.getTextOfLatestToast());
		assertEquals("位置未知", PersonalInfo.mLocation);

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.2);
		here.setLongitude(121.5);
		// The lookups below use this last known network location.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		Address address = new Address(Locale.CHINA);
		address.setCountryName("中国");
		address.setAdminArea("上海市");
		address.setLocality("上海市");
		address.setSubLocality("浦东新区");
		address.setThoroughfare("世纪大道");
		address.setSubThoroughfare("1号");
		// a host without a geocoding backend answers null: the place stays unknown
		final List<Throwable> crashes = new ArrayList<Throwable>();
		// Collects anything thrown on the lookup thread, which would otherwise go unseen by the
		// test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		HostGeocoder.addresses = null;
		Robolectric.buildActivity(MainItemActivity.class).setup().get().getPositionThread.join();
		assertEquals(0, crashes.size());
		assertEquals("位置未知", PersonalInfo.mLocation);

		HostGeocoder.addresses = new ArrayList<Address>();
		HostGeocoder.addresses.add(address);
		// Not joined here: waitFor runs the looper until the place is set. The expected text is
		// country, admin area, locality, sub-locality, thoroughfare and sub-thoroughfare joined,
		// then " 31.2 121.5".
		Robolectric.buildActivity(MainItemActivity.class).setup();
		waitFor(() -> PersonalInfo.mLocation.equals("中国上海市上海市浦东新区世纪大道1号 31.2 121.5"));

		// An empty answer keeps the place found before. The ticket and the place both end up in
		// the "itcast" store.
		HostGeocoder.addresses.clear();
		Robolectric.buildActivity(MainItemActivity.class).setup();
		SharedPreferences itcast = app.getSharedPreferences("itcast", 0);
		assertEquals("ticket1", itcast.getString("sid", null));
		assertEquals(PersonalInfo.mLocation, itcast.getString("mLocation", null));
	}

	@Test
	public void settingsKeepQualityAndReachGuideFeedbackAndAbout() {
		// CameraService reads the flag each time it is created: "false" gives a width of 320,
		// "true" gives 640.
		prefs.edit().putString("IsVideoHighQuality", "false").commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ToggleButton quality = (ToggleButton) settings.findViewById(R.id.videoQuality_btn);
		assertFalse(quality.isChecked());
		assertEquals(320, Robolectric.buildService(CameraService.class).create().get().videoWidth);
		quality.performClick();
		assertEquals("true", prefs.getString("IsVideoHighQuality", null));
		assertEquals(640, Robolectric.buildService(CameraService.class).create().get().videoWidth);

		touch(settings.findViewById(R.id.setting02));
		assertEquals(UseGuideActivity.class.getName(), next(settings));
		// Opened from settings, the guide finishes at its last page without starting anything.
		UseGuideActivity guide = Robolectric.buildActivity(UseGuideActivity.class).setup().get();
		((Gallery) guide.findViewById(R.id.use_guide_gallery)).performItemClick(null, 2, 0);
		assertTrue(guide.isFinishing());
		assertNull(next(guide));

		touch(settings.findViewById(R.id.setting03));
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@mail.example", mail.getDataString());
		// When no activity answers the mail intent, startActivity now fails and the screen shows
		// its toast instead. Checking is turned off again afterwards.
		shadowOf(app).checkActivities(true);
		touch(settings.findViewById(R.id.setting03));
		assertEquals("未能找到邮件系统", ShadowToast.getTextOfLatestToast());
		shadowOf(app).checkActivities(false);

		touch(settings.findViewById(R.id.setting04));
		assertEquals(AboutUsActivity.class.getName(), next(settings));
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		about.findViewById(R.id.about_ce).performClick();
		assertEquals(AboutCEActivity.class.getName(), next(about));
		about.findViewById(R.id.about_solrofen).performClick();
		assertEquals(AboutSolrofenActivity.class.getName(), next(about));
		// Every page's back arrow finishes it.
		for (Class<? extends Activity> page : new Class[] { AboutCEActivity.class, AboutSolrofenActivity.class,
				AboutUsActivity.class, SettingsActivity.class }) {
			Activity a = Robolectric.buildActivity(page).setup().get();
			a.findViewById(R.id.left_arrow).performClick();
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void accountProviderStoresOnceUpdatesAndDeletesById() {
		ContentResolver resolver = app.getContentResolver();
		Uri accounts = Uri.withAppendedPath(ConstString.ACCOUNT_LOOKUP, "account");
		ContentValues values = new ContentValues();
		values.put("account_name", "gina");
		values.put("password", "secret1");
		Uri first = resolver.insert(accounts, values);
		// Inserting the same values a second time is refused with null, so the name is stored
		// once.
		assertNull(resolver.insert(accounts, values));
		Cursor c = resolver.query(accounts, ComposedStyleActivity.ACCOUNT_PROJECTION, null, null, null);
		assertEquals(1, c.getCount());
		c.close();

		ContentValues changed = new ContentValues();
		changed.put("password", "secret2");
		// An update by selection reports one changed row.
		assertEquals(1, resolver.update(accounts, changed, "account_name=?", new String[] { "gina" }));
		// a second account; a uri with an id reads, changes and deletes that row alone
		values.put("account_name", "hans");
		// The id is parsed from the returned URI. A URI carrying that id then addresses that
		// single row.
		Uri second = Uri.withAppendedPath(accounts, String.valueOf(ContentUris.parseId(resolver.insert(accounts, values))));
		c = resolver.query(second, ComposedStyleActivity.ACCOUNT_PROJECTION, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("hans", c.getString(1));
		c.close();
		changed.put("account_name", "hans2");
		assertEquals(1, resolver.update(second, changed, null, null));
		assertEquals(1, resolver.delete(Uri.withAppendedPath(accounts, String.valueOf(ContentUris.parseId(first))), null, null));
		c = resolver.query(accounts, ComposedStyleActivity.ACCOUNT_PROJECTION, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("hans2", c.getString(1));
		c.close();
		// Without a selection, the delete removes all remaining rows: here just the one.
		assertEquals(1, resolver.delete(accounts, null, null));

		// the helper's own insert stores an account row
		values.put("account_icon", "content://icons/1");
		// The helper writes to the same table the provider reads. The values still carry the name
		// "hans".
		DatabaseHelper helper = DatabaseHelper.getInstance(app);
		helper.insert(helper.getWritableDatabase(), values);
		c = resolver.query(accounts, ComposedStyleActivity.ACCOUNT_PROJECTION, null, null, null);
		c.moveToFirst();
		assertEquals("hans", c.getString(1));
		c.close();
	}

	@Test
	public void firstSkinCallSeedsBlueAndDefaultsLaterCallsReadStore() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// With an empty store, the first call seeds the blue skin and sets the four flags to
		// "true".
		assertEquals(BaseActivity.SKIN_BLUE, a.getSkinStyle());
		for (String flag : new String[] { "IsSavetoServer", "IsAutoShowMsg", "IsLocationPublic", "IsVideoHighQuality" }) {
			assertEquals("true", prefs.getString(flag, null));
		}
		// Later calls read what is stored, and leave the other flags as they are.
		prefs.edit().putString("skin_flag", "yellow").putString("IsAutoShowMsg", "false").commit();
		assertEquals(BaseActivity.SKIN_YELLOW, a.getSkinStyle());
		assertEquals("false", prefs.getString("IsAutoShowMsg", null));
	}
}
