/*
 * Grants every page's geolocation prompt at once, without asking the user.
 */
package com.ixbevik.common;

import android.app.Activity;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/**
 * Lets the page's geolocation requests through; MainActivity enables geolocation in the settings.
 */
public class MyWebChromeClient extends WebChromeClient {

	public MyWebChromeClient(Activity act) {
		super();
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// Grants the origin; false keeps WebView from remembering it, so each prompt comes back
		// here.
		callback.invoke(origin, true, false);
	}
}
