/*
 * Tests MyWebViewClient alone, on a plain activity and web view, with the test as its listener.
 * The listener counts help requests, hands out m_location and records finished pages, while the
 * web view's shadow and the activity's started intents show what the client did.
 */
package com.ixbevik.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyWebViewClientTest implements MyWebViewClient.MyWebViewClientI {

	Location m_location = null;
	int m_iHelpScreens = 0;
	String m_sFinished = null;

	Activity m_activity = Robolectric.buildActivity(Activity.class).setup().get();
	WebView m_webView = new WebView(m_activity);
	MyWebViewClient m_client = new MyWebViewClient(m_activity, m_webView, m_activity, this);

	public void startHelpScreen() { m_iHelpScreens++; }
	public Location onGetLocation() { return m_location; }
	public void onPageFinished(WebView view, String url) { m_sFinished = url; }

	@Test
	public void locationLinkAnswersThePageOnlyWithALocation() {
		// The link is taken even with no location, but nothing is loaded into the page.
		assertTrue(m_client.shouldOverrideUrlLoading(m_webView, "custdto://gotLocation"));
		assertNull(shadowOf(m_webView).getLastLoadedUrl());

		m_location = LocationHandlerTest.location(LocationManager.GPS_PROVIDER);
		assertTrue(m_client.shouldOverrideUrlLoading(m_webView, "custdto://gotLocation"));
		// Altitude, heading and speed are 0.0 because the fix sets none, and altitudeAccuracy
		// repeats the accuracy of 20.
		assertEquals("javascript:gotLocation({\"timestamp\":1234,\"coords\":{\"accuracy\":20.0,\"altitude\":0.0,"
				+ "\"altitudeAccuracy\":20.0,\"heading\":0.0,\"latitude\":48.5,\"longitude\":9.25,\"speed\":0.0}})",
				shadowOf(m_webView).getLastLoadedUrl());
	}

	@Test
	public void helpExternalAndOtherLinksAndPageFinished() {
		assertTrue(m_client.shouldOverrideUrlLoading(m_webView, "helpdto://show"));
		assertEquals(1, m_iHelpScreens);

		String sExternal = "https://other.example/offer?DTOappExternal=1";
		assertTrue(m_client.shouldOverrideUrlLoading(m_webView, sExternal));
		Intent intent = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(sExternal, intent.getDataString());

		// A site link is left to the web view, and no activity is started for it.
		assertFalse(m_client.shouldOverrideUrlLoading(m_webView, "https://www.shop-app.example/deals/"));
		assertNull(shadowOf(m_activity).getNextStartedActivity());

		// onPageFinished is passed on to the listener with the same URL.
		m_client.onPageFinished(m_webView, "https://www.shop-app.example/");
		assertEquals("https://www.shop-app.example/", m_sFinished);
	}
}
