/*
 * Runs PushNotification.init with the receiving context on every broadcast this receiver gets,
 * whatever its action.
 */
package com.fenrero.pfpushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("PushRegister.java", "Intent received, starting register");
		PushNotification.init(context);
	}
}
