/*
 * Runs the Launcher test through JUnitCore from a plain main method, printing each failure's trace
 * and exiting with 0 on success or 1 on failure. The test starts MainActivity and prints its title
 * and each item of the sections list.
 */
package com.lanvetix.anyar;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what the launcher screen shows.
 */
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Launcher.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launcher {

		@Test
		public void show() {
			// Host is constructed before the activity starts.
			new Host();
			MainActivity activity = Robolectric.setupActivity(MainActivity.class);
			System.out.println(activity.getTitle());
			ListView sections = (ListView) activity.findViewById(R.id.sections);
			for (int i = 0; i < sections.getAdapter().getCount(); i++)
				System.out.println("  " + sections.getAdapter().getItem(i));
		}
	}
}
