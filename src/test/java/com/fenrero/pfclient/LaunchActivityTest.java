/*
 * Checks that LaunchActivity calls finish during setup, by building it through create, start and
 * resume and then asserting isFinishing.
 */
package com.fenrero.pfclient;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	@Test
	public void closesAtOnce() {
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertTrue(activity.isFinishing());
	}
}
