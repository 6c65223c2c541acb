package com.ixbevik.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {

	public static interface MyWebViewClientI {
		public void startHelpScreen();
		public Location onGetLocation();	// Callback to retrieve latest lat/long coords 
		public void onPageFinished( WebView view, String url );
	}
	private Activity m_activity = null;
	private WebView m_webView = null;
	private MyWebViewClientI m_callback = null;
	
	public MyWebViewClient( Context context, WebView webView, Activity act, MyWebViewClientI cb ) {
		super();
		m_activity = act;
		m_webView = webView;
		m_callback = cb;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading( WebView view, String url ){
		// True tells the WebView not to load the URL itself, so every special URL is consumed
		// here.
		boolean bRet = true;
		
		if( url.startsWith("custdto://") ) {
			if( m_callback != null ) {
				// Get latest location coordinates 
				Location loc = m_callback.onGetLocation();
				// With no location, the page gets no reply at all.
				if( loc != null ) {
					// Build the location data string
					String sLocation = "{" +
									   "\"timestamp\":" + loc.getTime() +
									   ",\"coords\":{" +
									   "\"accuracy\":" + loc.getAccuracy() +
									   ",\"altitude\":" + loc.getAltitude() +
									   ",\"altitudeAccuracy\":" + loc.getAccuracy() +
									   ",\"heading\":" + loc.getBearing() +
									   ",\"latitude\":" + loc.getLatitude() +
									   ",\"longitude\":" + loc.getLongitude() +
									   ",\"speed\":" + loc.getSpeed() +
									   "}" +
									   "}";
					// Build the JS call string back to app with location data 
					String sJavaScript = url.substring(10) + "(" + sLocation + ")";
					m_webView.loadUrl( "javascript:"+sJavaScript );
				}
			}
		} else if( url.startsWith("helpdto://") ) {
			if( m_callback != null ) {
				m_callback.startHelpScreen();
			}
		} else if( url.contains("DTOappExternal=1") ) {
			// The URL opens outside this WebView, in whatever app handles ACTION_VIEW for it.
			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri.parse(url) );
			m_activity.startActivity( intent );
		} else {
			// This is not one of our special URLs, so execute original code
			bRet = super.shouldOverrideUrlLoading( view, url );
		}
		return bRet;
	}
	
	@Override
	public void onPageFinished( WebView view,  java.lang.String url ) {
		if( m_callback != null ) {
			m_callback.onPageFinished( view, url );
		}
	}
}
