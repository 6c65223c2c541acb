/*
 * Application subclass holding state shared across the app: the GCM service stores the
 * registration ID here and calls m_pushCallback when it is set, and a flag for whether pull-down
 * help was shown persists in default shared preferences under "ShowedPullDownHelp".
 */
package com.ixbevik.common;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Main extends Application {

	
	// Callback
	public PushNotificationI m_pushCallback = null;


	// Data
	public String registrationId = "";
	public String deviceID = "";
	
	public boolean m_bSiteSetByRemote = false;

	
	public Main()
	{
	}

	@Override
	public void onCreate() 
	{
		debug("Main:onCreate() called");
		
	}
	
	public boolean getShowedPullDownHelp() {
		
		boolean bShowedHelp;
	    SharedPreferences prefs;
		
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Returns false until setShowedPullDownHelp() has stored a value, so a fresh install
	    // reports the help as not yet shown.
	    bShowedHelp = prefs.getBoolean("ShowedPullDownHelp", false);
	    return bShowedHelp;
	}
	
	public void setShowedPullDownHelp(boolean bShowed) {
		
	    SharedPreferences prefs;
	    SharedPreferences.Editor edit;
		
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    edit = prefs.edit();
	    edit.putBoolean("ShowedPullDownHelp", bShowed);
	    // commit() writes synchronously, so a later getShowedPullDownHelp() sees the new value.
	    edit.commit();
	}

	public void debug(String sOut) { Log.d("IxbeVik", sOut); }
	
	// Callback interface for push events
	public interface PushNotificationI {
		
		// Called when a GCM registration ID is received
		public void pushRegistered(String sRegistrationId);
		
		// Called from GCM service when a message is received
		public boolean pushReceived(String sType, String sMessage, String sAlert);
		
	}

}
