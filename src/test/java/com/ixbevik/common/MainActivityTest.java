/*
 * Robolectric tests of MainActivity seen from outside: the splash, the help slideshow (the gallery
 * with id 9999), the wait for a location fix, the URL finally loaded, link routing, start-up
 * intents, the no-network dialog and the back key. Its static helpers serve the other test classes
 * too: startRegistered seeds a token and the help flag, startPage also skips the location wait,
 * and idle advances the main looper's clock.
 */
package com.ixbevik.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.zentetia.Coupons.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final String SITE = "https://www.shop-app.example/";

	@Test
	public void firstRunShowsSplashThenHelpThenLoadsSite() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.wvViewer);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ivSplash).getVisibility());
		assertNull(activity.findViewById(9999));

		// After 3 s the splash is removed and the help slideshow replaces it, with no page loaded
		// yet.
		idle(3);
		assertNull(activity.findViewById(R.id.ivSplash));
		assertNotNull("help slideshow", activity.findViewById(9999));
		assertNull(shadowOf(webView).getLastLoadedUrl());

		// Ten seconds later the site is loaded with an empty appMsgID, since no token was stored;
		// verID comes from the app_version string.
		idle(10);
		String sUrl = shadowOf(webView).getLastLoadedUrl();
		System.out.println("loaded page: " + sUrl);
		System.out.println("help slideshow shown: " + (activity.findViewById(9999) != null));
		assertEquals(SITE + "?svm=4&verID=" + activity.getString(R.string.app_version) + "&appMsgID=", sUrl);
	}

	@Test
	public void helpSlideshowShowsTheSlidesAndCloses() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(3);
		OneScrollGallery gallery = activity.findViewById(9999);
		// There are three slides, and in each slide the child with id 1 must hold a bitmap.
		int iCount = gallery.getAdapter().getCount();
		assertEquals(3, iCount);
		View slide = gallery.getAdapter().getView(0, null, gallery);
		assertNotNull(((BitmapDrawable) ((ImageView) slide.findViewById(1)).getDrawable()).getBitmap());

		// A tap on the first slide keeps the slideshow; only a tap on the last one closes it and
		// shows the spinner that waits for a location.
		tap(gallery);
		assertNotNull("a tap before the last slide keeps it", activity.findViewById(9999));

		gallery.setSelection(iCount - 1);
		tap(gallery);
		assertNull(activity.findViewById(9999));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSpinWait).getVisibility());
	}

	@Test
	public void locationFixStartsThePageAtOnceAndAnswersThePage() {
		// The token is stored and help was already seen, so location updates are requested as soon
		// as the activity resumes, and pause drops them again.
		ActivityController<MainActivity> controller = startRegistered(null, true);
		MainActivity activity = controller.get();
		WebView webView = activity.findViewById(R.id.wvViewer);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager shadowLm = shadowOf(lm);
		assertEquals(1, shadowLm.getLocationUpdateListeners().size());
		controller.pause();
		assertTrue(shadowLm.getLocationUpdateListeners().isEmpty());
		controller.resume();
		assertEquals(1, shadowLm.getLocationUpdateListeners().size());

		// Past the splash, the page still waits for a fix; the simulated fix then loads it with
		// the stored token.
		idle(3);
		assertNull(shadowOf(webView).getLastLoadedUrl());
		shadowLm.simulateLocation(LocationHandlerTest.location(LocationManager.GPS_PROVIDER));
		idle(0);
		assertEquals(SITE + "?svm=4&verID=20&appMsgID=tok", shadowOf(webView).getLastLoadedUrl());

		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "custdto://gotLocation");
		String sJs = shadowOf(webView).getLastLoadedUrl();
		assertTrue(sJs, sJs.startsWith("javascript:gotLocation({\"timestamp\":1234,\"coords\":{\"accuracy\":20.0,"));
		assertTrue(sJs, sJs.contains("\"latitude\":48.5,\"longitude\":9.25,"));

		boolean[] bAllowed = {false};
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> bAllowed[0] = allow);
		assertTrue("the page may ask for the location", bAllowed[0]);
	}

	@Test
	public void skipButtonStartsThePageWithoutLocation() {
		// Help was not yet seen, so the slideshow shows after the splash; closing it leaves the
		// spinner, and the skip button hides it and loads the page at once.
		MainActivity activity = startRegistered(null, false).get();
		WebView webView = activity.findViewById(R.id.wvViewer);
		idle(3);
		OneScrollGallery gallery = activity.findViewById(9999);
		gallery.setSelection(gallery.getAdapter().getCount() - 1);
		tap(gallery);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSpinWait).getVisibility());
		activity.findViewById(R.id.btnSkipGPS3).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.rlSpinWait).getVisibility());
		String sPage = shadowOf(webView).getLastLoadedUrl();
		assertEquals(SITE + "?svm=4&verID=20&appMsgID=tok", sPage);

		// With no location the link loads nothing, so the last URL is still the page.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "custdto://gotLocation");
		assertEquals("no location, no answer", sPage, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void pageLinksOpenHelpAndHandExternalLinksOn() {
		MainActivity activity = startPage(null).get();
		WebView webView = activity.findViewById(R.id.wvViewer);
		assertNull("help shows on the first run only", activity.findViewById(9999));
		WebViewClient client = shadowOf(webView).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(webView, "helpdto://show"));
		assertNotNull(activity.findViewById(9999));

		// The DTOappExternal parameter sends a link to another app through ACTION_VIEW; a plain
		// site link returns false, so the web view loads it itself.
		String sExternal = "https://other.example/offer?DTOappExternal=1";
		assertTrue(client.shouldOverrideUrlLoading(webView, sExternal));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(sExternal, intent.getDataString());

		assertFalse(client.shouldOverrideUrlLoading(webView, SITE + "deals/"));
	}

	@Test
	public void deepLinksOpenTheSitesPages() {
		assertEquals(SITE + "deals/42", startFromLink("dto://deals/42"));
		assertEquals("http://www.shop-app.example/coupon?id=7", startFromLink("http://www.shop-app.example/coupon?id=7"));
		assertEquals("a link on another host is not taken", SITE + "?svm=4&verID=20&appMsgID=tok", startFromLink("https://elsewhere.example/x"));
	}

	@Test
	public void startupAlertLoadsItsSitePageOnceAndNothingElse() {
		// An alert extra that is a site page is loaded on resume only once; after the user moves
		// on, another resume keeps the new page.
		ActivityController<MainActivity> controller = startPage(new Intent().putExtra("alert", SITE + "deals/"));
		controller.pause().resume();
		assertEquals(SITE + "deals/", page(controller.get()));
		((WebView) controller.get().findViewById(R.id.wvViewer)).loadUrl(SITE + "cart/");
		controller.pause().resume();
		assertEquals("the alert loads once", SITE + "cart/", page(controller.get()));

		// A javascript: alert is not loaded, and the usual start page is loaded instead.
		controller = startPage(new Intent().putExtra("alert", "javascript:alert(1)"));
		controller.pause().resume();
		assertEquals(SITE + "?svm=4&verID=20&appMsgID=tok", page(controller.get()));
	}

	@Test
	public void noNetworkShowsMessageWhoseOkCloses() {
		// The networks are set disconnected after create() but before start() and resume(), so the
		// dialog comes from one of those steps; its OK button finishes the activity.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		for (NetworkInfo info : ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		controller.start().resume();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dlg).getMessage().toString().contains("requires a network connection"));
		assertFalse(activity.isFinishing());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backGoesBackInTheWebViewThenLeaves() {
		MainActivity activity = startRegistered(null, true).get();
		WebView webView = activity.findViewById(R.id.wvViewer);
		// With history, back calls goBack and the activity stays; without history, back finishes
		// it and goBack is not called again.
		shadowOf(webView).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(webView).setCanGoBack(false);
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	private String startFromLink(String sLink) {
		return page(startPage(new Intent(Intent.ACTION_VIEW, Uri.parse(sLink))).get());
	}

	/** A returning user's start, with the page loaded without a location. */
	public static ActivityController<MainActivity> startPage(Intent intent) {
		// Waiting 3 s takes it past the splash, and the skip button then loads the page without
		// waiting for a fix.
		ActivityController<MainActivity> controller = startRegistered(intent, true);
		idle(3);
		controller.get().findViewById(R.id.btnSkipGPS3).performClick();
		return controller;
	}

	/**
	 * Also returns javascript: URLs, because it gives whatever was last handed to loadUrl.
	 */
	public static String page(MainActivity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.wvViewer)).getLastLoadedUrl();
	}

	/** Starts with a stored push token, so only the location holds the page back. */
	public static ActivityController<MainActivity> startRegistered(Intent intent, boolean bHelpShown) {
		Main main = (Main) RuntimeEnvironment.getApplication();
		// commit() writes before the activity is built, so its start finds this token.
		main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE).edit().putString("gcm_token", "tok").commit();
		main.setShowedPullDownHelp(bHelpShown);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/**
	 * Advances the main looper's clock and runs every task due by then; idle(0) runs only the
	 * tasks already due.
	 */
	public static void idle(int iSeconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(iSeconds));
	}

	/**
	 * Sends a down and an up at (100, 100), 50 ms apart, which the gallery takes as a tap.
	 */
	static void tap(View v) {
		long lNow = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	}
}
