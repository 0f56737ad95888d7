/*
 * Registers the device for push messages and reports the registration to a content server. init
 * loads or creates a persistent random identifier, reuses a stored registration id that is
 * present, unexpired and recorded for the current version code, and otherwise starts register in
 * the background. register gets an id from Google Cloud Messaging, posts it in a signed JSON body
 * and, on status 200, stores the id, version code and an expiry one week ahead. Static fields and
 * the preferences file named by TAG hold all state, so init must run before the methods that read
 * them.
 */
package com.fenrero.pfpushnotification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification {
	
    /**
     * Also names the preferences file, which the feedback screen reads for the identifier.
     */
    private static final String TAG = "GoogleCloudMessaging";
    private static final String PROPERTY_IDENTIFIER = "identifier";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    /**
     * One week: 1000 × 3600 × 24 × 7 = 604,800,000 ms, which still fits the int arithmetic used
     * here.
     */
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    private static Context context;
    
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    private static GoogleCloudMessaging googleCloudMessaging;

    private static String senderId;
    private static String registrationId;
    private static String identifier;
    
    public static void init(Context con) {
    	Log.d("PushNotification", "init started");
    	context = con;
    	
    	// Registration is skipped only below Jelly Bean when no com.google account exists;
    	// preferences and editor then stay unset.
    	if (!deviceHasGoogleAccount() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    		Log.d(TAG, "Device requires google account, none found");
    	} else {
        	
			preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			editor = preferences.edit();
			
			googleCloudMessaging = GoogleCloudMessaging.getInstance(context);

			// preferences and editor must exist before getIdentifier and getRegistrationId read
			// and write them.
			identifier = getIdentifier();
			senderId = context.getString(R.string.project_id);
			registrationId = getRegistrationId();
			
	        // An empty id is getRegistrationId's signal that a fresh registration is needed.
	        if (registrationId.length() == 0) {
	            register();
	        } else {
	            Log.d(TAG, "Device registered with existing registration id = " + registrationId);
	        }
        }
    }
    
    private static String getIdentifier() {
    	String identifier = preferences.getString(PROPERTY_IDENTIFIER, "");
    	
    	// The UUID is committed once, so every later start reuses the same identifier.
    	if (identifier.length() == 0) {
    		Log.d(TAG, "Identifier not found.");
    		
    		UUID uuid = UUID.randomUUID();
    		identifier = uuid.toString();
    		
    		editor.putString(PROPERTY_IDENTIFIER, identifier);
    		editor.commit();
    	}
    	
        Log.d(TAG, "Application configured with identifier = " + identifier);
        return identifier;
    }
    
    private static String getRegistrationId() {
        String registrationId = preferences.getString(PROPERTY_REG_ID, "");
        
        // Three cases give an empty id: none stored, the stored one expired, or it was stored for
        // another version code; a missing version reads as Integer.MIN_VALUE and never matches.
        if (registrationId.length() == 0) {
        	Log.d(TAG, "Registration not found.");
        	registrationId = "";
        } else if(isRegistrationExpired()) {
        	Log.d(TAG, "Registration expired.");
        	
        	registrationId = "";
        } else {
	        int registeredVersion = preferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	        int currentVersion = getAppVersion();
	        
	        if (registeredVersion != currentVersion) {
	            Log.d(TAG, "Registered version out of date.");
	            
	            registrationId = "";
	        }
        }
        
        return registrationId;
    }
    
    private static boolean isRegistrationExpired() {
        // checks if the information is not stale
        long expirationTime = preferences.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        // A missing expiry reads as -1 and therefore counts as expired.
        return System.currentTimeMillis() > expirationTime;
    }
    
    /**
     * Uses versionCode, so each new build forces a fresh registration; a missing package becomes a
     * RuntimeException.
     */
    private static int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    private static void register() {
        // Runs on a background thread because the registration call and the HTTP post both block.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                int maximumBackoff = 3;
                // Up to four attempts; after each failed one the loop sleeps 1000 × 2^(i+1) ms,
                // that is 2, 4, 8 and 16 seconds.
                int maximumTries = maximumBackoff + 1;

                for (int i = 0; i < maximumTries; i++) {
                    try {
                    	Log.d("PushNotification.java", "GCM Register: " + senderId);
                        registrationId = googleCloudMessaging.register(senderId);

                        Log.d("PushNotification.java", "BLARGH BLARGH + " + identifier);
                        String clientId = context.getString(R.string.client_id);
                        String apiKey = context.getString(R.string.hmac_key);
                        String appVersionName = context.getString(R.string.app_version);
                        Log.d("PushNotification.java", "CLIENT ID: " + clientId + "; VERSION: " + appVersionName);
                        String secret = context.getString(R.string.hmac_secret);
                        String apiLocation = "/api/app/" + clientId + "/notification/" + identifier + "/?apikey=" + apiKey;
                        JSONObject jsonBody = new JSONObject();
                        String lang = "en";
						jsonBody.put("lang", lang);
						jsonBody.put("app_version", appVersionName);
						jsonBody.put("token", registrationId);
						jsonBody.put("platform", "android");
						MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
						// The signed string is the path and query plus a SHA-1 hex digest of the
						// exact JSON text sent, e.g.
						// "/api/app/C/notification/I/?apikey=K&bodyhash=" followed by 40 hex
						// digits.
						String bodyHash = bytesToHex(sha1.digest(jsonBody.toString().getBytes()));
						String apiBodyHash = apiLocation + "&bodyhash=" + bodyHash;
						String signature = calculateRFC2104HMAC(apiBodyHash, secret);
						
						HttpClient httpClient = new DefaultHttpClient();

						String cms_protocol = context.getResources().getString(R.string.cms_server_protocol);
						String cms_server_name = context.getResources().getString(R.string.cms_server_name);
						HttpPost postMethod = new HttpPost(cms_protocol + "://" + cms_server_name + apiLocation);
						postMethod.setHeader("Content-Type", "application/json");
						// trim removes the line break that Base64.DEFAULT appends to the encoded
						// HMAC.
						postMethod.addHeader("App-Signature", signature.trim());
						postMethod.addHeader("App-Authorization", apiKey);
						ByteArrayEntity entity = new ByteArrayEntity(jsonBody.toString().getBytes("UTF8"));
						postMethod.setEntity(entity);
						
						HttpResponse response = httpClient.execute(postMethod);
						
						int responseCode = response.getStatusLine().getStatusCode(); 

						// Any status other than 200 becomes an IOException and takes the retry
						// path; the body read on success is not used further.
						if (responseCode == 200) {
							BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
							String inputLine;
							StringBuffer responseBody = new StringBuffer();
	 
							while ((inputLine = in.readLine()) != null) {
								responseBody.append(inputLine);
							}
						} else {
							System.out.println(response.getStatusLine().getReasonPhrase());
							throw new IOException("Received invalid response " + responseCode);
						}

                        // Preferences change only after a successful post, so a failed report
                        // leaves the old state and the next init registers again.
                        int appVersion = getAppVersion();
                        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

                        editor.putString(PROPERTY_REG_ID, registrationId);
                        editor.putInt(PROPERTY_APP_VERSION, appVersion);
                        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
                        editor.commit();
                        
                        Log.d(TAG, "Device registered with new registration id = " + registrationId);
                        return null;
                    } catch (IOException e) {
                        Log.d(TAG, "IOException: " + e.getMessage());
                    } catch (JSONException e) {
                    	Log.d(TAG, "JSONException: " + e.getMessage());
					} catch (NoSuchAlgorithmException e) {
                    	Log.d(TAG, "NoSuchAlgorithmException: " + e.getMessage());
					} catch (SignatureException e) {
						Log.d(TAG, "SignatureException: " + e.getMessage());
					}

                    int backoff = (int) (1000 * Math.pow(2, i + 1));
                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "InterruptedException: " + e.getMessage());
                    }
                }

                Log.d(TAG, "Registration failed, please try again later.");
                return null;
            }

        }.execute(null, null, null);
    }
    
    private static String bytesToHex(byte[] b) {
    	String result = "";
    	for (int i=0; i < b.length; i++) {
    		// Adding 0x100 forces three hex digits and substring(1) drops the leading 1: byte 0x0a
    		// gives 266, "10a", "0a"; byte -1 gives 511, "1ff", "ff".
    		result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
    	}
    	return result;
    }
    
    /**
     * Returns the Base64 HMAC-SHA1 of data under key, both converted with the platform default
     * charset; any failure is rethrown as SignatureException.
     */
    private static String calculateRFC2104HMAC(String data, String key)
			throws SignatureException {
		try {
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(),
					"HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);

			String result = Base64.encodeToString(mac.doFinal(data.getBytes()),
					Base64.DEFAULT);
			return result;

		} catch (Exception e) {
			throw new SignatureException("Failed to generate HMAC : "
					+ e.getMessage());
		}
	}
    
    private static boolean deviceHasGoogleAccount() {
        AccountManager accMan = AccountManager.get(context);
        Account[] accArray = accMan.getAccountsByType("com.google");
        return accArray.length >= 1 ? true : false;
    }
}
