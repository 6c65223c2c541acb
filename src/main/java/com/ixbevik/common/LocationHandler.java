package com.ixbevik.common;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * startGPS only reads the cache and arms the timeout. Updates begin when resumeGPS is called.
 * pauseGPS and stopGPS undo them.
 */
public class LocationHandler implements LocationListener {
	
	// Data
	Context m_context = null;
	LocationHandlerI m_callback = null;
	Main m_main = null;
	LocationManager m_locationManager = null;
	Location m_lastLocation = null;
	/**
	 * Non-null means the timeout is armed. Setting it to null disarms the pending runnable, which
	 * still runs but then does nothing.
	 */
	Handler m_handler = null;
	String m_sBestProvider = null;
	long m_iUpdateInterval = 0;
	float m_fUpdateMeters = 0;
	
	
	/**
	 * Throws ClassCastException unless the context's application is Main.
	 */
	public LocationHandler(Context context, LocationHandlerI callback) {
		
		// Save context and callback
		m_context = context;
		m_main = (Main) context.getApplicationContext();
		m_callback = callback;
	}

	
	@Override
	public void onLocationChanged(final Location location) {
		
		m_main.debug("LocationHandler:startGPS(): onLocationChanged called");
		
		// Remove the handler which tells us we have not gotten a location update for this before x seconds
		if (m_handler != null) {
			synchronized(m_handler) {
				m_main.debug("LocationHandler:startGPS(): setting timeout handler to null so the handler knows a location has been received");
				// Disarms the timeout. The posted runnable is not removed, but it finds null and
				// returns.
				m_handler = null;
			}
		}

		// Store the location
		m_lastLocation = location;
		
		// Notify callback that we have a new location
		if (m_callback != null) m_callback.onLocationChanged(m_lastLocation);
	}

	public boolean startGPS(
			boolean bLastLocationOnly,		// In some cases all we want is the last known location
			int iGPSTimeout, 				// timeout in mS
			long iUpdateInterval, 			
			float fUpdateMeters) {
		
		// Get the location manager if we need to
		
		m_main.debug("LocationHandler:startGPS() called");

		// Quit here if we have already started
		if (m_locationManager != null) {
			// m_locationManager is set before the later checks. After any return past that point,
			// including the last-location-only return, stopGPS must run before startGPS works
			// again.
			m_main.debug("LocationHandler:startGPS(): Location manager already created...exitting startGPS()");
			return false;
		}
		
		// Create the location manager
		m_locationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE); // get the GPS Manager
		if (m_locationManager == null)  {
			m_main.debug("LocationHandler:startGPS(): Unable to create LocationManager...exitting startGPS()");
			return false;
		}
		
		// Get last know location from cache
	    m_lastLocation = m_locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    // Falls back to the GPS cache when the network provider has no fix. Both can be null.
	    if (m_lastLocation == null) m_lastLocation = m_locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    if (m_lastLocation != null) {
			
	    	m_main.debug("LocationHandler:startGPS(): Got last known location: Lng=" + m_lastLocation.getLongitude() + ", Lat=" + m_lastLocation.getLatitude());

	    	// Call the callback
	    	if (m_callback != null) m_callback.onLastLocationRetrieved(m_lastLocation);

	    }
	    	
	    // Exit here if we only wanted the last location
	    if (bLastLocationOnly) {

	    	m_main.debug("LocationHandler:startGPS(): Only wanted last known location, quitting now");
			// Returns without arming the timeout or choosing a provider.
			return true;
	    }
	    
	    // Store timer interval for resumeGPS
	    m_iUpdateInterval = iUpdateInterval;
	    // Kept so that resumeGPS can re-request with the same values.
	    m_fUpdateMeters = fUpdateMeters;
    
		// Quit here is neither network or gps are enabled
		if (!m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			m_main.debug("LocationHandler:startGPS(): Neither network nor GPS provider enabled");
			return false;
		}
		if (m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) m_main.debug("LocationHandler:startGPS(): Network provider enabled");
		if (m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) m_main.debug("LocationHandler:startGPS(): GPS provider enabled");
		
