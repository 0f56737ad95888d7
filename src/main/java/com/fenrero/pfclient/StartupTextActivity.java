/*
 * Decides on launch whether to show the configured first-use text by comparing a counter stored in
 * the default shared preferences with the limit from PFSettings. If the text is shown, a scrolling
 * text view and one button are added to the layout and the button calls positive; otherwise
 * positive runs at once. positive increments and saves the counter, opens the app URL in either
 * the system browser or WebActivity, and finishes this activity.
 */
package com.fenrero.pfclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class StartupTextActivity extends Activity {
	
	private int totalOccurrences = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read the number of times this text has been presented
		SharedPreferences mySharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
		totalOccurrences = mySharedPreference.getInt("app_startup_text_occurrences", 0);
		
		int startupTextOccurrences = PFSettings.getFirstUseOccurrences();
		// With a limit of 3 the text shows while the stored count is 0, 1 or 2, and from the
		// fourth launch on it is skipped; a negative limit never shows it.
		if(PFSettings.getFirstUseText().length() != 0 &&							// If there is any text
				startupTextOccurrences >= 0 &&
				(startupTextOccurrences == 0 || totalOccurrences < startupTextOccurrences)) {	// if the occurrence number is 0 -> show forever. Otherwise it must not have been shown that many times yet.
			// Load the layout
			setContentView(R.layout.activity_startup_text);
			LinearLayout parentLayout = (LinearLayout) findViewById(R.id.startup_layout);
			// create the text view
			TextView startupTextView = new TextView(this); 
			// Load the text into the text view
			startupTextView.setText(PFSettings.getFirstUseText());
			ScrollView scrollParent = new ScrollView(this);
			// Add the textview to the scroll parent
			LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
			scrollParams.weight = 3.f;
			scrollParent.setLayoutParams(scrollParams);
			scrollParent.addView(startupTextView);
			
			// Add the button below the text
			LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);

			Button btnPositive = new Button(this);
			// Any style other than these two leaves the button without a label.
			if(PFSettings.getFirstUseStyle().equals("one_button_ok")) {
				btnPositive.setText("Ok");
			}
			else if(PFSettings.getFirstUseStyle().equals("one_button_understand")){
				btnPositive.setText("I Understand");
			}
			btnPositive.setOnClickListener(new View.OnClickListener() {
			              public void onClick(View v) {
			            	  StartupTextActivity.this.positive();
			              }
			});
			btnPositive.setLayoutParams(btnParams);
			
			parentLayout.addView(scrollParent);
			parentLayout.addView(btnPositive);
		}
		else {
			// Skipping the text still counts as a presentation, because positive increments the
			// counter either way.
			positive();
		}
		
	}
	
	public void showText() {
		
	}
	
	public void positive() {
		
		
		SharedPreferences mySharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
		// The counter is read again from preferences rather than taken from the field set in
		// onCreate.
		totalOccurrences = mySharedPreference.getInt("app_startup_text_occurrences",0);
		totalOccurrences = totalOccurrences + 1;
		// Write the occurrences
		SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreference.edit();
		mySharedPreferencesEditor.putInt("app_startup_text_occurrences",totalOccurrences);
		// commit writes synchronously, so the new count is stored before the next screen starts.
		mySharedPreferencesEditor.commit();
		
		// The choice between browser and WebActivity comes from PFSettings, which must have been
		// initialised before this activity runs.
		if(PFSettings.useSystemBrowser()) {
			Log.d("SplashActivity.java", "Using system browser");
			Uri uri = Uri.parse(PFSettings.getURLForApp());
			Intent sysBrowserIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(sysBrowserIntent);
		}
		else {
			Log.d("SplashActivity.java", "Using WebActivity.class");
			Intent i = new Intent(this,WebActivity.class);
			System.out.println("URL to load: " + PFSettings.getURLForApp());
			// WebActivity receives the URL through the app_url extra.
			i.putExtra("app_url", PFSettings.getURLForApp());
			startActivity(i);
		}
		// Finishing removes this screen, so going back from the app URL does not return to it.
		finish();
	}
	
	public void btnNegative() {
	}
	
	
	
}
