/*
 * Holds app-wide configuration in static fields that init fills from a JSON object and the static
 * getters read from anywhere in the app. Each key is read in its own try block, so a missing or
 * unreadable key only falls back to its own default and the other keys are still read. The getters
 * return whatever the last init stored; before any init they return Java field defaults (null,
 * false, 0).
 */
package com.fenrero.pfclient;

import org.json.JSONException;
import org.json.JSONObject;

public class PFSettings {
	private static String _urlForApp;		// URL to the app
	private static boolean _u_use_system_browser;	// Open the app URL in the system browser instead of the web view
	private static boolean _android_use_web_pane;
	private static boolean _android_show_menu_bar;	// Set to true to show the menu bar
	
	private static String _support_email_address;
	
	private static String _app_first_use_text;
	private static String _app_first_use_style;
	private static int	   _app_first_use_occurrence;
	
	public static void init(JSONObject jObj) {
		try {
			_urlForApp = jObj.getString("u_full_url_to_website");	
		} catch (JSONException e) {
			// A missing URL stays null, and StartupTextActivity hands that value on to the browser
			// or WebActivity.
			_urlForApp = null;
		}
		try {			
			_u_use_system_browser = jObj.getBoolean("u_use_system_browser");
		} catch (JSONException e) {
			_u_use_system_browser = false;
		}
		try {
			_support_email_address = jObj.getString("support_email_address");
		} catch (JSONException e) {
			_support_email_address = "support@appvendor.example";
		}
		try {
			_android_show_menu_bar = jObj.getBoolean("android_show_menu_bar");
		} catch (JSONException e) {
			// Unlike the other flags, the menu bar and web pane flags default to true when their
			// key is absent.
			_android_show_menu_bar = true;
		}
		try {
			_app_first_use_text = jObj.getString("app_first_use_text");
		} catch (JSONException e) {
			// Empty text makes StartupTextActivity skip the first-use screen.
			_app_first_use_text = "";
		}
		try {
			_app_first_use_style = jObj.getString("app_first_use_style");
		} catch (JSONException e) {
			_app_first_use_style = "";
		}
		try {
			_app_first_use_occurrence = jObj.getInt("app_first_use_occurrence");
		} catch (JSONException e) {
			// Zero means StartupTextActivity shows the first-use text on every launch, not never.
			_app_first_use_occurrence = 0;
		}
		try {
			_android_use_web_pane = jObj.getBoolean("android_use_web_pane");
		} catch (JSONException e) {
			_android_use_web_pane = true;
		}
	}
	public static String getURLForApp() {
		return _urlForApp;
	}
	public static boolean useSystemBrowser() {
		return _u_use_system_browser;
	}
	public static boolean getUseWebPane() {
		return _android_use_web_pane;
	}
	public static boolean canShowMenuBar() {
		return _android_show_menu_bar;
	}
	public static String getSupportEmail() {
		return _support_email_address;
	}
	public static String getFirstUseText() {
		return _app_first_use_text;
	}
	public static String getFirstUseStyle() {
		return _app_first_use_style;
	}
	public static int getFirstUseOccurrences() {
		return _app_first_use_occurrence;
	}
}
