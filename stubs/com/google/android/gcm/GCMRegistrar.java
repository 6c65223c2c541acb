/*
 * Replacement for the GCM client library, which no registry serves. It holds only what the app
 * calls: the registered-on-server flag, kept in the app's own preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	public static void setRegisteredOnServer(Context context, boolean bFlag) {
		SharedPreferences prefs = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
		// Only the flag is stored; the GCM library also saves an expiry time, after which it
		// reports the flag as false.
		prefs.edit().putBoolean("onServer", bFlag).commit();
	}
}
