/*
 * Finishes itself right after base creation, so it closes without showing any content.
 */
package com.fenrero.pfclient;

import android.app.Activity;
import android.os.Bundle;

public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		finish();
	}

}
