package com.ixbevik.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.zentetia.Coupons.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstRunShowsSplashThenHelpThenLoadsSite() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.wvViewer);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ivSplash).getVisibility());
		assertNull(activity.findViewById(9999));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(activity.findViewById(R.id.ivSplash));
		assertNotNull("help slideshow", activity.findViewById(9999));
		assertNull(shadowOf(webView).getLastLoadedUrl());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		String sUrl = shadowOf(webView).getLastLoadedUrl();
		System.out.println("loaded page: " + sUrl);
		System.out.println("help slideshow shown: " + (activity.findViewById(9999) != null));
		assertEquals("https://www.shop-app.example/?svm=4&verID=" + activity.getString(R.string.app_version) + "&appMsgID=", sUrl);
	}
}
