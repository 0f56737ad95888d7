/*
 * Turns an incoming push broadcast into a dialog. When extra a is "1" or "4", it starts PushDialog
 * in a separate task kept out of recents and history, passing a, t and m as action, target and
 * message; other actions are only logged.
 */
package com.fenrero.pfpushnotification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushReceiver extends BroadcastReceiver {

	public static final int APN_ACTION_EXTERNAL_URL = 1;
	public static final int APN_ACTION_MESSAGE = 4;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getExtras().getString("a");
		Log.d("TestLog", "" + action);
		String target = intent.getExtras().getString("t");
		Log.d("TestLog", "" + target);
		String message = intent.getExtras().getString("m");
		Log.d("TestLog", "" + message);
		// The action arrives as text, so each constant is converted to a string before comparing.
		if((APN_ACTION_EXTERNAL_URL + "").equals(action) ||
		(APN_ACTION_MESSAGE + "").equals(action)) {
			Intent dialogIntent = new Intent(context, PushDialog.class);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			dialogIntent.putExtra("action", action);
			dialogIntent.putExtra("target", target);
			dialogIntent.putExtra("message", message);
			context.startActivity(dialogIntent);
		}
		setResultCode(Activity.RESULT_OK);
	}
}
