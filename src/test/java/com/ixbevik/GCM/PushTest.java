/*
 * Robolectric tests of the push path: the registration intent, RECEIVE broadcasts sent through
 * deliver(), and the outcome read from the app's preferences, the last loaded URL, the latest
 * alert dialog and the notification manager. deliver() runs GCMIntentService by hand and waits for
 * its static wake lock to be released, so every broadcast must go through it.
 */
package com.ixbevik.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ixbevik.common.LocationHandlerTest;
import com.ixbevik.common.Main;
import com.ixbevik.common.MainActivity;
import com.ixbevik.common.MainActivityTest;
import com.zentetia.Coupons.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	static final String SALE = "https://www.shop-app.example/sale";

	Main m_main = (Main) RuntimeEnvironment.getApplication();
	SharedPreferences m_prefs = m_main.getSharedPreferences(m_main.getPackageName(), Context.MODE_PRIVATE);

	@Test
	public void registrationStoresTheTokenForThePageAndTheNextStart() {
		// With no stored token, setting up the activity starts the registration service, and its
		// intent carries the sender id from resources.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent register = shadowOf(m_main).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(activity.getString(R.string.gcm_senderid), register.getStringExtra("sender"));

		// A registration reply with no registration_id stores nothing, so both the preference and
		// the field stay empty.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION"));
		assertEquals("", m_prefs.getString("gcm_token", ""));
		assertEquals("", m_main.registrationId);

		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		assertEquals("reg-1", m_prefs.getString("gcm_token", ""));
		assertEquals("reg-1", m_main.registrationId);
		// The service must let go of its wake lock once its work ends; deliver() waits on this
		// too.
		assertFalse("the wake lock is released", GCMIntentService.m_wakeLock.isHeld());

		// A location fix releases the page, and its appMsgID is the token just registered.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(LocationHandlerTest.location(LocationManager.GPS_PROVIDER));
		MainActivityTest.idle(0);
		assertEquals("https://www.shop-app.example/welcome/?svm=4&verID=20&appMsgID=reg-1", MainActivityTest.page(activity));

		shadowOf(m_main).clearStartedServices();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull("the stored token is used", shadowOf(m_main).getNextStartedService());
	}

	@Test
	public void messageInFrontAsksBeforeLoadingItsPage() {
		MainActivity activity = MainActivityTest.startPage(null).get();
		String sPage = MainActivityTest.page(activity);

		// In front, a message with an alert link opens a dialog whose text is the message; the
		// negative button keeps the page and the positive one loads the link.
		deliver(message("Sale!", SALE, null));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sale!", shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		MainActivityTest.idle(0);
		assertEquals(sPage, MainActivityTest.page(activity));

		deliver(message("Sale!", SALE, null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainActivityTest.idle(0);
		assertEquals(SALE, MainActivityTest.page(activity));
		assertEquals("no notification in front", 0, notifications().getActiveNotifications().length);
	}

	@Test
	public void messageInBackgroundNotifiesAndLoadsItsPageOnResume() {
		ActivityController<MainActivity> controller = MainActivityTest.startPage(null);
		// Paused, the activity is not in front, so the same message becomes a notification instead
		// of a dialog, and the badge 3 becomes its number.
		controller.pause();
		deliver(message("Sale!", SALE, "3"));

		Notification notification = notifications().getActiveNotifications()[0].getNotification();
		assertEquals(m_main.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Sale!", shadowOf(notification).getContentText());
		assertEquals(3, notification.number);
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		controller.resume();
		assertEquals(SALE, MainActivityTest.page(controller.get()));
	}

	@Test
	public void notificationWithoutActivityNeedsAlertAndText() {
		// No activity was built here; a missing alert link or an empty message yields no
		// notification.
		deliver(message("Sale!", null, "1"));
		deliver(message("", SALE, "1"));
		assertEquals(0, notifications().getActiveNotifications().length);

		// A badge that does not parse as a number still notifies, with number 0.
		deliver(message("Sale!", SALE, "many"));
		Notification notification = notifications().getActiveNotifications()[0].getNotification();
		assertEquals("Sale!", shadowOf(notification).getContentText());
		assertEquals("a badge that is not a number", 0, notification.number);
	}

	@Test
	public void utilitiesKeepTheRegisteredOnServerFlag() {
		SharedPreferences gcm = m_main.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
		// register returns false here, yet it still sets registrationId and the onServer flag in
		// the preferences that the GCMRegistrar stub writes.
		assertFalse(GCMUtilities.register(m_main, "reg-2"));
		assertEquals("reg-2", m_main.registrationId);
		assertTrue(gcm.getBoolean("onServer", false));
		GCMUtilities.unregister(m_main, "reg-2");
		assertFalse(gcm.getBoolean("onServer", true));
	}

	@Test
	public void testKeysSendTheTokenToTheTestServer() throws Exception {
		WebView webView = MainActivityTest.startPage(null).get().findViewById(R.id.wvViewer);
		// Port 0 picks a free port; a loopback socket with a backlog of 1 is enough for the single
		// request expected.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			// With the JVM's HTTP proxy pointed at this socket, the app's request arrives here,
			// and its request line carries the absolute URL.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
			FutureTask<String> request = new FutureTask<>(() -> {
				try (Socket socket = server.accept()) {
					String sLine = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
					return sLine;
				}
			});
			new Thread(request).start();
			for (char c : "xmgpush123".toCharArray()) {
				// Maps lowercase letters and digits to key codes, so 'x' gives KEYCODE_A + 23 and
				// '1' gives KEYCODE_0 + 1; the sequence must hold only these.
				int iKey = Character.isDigit(c) ? KeyEvent.KEYCODE_0 + (c - '0') : KeyEvent.KEYCODE_A + (c - 'a');
				// Robolectric's web view takes no focus, so the keys go to it as to the focused view
				webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, iKey));
			}
			// tok is the token that startPage stored; if the request has not arrived within 10
			// seconds, get() throws a timeout.
			assertEquals("GET http://203.0.113.10/PushTest1/UnoReg.aspx?appMsgID=tok&verID=20 HTTP/1.1",
					request.get(10, TimeUnit.SECONDS));
		} finally {
			// Cleared even when the test fails, so later tests in the same JVM do not send through
			// a closed proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	static Intent message(String sMessage, String sAlert, String sBadge) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", sMessage).putExtra("alert", sAlert).putExtra("badge", sBadge);
	}

	/** Sends the broadcast that the GCM service would send and runs the service it starts. */
	static void deliver(Intent broadcast) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(broadcast);
		MainActivityTest.idle(0);
		// Robolectric records started services but does not run them, so the service is created
		// and given the intent by hand, with flags 0 and start id 1.
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Treats release of the wake lock as the end of the service's work, and gives up after
		// 5000 ms instead of hanging.
		long lUntil = System.currentTimeMillis() + 5000;
		while (GCMIntentService.m_wakeLock.isHeld() && System.currentTimeMillis() < lUntil) {
			Thread.yield();
		}
		// Runs main-looper tasks queued meanwhile, so dialogs, notifications and page loads are
		// visible to the assertions.
		MainActivityTest.idle(0);
	}

	NotificationManager notifications() {
		return (NotificationManager) m_main.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
