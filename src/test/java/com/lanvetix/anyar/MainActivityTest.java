/*
 * Robolectric tests of the launcher. One test builds MainActivity, fills its sections list and
 * taps each row in turn, checking the label and the intent that tap starts. The other reads
 * Glide's private decodeFormat field by reflection.
 */
package com.lanvetix.anyar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheSectionsAndOpensTheOneTapped() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView sections = (ListView) activity.findViewById(R.id.sections);
		// Makes the ListView create its child rows, so getChildCount and getChildAt have views to
		// return.
		shadowOf(sections).populateItems();
		assertEquals(MainActivity.SECTIONS.length, sections.getChildCount());
		for (int i = 0; i < MainActivity.SECTIONS.length; i++) {
			assertEquals(activity.getString(MainActivity.TITLES[i]), ((TextView) sections.getChildAt(i)).getText().toString());
			shadowOf(sections).performItemClick(i);
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// start caused by its own tap.
			Intent started = shadowOf(activity).getNextStartedActivity();
			// The store entry starts no class of the app; it opens a market link, so it is checked
			// by action and data.
			if (MainActivity.SECTIONS[i] == Market239318.class) {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals("market://details?id=com.lanvetix.anyar", started.getDataString());
			} else {
				assertEquals(MainActivity.SECTIONS[i].getName(), started.getComponent().getClassName());
			}
		}
	}

	@Test
	public void glideTakesTheDecodeFormatFromGlideConfiguration() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// The field is looked up by name, so if Glide renames it, getDeclaredField throws
		// NoSuchFieldException and the test fails.
		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
	}
}
