/*
 * Checks how StartupTextActivity chooses between showing the first-use text and going straight on.
 * The count kept in default SharedPreferences under app_startup_text_occurrences is compared with
 * the app_first_use_occurrence setting. The app URL then opens either in WebActivity or, when
 * u_use_system_browser is true, through an ACTION_VIEW intent. The settings helper rebuilds
 * PFSettings from one JSON string in which only that flag varies.
 */
package com.fenrero.pfclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTextActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Each test starts with the system-browser flag off;
		// opensAppInSystemBrowserWhenSettingsSaySo re-inits it with true before starting.
		settings("false");
	}

	private void settings(String useSystemBrowser) throws Exception {
		PFSettings.init(new JSONObject("{\"u_full_url_to_website\":\"http://host-one.example/\","
				+ "\"app_first_use_text\":\"Welcome\",\"app_first_use_style\":\"one_button_ok\","
				+ "\"app_first_use_occurrence\":2,\"u_use_system_browser\":" + useSystemBrowser + "}"));
	}

	private int shown() {
		// Returns 0 when the key is absent, meaning the text has not been shown yet.
		return PreferenceManager.getDefaultSharedPreferences(app).getInt("app_startup_text_occurrences", 0);
	}

	private StartupTextActivity start() {
		return Robolectric.buildActivity(StartupTextActivity.class).setup().get();
	}

	@Test
	public void showsTextWithButtonThatOpensAppInWebActivity() {
		StartupTextActivity activity = start();
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.startup_layout);
		// The layout's first child is a ScrollView holding the text and its second child is the
		// button, so reordering the layout breaks these casts.
		assertEquals("Welcome", ((TextView) ((ScrollView) layout.getChildAt(0)).getChildAt(0)).getText().toString());
		Button ok = (Button) layout.getChildAt(1);
		assertEquals("Ok", ok.getText().toString());
		// Nothing starts until the button is pressed.
		assertNull(shadowOf(app).getNextStartedActivity());

		ok.performClick();
		// Pressing raises the count from 0 to 1, the first of the 2 occurrences allowed.
		assertEquals(1, shown());
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://host-one.example/", web.getStringExtra("app_url"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void skipsTextOnceShownAsOftenAsSettingsAllow() {
		// With 2 already shown and app_first_use_occurrence at 2, the limit is reached: no layout
		// is set, yet the count still rises to 3.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("app_startup_text_occurrences", 2).commit();
		StartupTextActivity activity = start();
		assertNull(activity.findViewById(R.id.startup_layout));
		assertEquals(3, shown());
		assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void opensAppInSystemBrowserWhenSettingsSaySo() throws Exception {
		settings("true");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("app_startup_text_occurrences", 2).commit();
		start();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The count is again 2, so the text is skipped and the URL goes to an ACTION_VIEW intent
		// instead of to WebActivity.
		assertEquals("http://host-one.example/", browser.getDataString());
	}
}
