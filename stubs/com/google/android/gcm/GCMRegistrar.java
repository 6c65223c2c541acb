/*
 * Replacement for the GCM client library, which no registry serves. It holds only what the app
 * calls: the registered-on-server flag, kept in the app's own preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static void setRegisteredOnServer(Context context, boolean bFlag) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(PROPERTY_ON_SERVER, bFlag).commit();
	}
}
