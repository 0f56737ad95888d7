/*
 * Drives SplashActivity as the launcher would, through the package's launch intent, and checks
 * three outcomes. With CmsServer reachable, it waits for both the settings and a minimum display
 * time before starting StartupTextActivity and push registration. Offline, it shows a dialog whose
 * OK closes the app. Each start and stop is logged under the EasyTracker tag. Every test empties
 * PFSettings first, and the offline tests clear the active network.
 */
package com.fenrero.pfclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.fenrero.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// PFSettings outlives each test; without this reset, the first test's wait for a non-null
		// getURLForApp could pass at once on old values.
		PFSettings.init(new JSONObject());
	}

	private ActivityController<SplashActivity> launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Also proves that the manifest's launcher entry is SplashActivity, so the tests start the
		// activity a device would start.
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
	}

	private void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void movesOnToStartupTextOnceSettingsArrivedAndTimerRanOut() throws Exception {
		CmsServer cms = TestSupport.startCms(app);
		try {
			long start = System.currentTimeMillis();
			ActivityController<SplashActivity> controller = launch();
			SplashActivity splash = controller.get();
			assertNotNull(((ImageView) splash.findViewById(R.id.imageView)).getDrawable());

			TestSupport.idleUntil(() -> PFSettings.getURLForApp() != null, 5000);
			// Checked only when the settings arrived within 1700 ms. Up to then no activity may
			// have started, which leaves 100 ms of slack below the 1800 ms asserted next. If
			// loading took longer, the check is skipped because the timer may already have run
			// out.
			if (System.currentTimeMillis() - start < 1700) {
				assertNull(shadowOf(app).peekNextStartedActivity());
			}
			TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
			// The start must come no earlier than 1800 ms after launch even when the settings came
			// sooner; for example, settings at 300 ms still give a start at 1800 ms or later.
			assertTrue(System.currentTimeMillis() - start >= 1800);
			assertEquals(StartupTextActivity.class.getName(),
					shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			assertTrue(splash.isFinishing());
			// push registration was started
			assertTrue(app.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE).contains("identifier"));
			controller.destroy();
		} finally {
			cms.stop();
		}
	}

	@Test
	public void offlineShowsInternetRequiredDialogWhoseOkClosesTheApp() {
		goOffline();
		SplashActivity splash = launch().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Internet required", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that any work the click posted has run before isFinishing is
		// checked.
		ShadowLooper.idleMainLooper();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void reportsScreenStartAndStopToAnalytics() {
		goOffline();
		ActivityController<SplashActivity> controller = launch();
		assertEquals("UA-00000000-1 screen start: " + SplashActivity.class.getName(),
				ShadowLog.getLogsForTag("EasyTracker").get(0).msg);
		// Pause comes before stop, in Android's lifecycle order; the stop entry must then be the
		// second line.
		controller.pause().stop();
		assertEquals("UA-00000000-1 screen stop: " + SplashActivity.class.getName(),
				ShadowLog.getLogsForTag("EasyTracker").get(1).msg);
	}
}
