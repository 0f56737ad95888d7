/*
 * Shows a splash image and waits for two events before moving on: a timer that fires after
 * MIN_DISPLAY_LENGTH milliseconds, and a local broadcast that the CMS data download has finished.
 * Both paths call showWeb, which forwards to the synchronized showStartupText; the shared
 * canFinish flag makes the first call only set itself and the second start StartupTextActivity and
 * finish. When no network is active, the receiver and download are not set up, and an alert whose
 * only button closes the app is shown instead. A push-notification module is started by reflection
 * when its class can be loaded.
 */
package com.fenrero.pfclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	/**
	 * Minimum splash time in milliseconds, used as the timer's initial delay.
	 */
	private final int MIN_DISPLAY_LENGTH = 1800;
	
	private BroadcastReceiver cmsReceiver;
	private Timer splashTimer;
	/**
	 * Set by the first of the two completion calls; the second call finds it true and leaves the
	 * splash.
	 */
	private boolean canFinish;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Log.d("SplashActivity.java", "Started");
		
		canFinish = false;
		
		setContentView(R.layout.fullscreenimage);
		ImageView img = (ImageView) findViewById(R.id.imageView);
		// Looks the drawable up by name; when none exists the result is 0 and the image view is
		// left as the layout defines it.
		int id = this.getResources().getIdentifier("splash", "drawable", this.getPackageName());
		if (id != 0) {
		    img.setImageResource(id);
		    img.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		
		
		// Schedule the timer to get called at the end of the splash
		splashTimer = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				SplashActivity.this.showWeb();
				// scheduleAtFixedRate would repeat every 1 ms, so the task cancels itself after
				// its first run, making it one-shot.
				cancel();
			}
		};
		splashTimer.scheduleAtFixedRate(tt, MIN_DISPLAY_LENGTH , 1);
		
		// Offline, the timer still fires once, but with no download the second call never comes,
		// so the splash stays until the user closes the app through the alert.
		if(!isOnline())
		{
			// Dialog to close the app
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(getResources().getString(R.string.error_internetrequired_title));
			alertDialogBuilder.setMessage(getResources().getString(R.string.error_internetrequired_text));
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton("OK" ,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					SplashActivity.this.finish();
				}
			});
			alertDialogBuilder.show();
		}
		else
		{
			// Create a receiver
			cmsReceiver = new ShowWebReceiver();
			IntentFilter intentFilter = new IntentFilter("com.fenrero.client.cmsdata.done");
			// Register the receiver
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(cmsReceiver,intentFilter);
			// The receiver is registered before the download starts so the completion broadcast
			// has a listener.
			loadSettingsFromServer();
			try {
				// Loading the class by name lets the app run without the push module; every
				// reflection failure is only printed and startup continues.
				Class<?> classDefinition  = Class.forName( "com.fenrero.pfpushnotification.PushNotification" );
				Method  initMethod = classDefinition.getMethod("init",  Context.class );
			    initMethod.invoke(classDefinition.newInstance(),
			      getApplicationContext());	    
			  
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending timer run from calling showWeb after the activity is destroyed.
		splashTimer.cancel();
		
		// Stop listening for the event that fires when the CMS data has been received
		if(cmsReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(cmsReceiver) ;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		String gID = getResources().getString(R.string.ga_trackingId);
		// Analytics tracking is skipped when the tracking ID resource is empty; onStop uses the
		// same test so start and stop calls stay paired.
		if(gID.length() != 0)
			EasyTracker.getInstance(this).activityStart(this); 
	}

	@Override
	protected void onStop() {
		super.onStop();
		String gID = getResources().getString(R.string.ga_trackingId);
		if(gID.length() != 0)
			EasyTracker.getInstance(this).activityStop(this);
	}

	// Moves on only on the second call, i.e. once both the splash timer and the CMS data are done
	public synchronized void showStartupText() {
		// The method is synchronized because the timer thread and the main-thread receiver can
		// both call in; unsynchronized, both could read false, both set the flag, and neither
		// would move on.
		if(canFinish) {
			Log.d("SplashActivity.java", "Moving to startup text screen");
			Intent i = new Intent(SplashActivity.this, StartupTextActivity.class);
			startActivity(i);
			finish();
		}
		else {
			canFinish = true;
		}
	}
	
	public void showWeb() {
		showStartupText();
	}
	
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network (null) counts as offline; a connection still being set up counts as
		// online.
		return  (netInfo == null) ? false: netInfo.isConnectedOrConnecting();
	}
	
	public class ShowWebReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			SplashActivity.this.showWeb();
		}
		
	}
	
	// Request the settings when available
	public void loadSettingsFromServer() {
		// Get the locale code
		String lang = getResources().getString(R.string.config_server_locale_code);
		// get the client id
		String clientID = getResources().getString(R.string.client_id);
		// Get the version number
		String appVersion = getResources().getString(R.string.app_version);
		// CMS server name
		String serverName = getResources().getString(R.string.cms_server_name);
		// CMS server protocol
		String serverProtocol = getResources().getString(R.string.cms_server_protocol);
		// CMS json format string
		String cmsJSONFormatString = getResources().getString(R.string.cms_json_url_format);
		// Put the info into the URL
		String urlString = String.format(cmsJSONFormatString,serverProtocol,serverName,clientID,appVersion,lang);
		// The five arguments are passed as protocol, server name, client ID, version and locale,
		// so the placeholders in the format resource must follow that order.
		try {
			URL url = new URL(urlString);
			CMSDataTask  cmsDataTask = new CMSDataTask(getApplicationContext());
			cmsDataTask.execute(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
}
