/*
 * Checks CMSDataTask against a local CmsServer that listens on the port in the app's
 * cms_server_name string. One test drives a real load through SplashActivity and reads the parsed
 * values back from PFSettings. The other requests an unknown client and expects nothing to change.
 * The receiver counts each done broadcast, so the tests can wait on the count and can also prove
 * that nothing was sent.
 */
package com.fenrero.pfclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrero.TestSupport;

import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class CMSDataTaskTest {

	private Application app;
	private CmsServer cms;
	/**
	 * Counts done broadcasts rather than flagging them; failedRequestSendsNothing needs the count
	 * to stay 0 after the task has finished.
	 */
	private final AtomicInteger done = new AtomicInteger();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			done.incrementAndGet();
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// PFSettings is static, so it is reset to an empty object here; otherwise values from an
		// earlier test could satisfy the assertions, and the failure test relies on getURLForApp
		// being null afterwards.
		PFSettings.init(new JSONObject());
		cms = TestSupport.startCms(app);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.fenrero.client.cmsdata.done"));
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Stops the server so that the next test can bind the same port again.
		cms.stop();
	}

	@Test
	public void loadsSettingsThenBroadcastsDone() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);   // so the splash itself asks nothing
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.loadSettingsFromServer();
		// Idling the main looper delivers onPostExecute and then the local broadcast; the expected
		// values below are those in CmsServer's settings file.
		TestSupport.idleUntil(() -> done.get() == 1, 5000);
		assertEquals("http://host-one.example/", PFSettings.getURLForApp());
		assertEquals("support@galdatra.example", PFSettings.getSupportEmail());
		assertEquals("one_button_understand", PFSettings.getFirstUseStyle());
		assertEquals(3, PFSettings.getFirstUseOccurrences());
		assertFalse(PFSettings.useSystemBrowser());
	}

	@Test
	public void failedRequestSendsNothing() throws Exception {
		CMSDataTask task = new CMSDataTask(app);
		// no-such-client has no settings file, so CmsServer answers 404; getInputStream then
		// throws an IOException, doInBackground returns null and onPostExecute does nothing.
		task.execute(new URL("http://" + app.getString(R.string.cms_server_name) + "/api/app/no-such-client/settings/"));
		// Waits for FINISHED rather than for a broadcast: the status turns FINISHED only after
		// onPostExecute, so any broadcast would already have been counted.
		TestSupport.idleUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED, 5000);
		assertEquals(0, done.get());
		assertNull(PFSettings.getURLForApp());
	}
}
