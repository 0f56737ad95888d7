/*
 * Fetches one URL on AsyncTask's worker thread, joins the response lines into one string and
 * parses it as a JSON object. The result reaches the main thread in onPostExecute, where null
 * stands for any failure. The context given to the constructor is kept only to reach
 * LocalBroadcastManager there, so that receivers learn PFSettings now holds the new values.
 */
package com.fenrero.pfclient;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the app's settings JSON from the CMS, hands it to PFSettings and then sends the
 * "com.fenrero.client.cmsdata.done" local broadcast. A failed request is logged and sends nothing.
 */
public class CMSDataTask extends AsyncTask<URL, Void, JSONObject> {
	
	private Context context;
	
	public CMSDataTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected JSONObject doInBackground(URL... urls) {
		try {
			// Only urls[0] is read; any further URLs passed to execute are ignored.
			HttpURLConnection connection = (HttpURLConnection) urls[0].openConnection();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuffer responseBody = new StringBuffer();
				String inputLine;
				// readLine drops the line breaks, so a multi-line body is joined into one line
				// before parsing.
				while ((inputLine = in.readLine()) != null) {
					responseBody.append(inputLine);
				}
				return new JSONObject(responseBody.toString());
			} finally {
				// Runs on success and on each failure, so the connection is released before the
				// catch blocks below log the error.
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.d("CMSDataTask.java", "Settings request failed: " + e);
		} catch (JSONException e) {
			Log.d("CMSDataTask.java", "Settings not readable: " + e.getMessage());
		}
		// Both failures end here, and null tells onPostExecute to skip PFSettings and the
		// broadcast.
		return null;
	}
	
	@Override
	protected void onPostExecute(JSONObject settings) {
		if(settings != null) {
			PFSettings.init(settings);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fenrero.client.cmsdata.done"));
		}
	}
}
