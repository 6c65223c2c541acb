package com.ixbevik.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixbevik.common.Main;
import com.ixbevik.common.MainActivity;
import com.ixbevik.common.R;

/* =================================================================================================================================
 *
 *		 
 * 				GCMIntentService
 * 
 * 			This class is called when GCM delivers an intent for GCM to us
 * 			The wake lock is acquired in RunIntentInService() and released
 * 				once onHandleIntent() has handled the intent
 *               
 * =================================================================================================================================
 */

public class GCMIntentService extends IntentService {

	// Data
	static PowerManager.WakeLock m_wakeLock = null;
	/**
	 * Guards creation of the shared wake lock and its release, so overlapping broadcasts and the
	 * worker thread see one instance.
	 */
	static Object m_lock = new Object();
	
	
	// Constructors
	public GCMIntentService() { super("Some text"); }
	public GCMIntentService(String name) { super(name); }         

	
	/* ===============================================================================================================================
	 *
	 * 
	 * 		RunIntentInService()
	 * 
	 * 			Called directly from MyGCMBroadcastReceiver to acquire wakelock
	 * 
	 * 
	 * ===============================================================================================================================
	 */
	public static void RunIntentInService(Context context, Intent intent) {
		// Without the lock, two broadcasts at once could each create a wake lock, and the first
		// one created would never be released.
		synchronized (m_lock) {
			// Create a new wakelock if we need to
			if (m_wakeLock == null) {
				// A partial wake lock keeps the CPU running while the screen may stay off. It is
				// created once and reused for every later intent.
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				m_wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK , "Wakelock Tag" );
			}
			
		}
		
		// Acquire the wakelock here
		m_wakeLock.acquire();
		
