/*
 * Robolectric tests of LocationHandler, with the test itself as its listener, so each callback is
 * counted or recorded in a field. The shadow location manager supplies cached fixes, simulated
 * updates and the list of registered listeners. Time moves only through MainActivityTest.idle, and
 * that is how the 30000 ms timeout passed to startGPS is checked.
 */
package com.ixbevik.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationHandlerTest implements LocationHandler.LocationHandlerI {

	Location m_lastRetrieved = null;
	Location m_changed = null;
	int m_iTimeouts = 0;

	Context m_context = RuntimeEnvironment.getApplication();
	ShadowLocationManager m_shadowLm = shadowOf((LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE));
	/**
	 * JUnit makes a new instance for each test method, so every test gets a fresh handler and
	 * empty fields.
	 */
	LocationHandler m_handler = new LocationHandler(m_context, this);

	public void onLocationTimeout() { m_iTimeouts++; }
	public void onLocationChanged(Location location) { m_changed = location; }
	public void onLastLocationRetrieved(Location location) { m_lastRetrieved = location; }

	@Test
	public void startGivesCachedLocationAndTimesOutWithoutUpdates() {
		Location cached = location(LocationManager.GPS_PROVIDER);
		m_shadowLm.setLastKnownLocation(LocationManager.GPS_PROVIDER, cached);
		assertTrue(m_handler.startGPS(false, 30000, 1000, 10f));
		// Only the GPS cache is set, so this checks that the handler falls back to it.
		assertSame("the GPS cache when the network has none", cached, m_lastRetrieved);
		assertTrue(m_handler.resumeGPS());
		assertEquals(1, m_shadowLm.getLocationUpdateListeners().size());

		// After 29 s the timeout has not fired and one more second fires it, so it is due at
		// exactly 30 s.
		MainActivityTest.idle(29);
		assertEquals(0, m_iTimeouts);
		MainActivityTest.idle(1);
		assertEquals(1, m_iTimeouts);
		// The timeout also unregisters the listener and stops the handler, so resume fails and
		// start works again.
		assertTrue(m_shadowLm.getLocationUpdateListeners().isEmpty());
		assertFalse("the timeout stopped it", m_handler.resumeGPS());
		assertTrue("and lets it start again", m_handler.startGPS(false, 30000, 1000, 10f));
	}

	@Test
	public void updatesReachTheCallerAndDisarmTheTimeout() {
		assertTrue(m_handler.startGPS(false, 30000, 1000, 10f));
		assertNull(m_lastRetrieved);
		m_handler.resumeGPS();
		// Pausing must remove the listener, and resuming adds it back before the fix is simulated.
		m_handler.pauseGPS();
		assertTrue(m_shadowLm.getLocationUpdateListeners().isEmpty());
		m_handler.resumeGPS();

		Location fix = location(LocationManager.GPS_PROVIDER);
		m_shadowLm.simulateLocation(fix);
		MainActivityTest.idle(0);
		assertEquals(fix.getLatitude(), m_changed.getLatitude(), 0.0);
		// A full 30 s after a fix brings no timeout, so an update disarms it.
		MainActivityTest.idle(30);
		assertEquals(0, m_iTimeouts);

		assertTrue(m_handler.stopGPS());
		assertTrue(m_shadowLm.getLocationUpdateListeners().isEmpty());
		// A second stop returns false, as nothing is running.
		assertFalse(m_handler.stopGPS());
	}

	@Test
	public void aRestartWithinTheTimeoutGetsItsOwnFullTimeout() {
		assertTrue(m_handler.startGPS(false, 30000, 1000, 10f));
		// The stop at 20 s must cancel the first timeout: at 40 s none has fired, and the
		// restart's own timeout fires 30 s after the restart.
		MainActivityTest.idle(20);
		m_handler.stopGPS();
		assertTrue(m_handler.startGPS(false, 30000, 1000, 10f));
		assertTrue(m_handler.resumeGPS());
		MainActivityTest.idle(20);
		assertEquals("the first start's timeout is gone", 0, m_iTimeouts);
		assertEquals(1, m_shadowLm.getLocationUpdateListeners().size());
		MainActivityTest.idle(10);
		assertEquals(1, m_iTimeouts);
	}

	@Test
	public void lastLocationOnlyStartsWithoutTimeoutAndStartRefusesTwiceOrWithoutProvider() {
		Location cached = location(LocationManager.NETWORK_PROVIDER);
		m_shadowLm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, cached);
		// true asks for the cached location only: the network cache comes back, no provider is
		// picked to resume and no timeout is armed.
		assertTrue(m_handler.startGPS(true, 30000, 1000, 10f));
		assertSame(cached, m_lastRetrieved);
		assertFalse("no provider chosen to resume", m_handler.resumeGPS());
		MainActivityTest.idle(30);
		assertEquals("no timeout armed", 0, m_iTimeouts);
		assertFalse("started already", m_handler.startGPS(false, 30000, 1000, 10f));
		m_handler.stopGPS();

		m_shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		m_shadowLm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertFalse("no enabled provider", m_handler.startGPS(false, 30000, 1000, 10f));
	}

	/**
	 * Fixed values that other tests read back: timestamp 1234, accuracy 20 and these coordinates
	 * appear in the page's gotLocation answer.
	 */
	public static Location location(String sProvider) {
		Location location = new Location(sProvider);
		location.setLatitude(48.5);
		location.setLongitude(9.25);
		location.setTime(1234L);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		location.setAccuracy(20f);
		return location;
	}
}
