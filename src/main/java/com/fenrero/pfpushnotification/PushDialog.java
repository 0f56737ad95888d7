/*
 * Builds the dialog from the starting intent's action, target and message extras. The action sets
 * one final flag in onCreate, and that flag decides whether button1 reads Open and button2 is
 * shown. Both listeners read the same flag and target.
 */
package com.fenrero.pfpushnotification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows a push message. For the external-URL action button1 opens the target and button2 closes;
 * for a message button1 closes.
 */
public class PushDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_dialog);
		
		Intent intent = getIntent();
		// The constant is appended to "" so that a string is compared with a string;
		// getStringExtra returns null when the extra is absent, and equals called on null throws.
		final boolean openTarget = intent.getStringExtra("action").equals(PushReceiver.APN_ACTION_EXTERNAL_URL + "");
		final String target = intent.getStringExtra("target");
		((TextView) findViewById(R.id.textView)).setText(intent.getStringExtra("message"));
		
		Button button1 = (Button) findViewById(R.id.button1);
		if(openTarget) {
			button1.setText("Open");
			findViewById(R.id.button2).setVisibility(View.VISIBLE);
		}
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(openTarget) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
				}
				// finish runs after startActivity, so the dialog closes whether or not a target
				// was opened.
				finish();
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
