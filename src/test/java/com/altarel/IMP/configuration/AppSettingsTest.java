package com.altarel.IMP.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The store needs only the process's application, not the app's own (App is not in the build yet).
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppSettingsTest {

	@Test
	public void valuesRoundTripThroughTheAppsPreferencesFile() {
		AppSettings.putBoolean("b", true);
		AppSettings.putString("s", "text");
		AppSettings.putInt("max_bitrate", 1500);
		AppSettings.put("count", 3);
		AppSettings.putStringList("gpids", Arrays.asList("a", "b"));
		AppSettings.putObject("obj", new ArrayList<String>(Arrays.asList("x")));

		assertTrue(AppSettings.getBoolean("b", false));
		assertEquals("text", AppSettings.get("s", (String) null));
		// An int written is read back as a long, as callers do.
		assertEquals(1500L, AppSettings.getLong("max_bitrate", 0L));
		assertEquals(3L, AppSettings.getLong("count", 0L));
		assertEquals(Arrays.asList("a", "b"), AppSettings.getStringList("gpids"));
		assertEquals(Arrays.asList("x"), AppSettings.getObject("obj", null));

		// The store is the application's default preferences file.
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		assertEquals("text", prefs.getString("s", null));

		AppSettings.remove("s");
		assertNull(AppSettings.getString("s", null));
		assertTrue(AppSettings.getStringList("missing").isEmpty());
		assertNull(AppSettings.getObject("missing", null));
	}
}
