/*
 * Stand-in for Google Cloud Messaging from Google Play services, which can't run here (see
 * README). It holds only the members the app calls: register hands back a registration token
 * for the given senders, made on this device, as GCM's servers would.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        String token = packageName + ":" + TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
        Log.d("GoogleCloudMessaging", "Registered with the stand-in: " + token);
        return token;
    }
}
