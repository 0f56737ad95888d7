/*
 * Exercises the push side through broadcasts sent as the system would send them. gcmMessage
 * delivers a c2dm RECEIVE intent whose short extras a, t and m carry action, target and message,
 * and boot sends BOOT_COMPLETED to start registration. The message tests check which actions start
 * PushDialog. The registration tests watch the GoogleCloudMessaging SharedPreferences and the
 * registrations CmsServer recorded, and they wait on wall-clock time, since registration goes on
 * while the test sleeps.
 */
package com.fenrero.pfpushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.fenrero.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cms.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	private SharedPreferences preferences;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// These are the preferences the registration writes: identifier, registration_id,
		// appVersion and onServerExpirationTimeMs.
		preferences = app.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE);
	}

	private static Intent push(String action) {
		return new Intent().putExtra("a", action).putExtra("t", "http://host-one.example/news").putExtra("m", "News is out");
	}

	private void gcmMessage(Intent extras) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).setPackage(app.getPackageName()).putExtras(extras);
		app.sendBroadcast(message);
		// Runs the queued broadcast delivery before the test looks for started activities.
		ShadowLooper.idleMainLooper();
	}

	private void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
	}

	private PushDialog dialogFor(Intent extras) {
		gcmMessage(extras);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Fails unless the message started PushDialog; that started intent then builds the dialog,
		// so the dialog sees the extras the receiver passed on.
		assertEquals(PushDialog.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PushDialog.class, intent).setup().get();
	}

	@Test
	public void externalUrlMessageOpensDialogWhoseButtonOpensTarget() {
		// Action "1" is the external-URL case: button2 shows, and button1 opens the t target.
		PushDialog dialog = dialogFor(push("1"));
		assertEquals("News is out", ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.button2).getVisibility());
		dialog.findViewById(R.id.button1).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://host-one.example/news", open.getDataString());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void plainMessageDialogOnlyCloses() {
		// Action "4" with no target only shows the message, and button2 stays GONE.
		PushDialog dialog = dialogFor(new Intent().putExtra("a", "4").putExtra("m", "News is out"));
		assertEquals("News is out", ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.button2).getVisibility());
		dialog.findViewById(R.id.button1).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void otherActionsOpenNothing() {
		gcmMessage(push("2"));
		// Both action "2" and a deleted_messages notice start nothing.
		gcmMessage(new Intent().putExtra("message_type", "deleted_messages"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void firstStartRegistersWithSignedRequest() throws Exception {
		CmsServer cms = TestSupport.startCms(app);
		try {
			boot();
			TestSupport.idleUntil(() -> preferences.contains("registration_id"), 10000);
			String identifier = preferences.getString("identifier", "");
			// CmsServer keys registrations as client id/identifier and stores the body only after
			// its key and signature check passed, so finding the registration proves the request
			// was signed correctly.
			String registration = cms.registrations().get(app.getString(R.string.client_id) + "/" + identifier);
			assertTrue(registration.contains(preferences.getString("registration_id", "")));
			// The version and an expiry in the future are saved along with the token.
			assertEquals(1, preferences.getInt("appVersion", 0));
			assertTrue(preferences.getLong("onServerExpirationTimeMs", 0) > System.currentTimeMillis());
		} finally {
			cms.stop();
		}
	}

	@Test
	public void retriesUntilTheServerAnswers() throws Exception {
		boot();
		Thread.sleep(4000);   // the first two tries, 2 s apart, find no server
		// No server was up yet, so no token may be stored.
		assertFalse(preferences.contains("registration_id"));
		CmsServer cms = TestSupport.startCms(app);
		try {
			TestSupport.idleUntil(() -> preferences.contains("registration_id"), 8000);
			// Exactly one registration reached the server once it came up, so the earlier failed
			// tries stored nothing.
			assertEquals(1, cms.registrations().size());
		} finally {
			cms.stop();
		}
	}

	@Test
	public void freshRegistrationOfThisVersionIsKept() throws Exception {
		// A stored token for version 1 that expires in an hour (3600000 ms) counts as fresh.
		preferences.edit().putString("registration_id", "stored-token").putInt("appVersion", 1)
				.putLong("onServerExpirationTimeMs", System.currentTimeMillis() + 3600000).commit();
		CmsServer cms = TestSupport.startCms(app);
		try {
			boot();
			// Gives a registration half a second to appear; none may reach the server, and the
			// stored token must stay.
			Thread.sleep(500);
			assertTrue(cms.registrations().isEmpty());
			assertEquals("stored-token", preferences.getString("registration_id", ""));
		} finally {
			cms.stop();
		}
	}
}
