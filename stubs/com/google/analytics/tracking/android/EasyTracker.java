/*
 * Stand-in for Google Analytics' EasyTracker, which can't run here (see README). It holds only
 * the members the app calls and logs each screen hit, with the app's ga_trackingId, instead of
 * sending it.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private final String trackingId;

    private EasyTracker(Context context) {
        int id = context.getResources().getIdentifier("ga_trackingId", "string", context.getPackageName());
        trackingId = id == 0 ? "" : context.getString(id);
    }

    public static EasyTracker getInstance(Context context) {
        return new EasyTracker(context);
    }

    public void activityStart(Activity activity) {
        Log.i("EasyTracker", trackingId + " screen start: " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.i("EasyTracker", trackingId + " screen stop: " + activity.getClass().getName());
    }
}
