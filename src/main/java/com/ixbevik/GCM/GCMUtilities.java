package com.ixbevik.GCM;

import android.content.Context;

import com.ixbevik.common.Main;
import com.google.android.gcm.GCMRegistrar;

/**
 * Static helpers that record GCM registration state in Main and in GCMRegistrar.
 */
public final class GCMUtilities {
	
	/* ===============================================================================================================================
	 *
	 *     
	 *       Register()
	 *     
	 *           Stores the Registration ID in the application and sets the GCM Registration status to true
	 *     
 	 *       INPUTS
 	 *     
 	 *           context = context where the app is running
 	 *           regId = registration id coming in from the registration action
 	 *     
	 * ===============================================================================================================================
	 */
	static boolean register(final Context context, final String regId) {
					
		// Save the registration ID
		((Main) context.getApplicationContext()).registrationId = regId;
		// GCMRegistrar keeps this flag in its own stored state, separate from the "gcm_token"
		// preference.
		GCMRegistrar.setRegisteredOnServer(context, true);
	
		// Always returns false, whatever the input.
		return false;
	}

	/* ===============================================================================================================================
	 *
	 *     
	 *       Unregister()
	 *     
	 *     		Sets the GCM Registration status to false
	 *     
	 * ===============================================================================================================================
	 */
	static void unregister(final Context context, final String regId) {

		// Called if we unregister
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

}