        // Makes the received GCM intent explicit for this service while keeping its action and
        // extras, which onHandleIntent dispatches on.
        intent.setClass(context, GCMIntentService.class); // tell the service it it for me
        context.startService(intent); // start the service
	
	}

	/* ===============================================================================================================================
	 *
	 * 
	 * 		onHandleIntent()
	 * 
	 * 			Called by Android after RunIntentInService() runs
	 * 
	 * 
	 * ===============================================================================================================================
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		Context context;

		// Save the application context
		context = getApplication().getApplicationContext();
		
        // Wake locks are reference counted by default, so every acquire in RunIntentInService
        // needs exactly one release. The finally block releases even when the intent is null or
        // handling throws.
        try {	
        	// Check the intent
        	if (intent != null) {

        		// Check it
	        	String sAction = intent.getAction();
	    		// A null or unknown action is ignored, and the wake lock is still released.
	    		if (sAction != null) {
	    			    			
	    			// Check for a registration 
	    			if (sAction.equals("com.google.android.c2dm.intent.REGISTRATION")) HandleGCMRegistration(context, intent); 
	    			
	    			// Check for a received GCM message
	    			if (sAction.equals("com.google.android.c2dm.intent.RECEIVE")) HandleGCMMessage(context, intent);
	  
	    		}
        	}
        }
        finally {
			// Uses the same lock that guards creation in RunIntentInService.
			synchronized (m_lock) {
				// Release the wakelock taken in RunIntentInService()
				if (m_wakeLock != null) m_wakeLock.release();
			}
        }
    }
	
	/* ===============================================================================================================================
	 *
	 * 
	 * 		HandleGCMRegistration()
	 * 
	 * 			Called by onHandleIntent when a registration notice comes in (1st time registration or refresh)
	 * 
	 * 
	 * ===============================================================================================================================
	 */
	private void HandleGCMRegistration(Context context, Intent intent) {
        String sRegistrationID;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        
		// Registration
		sRegistrationID = intent.getStringExtra("registration_id");
		// A registration intent without registration_id leaves the stored token, the field and the
		// callback unchanged.
		if (sRegistrationID != null) {
			
			Log.d("DTO", "Push RegID=" + sRegistrationID);
			
			// Save the token into prefs
		    prefs = context.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
		    editor = prefs.edit();
		    // Stored under "gcm_token" in a preference file named after the package, in private
		    // mode. This is a different file from the default preferences that Main uses.
		    editor.putString("gcm_token", sRegistrationID);
		    // commit() writes synchronously. That is acceptable here because onHandleIntent runs
		    // on the IntentService worker thread.
		    editor.commit();
					
		    // Save the registration ID
			((Main) context.getApplicationContext()).registrationId = sRegistrationID;
			
			// Call anyone back who cares
			if (((Main) context.getApplicationContext()).m_pushCallback != null) ((Main) context.getApplicationContext()).m_pushCallback.pushRegistered(sRegistrationID);	
		}
	}
	
	/* ===============================================================================================================================
	 *
	 * 
	 * 		HandleGCMMessage()
	 * 
	 * 			Called by onHandleIntent when a message comes in
	 * 			Either notifies the parent application through m_pushCallback or sends the push notification from here
	 * 
	 * 
	 * ===============================================================================================================================
	 */
	private void HandleGCMMessage(Context context, Intent intent) {
		boolean bNotifiedParent;
		String sMessage;
		String sAlert, sBadge;
		NotificationCompat.Builder mBuilder;
		Intent resultIntent;
		PendingIntent resultPendingIntent;
		NotificationManager mNotificationManager;
		int iBadge;
		Notification objNotification;
		
		// Stays false unless a callback exists, the message is non-empty and the callback returns
		// true. In every other case the notification is shown below.
		bNotifiedParent = false;
		
		// Check if we need to notify the parent object
		if (((Main) context).m_pushCallback != null) {

			// Get the message and the alert
			sMessage = intent.getStringExtra("message");
			// The callback gets the literal "message", the message text and the alert, which may
			// be null. context here is the application context, cast directly to Main.
			sAlert = intent.getStringExtra("alert");
			
			// Notify the parent activity
			if ((sMessage != null) && (sMessage.length() > 0))
				// Tell the parent we received a message
				bNotifiedParent = ((Main) context).m_pushCallback.pushReceived("message", sMessage, sAlert);

		}
			
		// Notify if we need to here
		if (bNotifiedParent == false) {

			// Default action when the parent did not handle the push itself:
			// 	 show the notification here if both alert and message are present
			sAlert = intent.getStringExtra("alert");
			// Read again because the earlier read happens only when a callback is set.
			sMessage = intent.getStringExtra("message");
			// Both extras must be non-empty, but only the message is shown. The alert only gates
			// the notification.
			if ((sAlert != null && sAlert.length() != 0) && 
				(sMessage != null && sMessage.length() != 0)) {

				// Put up the notification
	            mBuilder =
	                    new NotificationCompat.Builder(context)
	                    .setSmallIcon(R.drawable.icon_72)
	                    .setContentTitle(getString(R.string.app_name))
	                    .setContentText(sMessage);
	                    
	            // Creates an explicit intent for an Activity in your app
	    		resultIntent = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
	    		// With request code 0 and flags 0, a matching existing PendingIntent is reused as
	    		// it is.
	    		resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
	    		
	    		// Set this intent into the builder
	            mBuilder.setContentIntent(resultPendingIntent);
	            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	           
	            // Build the notification
	            objNotification = mBuilder.build();
	            // Assignment replaces any flags build() set, leaving only auto-cancel, so a tap
	            // removes the notification.
	            objNotification.flags = Notification.FLAG_AUTO_CANCEL;
	            
	            // Set the badge number, if present
	            sBadge = intent.getStringExtra("badge");
	            // The badge is optional. Text that does not parse leaves the notification number
	            // unset.
	            if (sBadge != null && sBadge.length() > 0) {
	            	
	            	// Convert it
	            	try { iBadge = Integer.parseInt(sBadge);
	            		// Example: a badge of "3" sets number to 3.
	            		objNotification.number = iBadge;
	            	}
	            	catch (Exception e) { iBadge = 0;
	            	}
	            }

	            // Issue the notification
	    		// mId allows you to update the notification later on.
	            final int mNotificationId = 1;
	            // The id is fixed, so each new message replaces the previous notification instead
	            // of adding another.
	            mNotificationManager.notify(mNotificationId, objNotification);
	
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// super queues the intent for onHandleIntent on the worker thread.
		super.onStartCommand(intent, flags, startId);
		
		Log.d("DTO", "GCMIntentService:onStartCommand() called");
		
		// Overrides the IntentService return value. After the process is killed the system may
		// restart the service with a null intent, which onHandleIntent skips.
		return START_STICKY;
	}
}
