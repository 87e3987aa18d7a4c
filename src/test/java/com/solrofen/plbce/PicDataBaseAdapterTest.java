package com.solrofen.plbce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.solrofen.plbce.utility.PicDataBaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PicDataBaseAdapterTest {

	/**
	 * Closes the cursor after counting, so callers can count inline without leaking it.
	 */
	static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void cachesPictureUrlsById() {
		PicDataBaseAdapter cache = new PicDataBaseAdapter(RuntimeEnvironment.getApplication());
		cache.openorCreateDB();
		assertTrue(cache.insertData("1", "http://a/1_0.jpg") > 0);
		cache.insertData("2", "http://a/2_0.jpg");
		assertTrue(cache.updateData("1", "http://a/1_9.jpg"));
		Cursor one = cache.queryOne("1");
		one.moveToFirst();
		// Column 1 holds the url. The update replaced the one inserted for this id.
		assertEquals("http://a/1_9.jpg", one.getString(1));
		one.close();
		assertEquals(2, count(cache.queryAllData()));

		assertTrue(cache.deleteData("2"));
		// Deleting an id that is already gone reports false.
		assertFalse(cache.deleteData("2"));
		assertEquals(1, count(cache.queryAllData()));
		assertTrue(cache.deleteAllData());
		assertEquals(0, count(cache.queryAllData()));
		cache.closeDB();
		cache.close();
	}
}
