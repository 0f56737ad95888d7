package com.fenrero;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

import cms.CmsServer;

/** Starts the CMS stand-in where the app's strings point, and waits on the app's threads. */
public final class TestSupport {

	private TestSupport() {
	}

	public static CmsServer startCms(Context context) throws Exception {
		String server = context.getString(org.galdatra.androidapp.R.string.cms_server_name);
		CmsServer cms = new CmsServer(Paths.get("stubs", "cms"), Integer.parseInt(server.split(":")[1]));
		cms.start();
		return cms;
	}

	/** Runs the main looper until the condition holds, failing after timeoutMs. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
