package com.fenrero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app in Robolectric, Android's stand-in here, as Android's launcher would: starts the
 * manifest's launcher activity, lets the app go on by itself and prints what each screen shows,
 * until it waits for the user. Not part of the tests; the README's start command runs it with the
 * CMS stand-in serving it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	private static final long QUIET_MS = 5000;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null) {
			if (intent.getComponent() == null) {
				System.out.println("== hands on to the system: " + intent);
				return;
			}
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
			print(activity.getWindow().getDecorView());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("  dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
			}
			Intent[] next = new Intent[1];
			try {
				TestSupport.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, QUIET_MS);
			} catch (AssertionError quiet) {
				System.out.println("== waits for the user");
			}
			intent = next[0];
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			System.out.println("  image" + (view.getId() == View.NO_ID ? "" : ": " + view.getResources().getResourceEntryName(view.getId())));
		} else if (view instanceof WebView) {
			System.out.println("  web page: " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