		// Get the best provider
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// Passing true returns only enabled providers. The result is null when none matches.
		m_sBestProvider = m_locationManager.getBestProvider(criteria, true);
		if ( m_sBestProvider == null) {
			m_main.debug("LocationHandler:startGPS(): Best Provider was NULL...nothing else to do");
			return false;
		}
		m_main.debug("LocationHandler:startGPS(): Best provider=" + m_sBestProvider);

		// Create the timeout
		m_handler = new Handler();
		final Handler handler = m_handler;

		// iGPSTimeout is in milliseconds, for example 30000 for 30 s.
		m_main.debug("LocationHandler:startGPS(): Starting GPS timeout handler, " + iGPSTimeout + " mS");
		
		// Wait configured number of seconds before timing out
		m_handler.postDelayed(
			new Runnable() {
				@Override
				public void run() {
					// Null or a newer handler means a location arrived or stopGPS ran first.
					if (m_handler == handler) {

						m_main.debug("LocationHandler:startGPS(): Timeout handler is not null, a location was never set...time out");
						
						synchronized (m_handler) {

							// Turn off GPS
							m_locationManager.removeUpdates(LocationHandler.this);
							// Clearing the manager turns pause, resume and stop into no-ops and
							// lets startGPS run again.
							m_locationManager = null;
						
							// Destroy the handler
							m_handler.removeCallbacks(this);
							m_handler = null;
						}
				        
						// Notify the caller
						if (m_callback != null) m_callback.onLocationTimeout();
					}
				}
			},
			iGPSTimeout);

		// True means the timeout is armed. Call resumeGPS to actually receive locations.
		return true;
	}


	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	
	public boolean stopGPS() {

		// Can be called from onPause before startGPS, make sure we are running
		m_main.debug("LocationHandler:stopGPS() called");
		if (m_locationManager == null) {
			m_main.debug("LocationHandler:stopGPS(): LocationManager is already null, nothing to do");
			return false;
		}

		// Cancel the timeout mechanism
		if (m_handler != null) {
			synchronized (m_handler) {
				m_handler = null;
			}
		}
		
		// Remove the updates
		m_locationManager.removeUpdates(this);
		
		// Clear values
		m_locationManager = null;
		// The cached location is dropped, so a new startGPS reads it again.
		m_lastLocation = null;
		
		return true;
	}

	
	/**
	 * Keeps the manager and provider so that resumeGPS can re-request with the stored values.
	 */
	public boolean pauseGPS() {
		
		m_main.debug("LocationHandler:pauseGPS() called");
		
		// Ignore if LocationManager is null
		if (m_locationManager == null) {
			m_main.debug("LocationHandler:pauseGPS(): LocationManager is null, nothing to do");
			return false;
		}

		// Remove the updates
		m_locationManager.removeUpdates(this);

		return true;
	}

	public boolean resumeGPS() {
		
		m_main.debug("LocationHandler:resumeGPS() called");
		
		// Ignore if location manager is null
		if (m_locationManager == null) {
			m_main.debug("LocationHandler:resumeGPS(): LocationManager is null, nothing to do");
			return false;
		}

		// Request the updates
		try {
			// If startGPS returned before choosing a provider, m_sBestProvider is null. The
			// resulting exception is caught and reported as false.
			m_locationManager.requestLocationUpdates( m_sBestProvider, m_iUpdateInterval, m_fUpdateMeters, this);
		}
		catch (Exception e) {
			m_main.debug("LocationHandler:resumeGPS(): Exception: " + e.getMessage());
			return false;
		}
		
		return true;
	}

	
	// Callback interface
	public interface LocationHandlerI {
		
		// Called if a timeout has occured when we fail to get a location update in time
		public void onLocationTimeout();

		// Called by LocationHandler when it gets a new location
		public void onLocationChanged(Location location);
		
		// Called from startGPS with the last known location
		public void onLastLocationRetrieved(Location location);
		
	}
}
