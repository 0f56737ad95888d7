/*
 * Drives WebActivity with the settings from setUp (support address, menu bar shown, web pane on)
 * and checks how its WebViewClient routes links. follow calls shouldOverrideUrlLoading directly
 * and returns its answer, and nextStarted pops the activity started as a result, so each test
 * reads the effect of one link at a time. Mail, phone and video links must leave the page where it
 * is, which browseTwoPages makes testable through a goBack count of zero. The menu tests reach
 * About and feedback by item index.
 */
package com.fenrero.pfclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Each test starts from these three values unless it re-inits PFSettings itself; the
		// support address feeds the feedback test.
		PFSettings.init(new JSONObject("{\"support_email_address\":\"help@galdatra.example\","
				+ "\"android_show_menu_bar\":true,\"android_use_web_pane\":true}"));
	}

	private WebActivity open(Intent intent) {
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	private WebActivity open(String url) {
		// The URL travels in the app_url extra, the same key under which StartupTextActivity
		// passes it.
		return open(new Intent(app, WebActivity.class).putExtra("app_url", url));
	}

	private static WebView webView(WebActivity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/** Gives the page a history of two pages, so that a goBack would leave the one shown. */
	private static void browseTwoPages(WebView web) {
		shadowOf(web).pushEntryToHistory("http://host-one.example/");
		shadowOf(web).pushEntryToHistory("http://host-one.example/news");
	}

	private static boolean follow(WebActivity activity, String url) {
		WebView web = webView(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// true means the client handled the URL itself instead of letting the WebView load it.
		return client.shouldOverrideUrlLoading(web, url);
	}

	private Intent nextStarted() {
		// getNextStartedActivity removes the intent it returns, so consecutive calls see
		// consecutive starts and return null once none are left.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void loadsUrlUnderMenuBarAndBackGoesBackInPage() {
		WebActivity activity = open("http://host-one.example/");
		WebView web = webView(activity);
		assertEquals("http://host-one.example/", shadowOf(web).getLastLoadedUrl());
		assertTrue(activity.getActionBar().isShowing());

		browseTwoPages(web);
		// With two history entries the page can go back, so back is consumed by the page:
		// onKeyDown returns true and goBack runs once, and the activity does not close.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void hidesMenuBarWhenSettingsSaySo() throws Exception {
		PFSettings.init(new JSONObject("{\"android_show_menu_bar\":false}"));
		// With the menu bar setting false, getActionBar returns null.
		assertEquals(null, open("http://host-one.example/").getActionBar());
	}

	@Test
	public void mailtoOpensEmailChooserAndTelOpensDialer() {
		WebActivity activity = open("http://host-one.example/");
		browseTwoPages(webView(activity));
		// The address may sit in the to parameter, with subject and body percent-decoded
		// (Hello%20there becomes Hello there); the email intent arrives wrapped as EXTRA_INTENT in
		// the started chooser.
		assertTrue(follow(activity, "mailto:?to=info@galdatra.example&subject=Hello%20there&body=Hi"));
		Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("info@galdatra.example", email.getData().getSchemeSpecificPart());
		assertEquals("Hello there", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi", email.getStringExtra(Intent.EXTRA_TEXT));

		// The address may also come before the query, as in mailto:address?subject=Hello.
		assertTrue(follow(activity, "mailto:info@galdatra.example?subject=Hello"));
		email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@galdatra.example", email.getData().getSchemeSpecificPart());
		assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));

		assertTrue(follow(activity, "tel:+15550100"));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());
		// the page stays where it was
		assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());
	}

	@Test
	public void pdfLinkPromptsThenDownloads() {
		WebActivity activity = open("http://host-one.example/");
		assertTrue(follow(activity, "http://host-one.example/files/guide.pdf"));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt names the file by the last path segment of the link, guide.pdf.
		assertEquals("Download guide.pdf to this device?", shadowOf(prompt).getMessage().toString());

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// DownloadManager gets exactly one request, for the full link, and only after the positive
		// button is pressed.
		assertEquals(1, shadowOf(manager).getRequestCount());
		DownloadManager.Request request = shadowOf(manager).getRequest(0);
		assertEquals("http://host-one.example/files/guide.pdf", shadowOf(request).getUri().toString());
		assertEquals("Download started", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoLinksOpenViewerOrUnavailableDialogAndGeoIsIgnored() {
		WebActivity activity = open("http://host-one.example/");
		browseTwoPages(webView(activity));
		assertTrue(follow(activity, "https://www.youtube.com/watch?v=abc"));
		// The YouTube link is started unchanged as the intent's data, and the page stays where it
		// was.
		assertEquals("https://www.youtube.com/watch?v=abc", nextStarted().getDataString());
		assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());

		assertTrue(follow(activity, "http://host-one.example/clip.mp4"));
		// An .mp4 link ends in the Video Player Unavailable dialog.
		assertEquals("Video Player Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		assertTrue(follow(activity, "geo:0,0?q=Galdatra"));
		// geo links are consumed but start nothing, so nextStarted returns null.
		assertEquals(null, nextStarted());
	}

	@Test
	public void linkToAnotherHostOpensPaneThatDoneCloses() {
		WebActivity activity = open("http://host-one.example/");
		assertTrue(follow(activity, "https://elsewhere.example/page"));
		Intent paneIntent = nextStarted();
		// Other hosts go to another WebActivity marked with show_button_bar, and opening that
		// intent yields the pane.
		assertTrue(paneIntent.getBooleanExtra("show_button_bar", false));

		WebActivity pane = open(paneIntent);
		assertEquals("https://elsewhere.example/page", shadowOf(webView(pane)).getLastLoadedUrl());
		View done = pane.findViewById(R.id.button_bar_done);
		// In the pane the button bar is visible, and its done button finishes the pane.
		assertEquals(View.VISIBLE, pane.findViewById(R.id.button_bar).getVisibility());
		done.performClick();
		assertTrue(pane.isFinishing());
	}

	@Test
	public void linksOnTheAppsHostsStayInThisView() {
		WebActivity activity = open("http://host-one.example/");
		assertTrue(follow(activity, "http://host-two.example/about"));
		// host-two.example counts as one of the app's hosts even though the settings set here list
		// no hosts, so the link loads in this same WebView.
		assertEquals("http://host-two.example/about", shadowOf(webView(activity)).getLastLoadedUrl());
		assertTrue(follow(activity, "sms:+15550100"));
		// sms links are consumed and start nothing.
		assertEquals(null, nextStarted());
	}

	@Test
	public void aboutShowsVersionName() {
		WebActivity activity = open("http://host-one.example/");
		// Menu item 0 is About, and its message carries the version name.
		shadowOf(activity).clickMenuItem(0);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("App Version 1.0", shadowOf(about).getMessage().toString());
	}

	@Test
	public void feedbackMailsSupportAddressWithPushIdentifier() {
		// The identifier that push registration stores is what the feedback mail reports as App
		// ID.
		app.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE).edit().putString("identifier", "device-7").commit();
		WebActivity activity = open("http://host-one.example/");
		shadowOf(activity).clickMenuItem(1);
		Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail goes to the support_email_address set in setUp.
		assertEquals("help@galdatra.example", email.getData().getSchemeSpecificPart());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0"));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App ID: device-7"));
	}
}
