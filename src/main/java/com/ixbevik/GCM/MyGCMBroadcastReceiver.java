package com.ixbevik.GCM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* =================================================================================================================================
 *
 *		 
 * 				MyGCMBroadcastReceiver
 * 
 * 			When GCM calls an application with a registration change of intents it does so through the broadcast receiver 
 * 				MyGCMBroadcastReceiver gets the wakelock and then calls the GCMIntentService to do the work in that service
 * 				
 *               
 * =================================================================================================================================
 */
public class MyGCMBroadcastReceiver extends BroadcastReceiver {
        
/**
 * Called when this receiver receive a broadcast.
 */
@Override
public void onReceive(Context context, Intent intent) {
        
// The wake lock is taken here, while the broadcast still keeps the device awake. The device
// therefore cannot sleep before the service starts and handles the intent.
GCMIntentService.RunIntentInService(context, intent);

        } 

}
