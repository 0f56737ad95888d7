/*
 * Shows a web page in a WebView and decides where each link it opens should go. onCreate reads the
 * start URL and a button-bar flag from the launching intent, sets up the WebView and hands link
 * handling to the inner client. The client consumes geo links, sends mail, dial, video and PDF
 * links to other apps or dialogs, opens some web links in a new instance of this activity and
 * loads the rest in place. The options menu adds an About dialog and a prefilled feedback email.
 */
package com.fenrero.pfclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.List;

public class WebActivity extends Activity {
	
	private WebView mWebView;
	private boolean show_button_bar;
	/**
	 * Set equal to show_button_bar in onCreate; while true, every web link that reaches the
	 * client's last branch loads in this view instead of starting another activity.
	 */
	private boolean is_subpane;
	private String app_url;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the cases matched in onOptionsItemSelected, so the two must stay in
		// step.
		menu.add(0, 0, 0, "About");
		menu.add(0, 1, 0, "Feedback");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case 0: // About
	        	String title = "About";
	        	String message = "";
	            message += "App Version ";
	            try {
					// If the package lookup fails, the dialog shows "App Version " with no number
					// after it.
					message += getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle(title);
	            builder.setMessage(message);
	            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						closeOptionsMenu();
			        }
				});
	            AlertDialog dialog = builder.create();
	            dialog.show();        	
	        	break;
	        case 1: // Feedback
	        	// Falls back to a fixed support address when the setting is an empty string.
	        	String recipient = PFSettings.getSupportEmail();
				if (recipient.equals("")){recipient="support@vendor.example";}
				
				String app_name = getResources().getString(R.string.app_name);
				String subject = "Application Feedback: " + app_name;
				// Reads the identifier that PushNotification stores in its preferences file of the
				// same name; "not_found" means none exists yet, and the App ID line is then left
				// out.
				String pushID = getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE).getString("identifier", "not_found");
				
				String body = "";
				body += "[System Info] \n";
				body += "OS Version: " + Build.VERSION.RELEASE + " (APK " + Build.VERSION.SDK_INT + ") \n";
				body += "App Name: " + app_name + "\n";
				
				try {
					body += "App Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " \n";
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				body += "Manufacturer: " + android.os.Build.MANUFACTURER + " \n";
				body += "Model: " + android.os.Build.MODEL + " \n";
			
				if(!pushID.equalsIgnoreCase("not_found")) {
					body += "App ID: " + pushID + " \n";
				}
				
				body += "\n";
				body += "[Questions or Comments] \n";
				
				// With ACTION_SENDTO and a mailto URI, only apps that handle mailto are offered;
				// the new-task flag lets the chooser start as its own task.
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
				Uri.fromParts("mailto", recipient, null));
		
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, body);
				Intent reportIntent = Intent.createChooser(emailIntent, "Email");
				reportIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(reportIntent);
	    	  	break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Intents
		Intent i = getIntent();
		show_button_bar = i.getBooleanExtra("show_button_bar", false);
		is_subpane = show_button_bar;
		app_url = i.getStringExtra("app_url");
		// finish() does not leave onCreate; the rest of the setup still runs before the activity
		// closes.
		if(app_url.equals(""))finish();
		
		Log.d("WebActivity.java", "Created WebActivity");
		
		// The title bar is hidden when settings disallow a menu bar, before Honeycomb, or when the
		// button bar shows; requestWindowFeature must run before setContentView, so this check
		// comes first.
		if(!PFSettings.canShowMenuBar() || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || show_button_bar) {
			//Hide the Title Bar		
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		// Create the Layout
		setContentView(R.layout.activity_web);
		
		if(show_button_bar) {
			//Show Navigation Bar
			findViewById(R.id.button_bar).setVisibility(View.VISIBLE);
		}
		
		//Prepare WebView
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		// Installs the client that intercepts every navigation and passes it this activity for
		// dialogs and package queries.
		mWebView.setWebViewClient(new DroidWebViewClient(this));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// Overview mode with a wide viewport opens pages zoomed out to their full width.
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		
		Log.d("WebActivity.java", "Loading URL: " + app_url);
		mWebView.loadUrl(app_url);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when there is no earlier page does the
        // default handling close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Its View parameter matches the signature of a view click handler; it simply closes this
	 * activity.
	 */
	public void doFinish(View v) {
		finish();
	}
	
	/**
	 * Every branch of shouldOverrideUrlLoading returns true, so the WebView never loads a URL by
	 * itself; in-place loads go through view.loadUrl.
	 */
	private class DroidWebViewClient extends WebViewClient {
		
		/**
		 * The owning activity, used to build dialogs, query the package manager and start the
		 * video intent.
		 */
		Context contextParent;
		
		public DroidWebViewClient(Activity context) {
			super();
			contextParent = context;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			// The first matching test wins, so a link on a listed video site that ends in .mp4
			// takes the video-site branch, not the mp4 one.
			if(url.startsWith("geo:")) {
				return true;
			} else if (url.startsWith("mailto:")) {
				String[] tokens = url.replaceFirst("^mailto:([^?]*)\\??", "to=$1&").replace("%20", " ").replace("%0A", "\n").split("&");
				String to = "";
				String subject = "";
				String body = "";
				// Keys other than to, subject and body are ignored; a repeated key keeps its last
				// value.
				for(int i = 0; i < tokens.length; i++) {
					if(tokens[i].startsWith("to=")) {
						tokens[i] = tokens[i].replace("to=", "");
						to = tokens[i];
					}
					if(tokens[i].startsWith("subject=")) {
						tokens[i] = tokens[i].replace("subject=", "");
						subject = tokens[i];
					}
					if(tokens[i].startsWith("body=")) {
						tokens[i] = tokens[i].replace("body=", "");
						body = tokens[i];
					}
				}
				
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
				Uri.fromParts("mailto", to, null));
		
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, body);
				Intent emailChooser = Intent.createChooser(emailIntent, "Email");
				emailChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(emailChooser);
				return true;
			} else if(url.startsWith("rtsp:") ||
			url.contains("vimeo.com") ||
			url.contains("youtube.com")) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			} else if (url.indexOf("tel:") > -1) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
				return true;
			} else if (uri != null && uri.getPath() != null && uri.getPath().endsWith(".mp4")) {
				Intent videoIntent = new Intent();
				videoIntent.setAction(android.content.Intent.ACTION_VIEW);
				videoIntent.setDataAndType(uri, "video/mp4");
				PackageManager manager = contextParent.getPackageManager();
				// Checks that some activity can play video/mp4 before starting one; otherwise a
				// non-cancelable alert is shown instead.
				List<ResolveInfo> infos = manager.queryIntentActivities(videoIntent, 0);
				if (infos.size() > 0) {
					contextParent.startActivity(videoIntent);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(contextParent);
					builder.setTitle("Video Player Unavailable");
					builder.setMessage("Your device does not support playback of the current media type.`");
					builder.setCancelable(false);
					builder.show();
				}
				return true;
			} else if (uri != null && uri.getPath() != null && uri.getPath().endsWith(".pdf")) {
				Log.v("PF_APP", "PDF Requested");
				//Prompt PDF Download
				AlertDialog.Builder  ad = new  AlertDialog.Builder(contextParent);
				
				ad.setTitle(getResources().getString(R.string.pdf_dialog_title));
				
				String dMessage = getResources().getString(R.string.pdf_dialog_message);

				// The message resource is a format string that receives the file name, the URL's
				// last path segment.
				ad.setMessage(String.format(dMessage, uri.getLastPathSegment()));
				
				ad.setPositiveButton(getResources().getString(R.string.pdf_dialog_yes), new  DialogInterface.OnClickListener() {
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void  onClick(DialogInterface dialog, int  arg1) {

						// Create request for android download manager
						DownloadManager.Request request = new DownloadManager.Request(uri);
						String fileName = uri.getLastPathSegment();
						request.setTitle(fileName);
						String description = uri.getHost();
						request.setDescription(description);
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							request.allowScanningByMediaScanner();
							request.setNotificationVisibility(
									DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						}
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

						// Download the file through downloader
						DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
						manager.enqueue(request);
						
						//Toast Download
						String toastMessage = getResources().getString(R.string.pdf_toast_message);
						int toastDuration = Toast.LENGTH_SHORT;

						Toast pdfToast = Toast.makeText(getBaseContext(), toastMessage, toastDuration);
						pdfToast.show();
					}
				});

				ad.setNegativeButton(getResources().getString(R.string.pdf_dialog_no), new  DialogInterface.OnClickListener() {
					public void  onClick(DialogInterface dialog, int  arg1) {
						//Do Nothing
					}
				});
				ad.show();
				return true;
			}  else {
				//Create yet another instance of this activity...
				if(!is_subpane && uri != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https")) && !uri.getHost().equals("host-one.example") && !uri.getHost().equals("host-two.example")) {
					Intent i = new Intent(contextParent, WebActivity.class);
					// With web panes enabled the new instance shows the button bar and so acts as
					// a pane, loading its own links in place.
					if(PFSettings.getUseWebPane()) {
						i.putExtra("show_button_bar", true);
					}
					i.putExtra("app_url", url);
					startActivity(i);
					return true;
				} else {
					//...or load it in this view
					Log.v("PF_APP", "Opening:" + url);
					view.loadUrl(url);
					return true;
				}
			}
		}
	}
}
