/*
 * Hosts the shop site in a WebView that loads only after two gates open: a location position (or
 * its timeout or skip) and a push registration id (or its timeout). onCreate shows a splash for
 * three seconds and starts location and push registration. Each gate calls startBrowser when it
 * opens; startBrowser returns until both flags are set and then runs its UI work once, guarded by
 * m_bBrowserStarted. URLs from a VIEW intent, a startup extra or a foreground push are held in
 * fields and loaded when the browser starts or on a later resume. Location updates are requested
 * in onResume and removed in onPause, and the last position can be passed to page JavaScript.
 */
package com.ixbevik.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ixbevik.common.OneScrollGallery.OneScrollGalleryI;
import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity implements LocationListener {    
	private String m_sSiteURL = "www.shop-app.example";
	/**
	 * onCreate replaces this with the app_version string resource before any URL is built.
	 */
	private String m_sVerID = "20";
    
	private WebView m_webView = null;

	/**
	 * First gate for startBrowser. It is set by a location update, the 10-second location timeout,
	 * the skip button, or onCreate when no usable provider exists.
	 */
	private boolean m_bGotGPSPosition = false;
    /**
     * Second gate for startBrowser. It is set when a stored token exists, when pushRegistered is
     * called, or when the 5-second push timeout expires.
     */
    private boolean m_bGotPushRegistration = false;
	
	private boolean m_bSplashScreenDone = false;
	/**
	 * Every gate calls startBrowser, so this flag keeps its UI work to a single run.
	 */
	private boolean m_bBrowserStarted = false;
	
	/**
	 * True between onResume and onPause. It decides whether a push shows a dialog now or is queued
	 * in m_sPushUrl.
	 */
	private boolean m_bIsInForeground = false;
	
	/**
	 * URL taken from a VIEW intent. startBrowser consumes and clears it, and it takes precedence
	 * over the sSite argument.
	 */
	private String m_sFromUriHandler = null;
	/**
	 * Pending push URL. checkPushURL loads it on resume once the splash is done.
	 */
	private String m_sPushUrl = null;

	/**
	 * While set, later push URLs overwrite m_sPushUrl instead of opening a second dialog.
	 */
	private boolean m_bPushDlgDisplayed = false;

    private Main m_main = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        
        // The cast requires the application class to be Main, which holds registrationId, the push
        // callback and the help flag.
        m_main = (Main) getApplicationContext();
        
        m_sVerID = getString(R.string.app_version);
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        ShowSplashImageAndStart();
        // Installed before pushRegistration runs, so a registration reported through Main reaches
        // this activity.
        m_main.m_pushCallback = new PushNotificationClass(); 
        
        // With no usable provider the location gate opens at once, so the browser waits only for
        // push.
        if (startLocationing() == false) {
        	m_bGotGPSPosition = true;
        	m_locationManager = null;
        }
        
        pushRegistration();
        
        // Must be created before onResume, onPause and onStop call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        
    }

    /**
     * Inflates the layout and hooks the WebView key-sequence callback. After 3000 ms it swaps the
     * splash for the WebView and tries startBrowser. When the help flag is still false, it also
     * shows the slide show.
     */
    private void ShowSplashImageAndStart()
    {
          setContentView(R.layout.mainactivity);
          m_webView = (WebView) this.findViewById(R.id.wvViewer);
          ((MyWebView) m_webView).setPushCallback(new MyWebView.IMyWebView() {
			public void pushCallback() {
				if (m_bGotPushRegistration) {
		            String sToken = m_main.registrationId;
		            // Sends the push token and version as query parameters of a GET request.
		            String sURL = "http:/" + "/" +
		            		"203.0.113.10" +
		            		"/PushTest1/" +
		            		"UnoReg.aspx?appMsgID=" +
		            		sToken +
		            		"&verID=" +
		            		m_sVerID;
					// Only opening the response stream is attempted; the body is never read, and
					// every failure is swallowed.
					InputStream in = null;
					try {
						URL url = new URL(sURL);
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						in = urlConnection.getInputStream();
						if (in == null) return;
					} catch (Exception e) {
					} finally {
						// Wrapped in try because in is still null when opening the connection
						// threw.
						try {in.close();} catch (Exception e2) {}
					}
				}
			}
          });
          
          // Posting on the splash view runs the Runnable on the UI thread.
          findViewById(R.id.ivSplash).postDelayed(new Runnable() {
        		  @Override
        		  public void run() {
                      m_webView.setVisibility(android.view.View.VISIBLE);
                      MainActivity.this.findViewById(R.id.ivSplash).setVisibility(android.view.View.GONE);                      
                	((RelativeLayout) MainActivity.this.findViewById(R.id.root)).removeView(MainActivity.this.findViewById(R.id.ivSplash));  
                      m_bSplashScreenDone = true;
                      // If a gate is still closed this returns, and whichever gate opens last
                      // starts the browser instead.
                      startBrowser(null,false);
                      // When both gates are already open, startBrowser ran synchronously above
                      // (runOnUiThread runs inline on the UI thread). It therefore saw the flag
                      // still false and chose the welcome page before the flag is flipped here.
                      if (m_main.getShowedPullDownHelp() == false) {
                    	  m_main.setShowedPullDownHelp(true);
                          startSlideShow();
                      }
        		  }
        	    },3000); // 3 seconds
    }

	

	@Override
	public void onStart()
	{
		super.onStart();
	    // Set to report location range
		FlurryAgent.setReportLocation(true);
		// Start Flurry Session 
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Cookie sync is stopped in both onPause and onStop, and restarted only in onResume.
		CookieSyncManager.getInstance().stopSync();
		
	    // Stop Flurry session
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		m_bIsInForeground = true;
		
		// The dialog's OK finishes the activity. The rest of onResume still runs while the dialog
		// is shown.
		if (!isNetworkAvailable())
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(getString(R.string.app_name));
			dlg.setMessage("ShopApp requires a network connection. Please connect your device to a network and try again.");
			dlg.setPositiveButton("OK", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					finish();
				}});
			dlg.show();
		}
		
		// A pending push URL is loaded before checkForStartupData reads this intent. A URL found
		// there is therefore loaded on a later resume, not this one.
		checkPushURL();
		resumeLocationing();
		checkForCustomLinkStartup();
		checkForStartupData();		
		CookieSyncManager.getInstance().startSync();
	}

    /**
     * Does nothing until the splash is done, which leaves m_sPushUrl for the next call. The field
     * is cleared before loading, so each URL loads once.
     */
    public void checkPushURL() {
    	if (m_bSplashScreenDone) {
			String s = m_sPushUrl;
			m_sPushUrl = null;
			if (s != null && s.length() > 0) {
				setWebViewURL(s);
			}
    	}
    }

	@Override
	public void onPause() {
		super.onPause();

		m_bIsInForeground = false;		
		pauseLocationing();
		
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Adds a full-screen gallery with the fixed id 9999 over the root layout. The go button
	 * removes it by that id, and initializeWebView checks the same id so it does not show the
	 * spinner beneath it.
	 */
	public void startSlideShow() {
		OneScrollGallery oneScrollGallery = new OneScrollGallery(this);
		oneScrollGallery.setId(9999);
		oneScrollGallery.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		oneScrollGallery.setSpacing(0);
		oneScrollGallery.setUnselectedAlpha(1.0f);
		oneScrollGallery.setFadingEdgeLength(0);
		oneScrollGallery.setButtonCallback(new OneScrollGalleryI() {
			public void OnGoButtonClicked() {
	        	((RelativeLayout) findViewById(R.id.root)).removeView(MainActivity.this.findViewById(9999));
        		// If location is still pending after the gallery closes, the wait overlay appears;
        		// btnSkipGPS_clicked can hide it.
        		if (m_bGotGPSPosition == false) {
    				findViewById(R.id.rlSpinWait).setVisibility(android.view.View.VISIBLE);
        		}
			}});
		((RelativeLayout) findViewById(R.id.root)).addView(oneScrollGallery);
		oneScrollGallery.setVisibility(android.view.View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

     
    /**
     * Returns true if any network from getAllNetworkInfo is CONNECTED. It returns false when the
     * service or the array is null.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo[] info = connMgr.getAllNetworkInfo();
            if (info != null) {
               for (int i = 0; i < info.length; i++) {
                  if (info[i].getState() == NetworkInfo.State.CONNECTED)
                  {
                      return true;
                  }
               }
            }
        }
        return false;
    }
    
    public boolean checkForCustomLinkStartup() {
    	boolean bRC = false;
        Intent yourIntent = getIntent();
        if (Intent.ACTION_VIEW.equals(yourIntent.getAction()))
        {
        	bRC = true;       
        	String stringUri = yourIntent.getData().toString();
        	if (stringUri.toLowerCase().startsWith("dto://") == true)
        	{
        		m_sFromUriHandler = "https://" + m_sSiteURL + "/" + stringUri.substring(6);
        	}
        	else if ((stringUri.toLowerCase().startsWith("http://") == true ||
        			 stringUri.toLowerCase().startsWith("https://") == true) &&
        			 isSiteHost(stringUri))
        	{
        		m_sFromUriHandler = stringUri;
        	}
        	else
        	{
        		bRC = false;
        	}        	
        }    	
    	return bRC;
    }

    /**
     * A URL without a parsable host yields false. Hosts must match exactly, so a subdomain of the
     * site is rejected.
     */
    private boolean isSiteHost(String sURL) {
    	String sHost = Uri.parse(sURL).getHost();
    	return sHost != null && sHost.equalsIgnoreCase(m_sSiteURL);
    }

    /**
     * Back steps through WebView history first. The activity handles Back only when there is no
     * history or the call throws.
     */
    @Override
    public void onBackPressed() {
    	WebView wv = m_webView;
    	if (wv != null)  {
    		try {
	    		if (wv.canGoBack() == true) {
	    			wv.goBack();
	    		} else {
	    			super.onBackPressed();
	    		}
    		} catch (Exception e) {
    			super.onBackPressed();
    		}
    	} else {
    		super.onBackPressed();
    	}
    }
    
    /**
     * Moves the "alert" extra into m_sPushUrl and removes it so later resumes do not reread it.
     * Only http or https URLs on the site host are kept. If extras exist without "alert",
     * getString gives null and any queued push URL is cleared.
     */
    private void checkForStartupData() {
		Intent fromIntent = getIntent();

		if (fromIntent != null) {
			Bundle data = fromIntent.getExtras();
			if (data != null) {
				 m_sPushUrl = data.getString("alert");
				 fromIntent.removeExtra("alert");
				 if (m_sPushUrl != null && !(m_sPushUrl.toLowerCase().matches("https?://.*") && isSiteHost(m_sPushUrl))) {
					 m_sPushUrl = null;
				 }
			}
		}
	}
    
    
	/**
	 * A push carrying a URL is queued when it comes from startup, when the app is in the
	 * background, or when a dialog is already open. Otherwise a non-cancelable dialog asks before
	 * loading it. A push without a URL only shows its text.
	 */
	private void HandlePushMessage(boolean bFromStartup, final String sURL,
			final String sMessage) {

		if (sURL != null && sURL.length() != 0) {
			if (bFromStartup == true) {
				m_sPushUrl = sURL;
				return;
			}

			if (m_bIsInForeground == false) {
				m_sPushUrl = sURL;
				return;
			}

			if (m_bPushDlgDisplayed == true) {
				m_sPushUrl = sURL;
				return;
			}

			m_bPushDlgDisplayed = true;
			// Dialogs must be built on the UI thread, whatever thread delivered the push.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder dlg = new AlertDialog.Builder(
							MainActivity.this);
					dlg.setTitle(getString(R.string.app_name));
					dlg.setMessage(sMessage);
					dlg.setCancelable(false);
					dlg.setNegativeButton("Cancel",
							new OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									m_bPushDlgDisplayed = false;
								}
							});
					dlg.setPositiveButton("OK", new OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dlg,
										int which) {
									m_bPushDlgDisplayed = false;
									setWebViewURL(sURL);
								}
							});
					dlg.show();
				}
			});
		}
			else {
				showMessage(sMessage);
			}
		}
   
	/**
	 * Reads a token stored under "gcm_token" in preferences named after the package. With a token,
	 * the push gate opens at once. Without one, it sends a C2DM REGISTER intent and arms a
	 * 5-second fallback that opens the gate anyway. It returns true on either path and false only
	 * if an exception is thrown.
	 */
	public boolean pushRegistration() {

		boolean bRC = false;
		try {
			final String PROPERTY_REG_ID = "gcm_token";
			SharedPreferences prefs = getSharedPreferences(getPackageName(),
					Context.MODE_PRIVATE);
			String registrationId = prefs.getString(PROPERTY_REG_ID, "");
			// Holds "" when nothing is stored. setWebViewURL checks only for null, so it then
			// appends an empty appMsgID.
			m_main.registrationId = registrationId;
			if (registrationId != null && registrationId.length() > 0) {
				m_bGotPushRegistration = true;
				startBrowser(null,false);
				bRC = true;
			}
			if (registrationId == null
					|| registrationId.length() == 0) {
				String pushID = getString(R.string.gcm_senderid);
				Intent registrationIntent = new Intent(
						"com.google.android.c2dm.intent.REGISTER");
				registrationIntent
						.setPackage("com.google.android.gsf");
				registrationIntent.putExtra("app",
						PendingIntent.getBroadcast(this, 0,
								new Intent(), 0));
				registrationIntent.putExtra("sender",
						pushID);
				startService(registrationIntent);
				m_pushTimeoutHandler = new Handler();
				m_pushTimeoutHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (m_pushTimeoutHandler != null) {
							m_pushTimeoutHandler.removeCallbacks(this);
							// If pushRegistered already opened the gate, the timer does nothing.
							if (m_bGotPushRegistration == false) {
								m_bGotPushRegistration = true;
								startBrowser(null,false);
							}
						}
					}
				}, 5 * 1000);
				bRC = true;
			}
		} catch (Exception e) {
		}
		return bRC;
	}
	
	private void setWebViewURL(String sSite) {
        String sURL;
        if (sSite == null) {
    		if (m_main.getShowedPullDownHelp() == false) {
    			sURL = "https://" + m_sSiteURL + "/welcome/";
    		}
    		else {
    			sURL = "https://" + m_sSiteURL + "/";
    		}
    		sURL = sURL + "?svm=4&verID=" + m_sVerID;
    		if (m_main.registrationId != null) {
    			sURL = sURL + "&appMsgID=" + m_main.registrationId;
    		}
        }
        else {
        	sURL = sSite;
        }
        
    	m_webView.loadUrl(sURL);
    	return;
    	
	}

    /**
     * Returns until both gates are open. The work then runs on the UI thread, and only the first
     * caller proceeds, so sSite from any later call is ignored.
     */
    @SuppressLint("SetJavaScriptEnabled")
	public void startBrowser(final String sSite, boolean bIgnoreRemoteFlag) {
		
		
    	if ((m_bGotGPSPosition == false) || (m_bGotPushRegistration == false)) {
    	
    		if (m_bGotGPSPosition == false) {
    			m_main.debug("MainActivity.startBrowser() - No GPS position yet, quitting");
    		}
    		if (m_bGotPushRegistration == false) {
    			m_main.debug("MainActivity.startBrowser() - No Push Registration yet, quitting");
    		}
    		return;
    	}
    	
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {

				// The check and set happen together on the UI thread, so two gate callbacks cannot
				// both get past this point.
				if (m_bBrowserStarted == false) {
					m_bBrowserStarted = true;
				}
				else {
					return;
				}

				if (findViewById(R.id.ivSplash) != null) {
					findViewById(R.id.ivSplash).setVisibility(android.view.View.INVISIBLE);
				}
    			
    			// The event is logged only when a position exists. After the skip button or a
    			// timeout, nothing is sent.
    			String sFlurryData = "Initial Page";
    			if (m_lastLocation != null) {
    				sFlurryData += ": Lat=" + m_lastLocation.getLatitude() +
   					", Long=" + m_lastLocation.getLongitude() + 
   					", Acc=" + m_lastLocation.getAccuracy();
    				m_main.debug("MainActivity:startBrowser() - Sending event to Flurry: " + sFlurryData);
   					FlurryAgent.logEvent(sFlurryData);
    			}
    			
		    	initializeWebView();

		    	// Returning true stops the WebView from loading the URL itself.
		    	m_webView.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view, String url)
		            {
                        boolean bRC = true;
                        Log.d("Uno", "shouldOverrideUrlLoading(" + url + ")");
                        if (url.toLowerCase().startsWith("helpdto://"))
                        {
                        	startSlideShow();
                        }
                        else if (url.contains("DTOappExternal=1") == true) {
                			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                			intent.setData(Uri.parse(url));
                			startActivity(intent);
                        }
                        else if (url.toLowerCase().startsWith("custdto://"))
                        {
                        	if (url.length() > 10 && m_lastLocation != null) {
                        		String sInfo = "{\"timestamp\":" + m_lastLocation.getTime() +
                        		",\"coords\":{\"accuracy\":" + m_lastLocation.getAccuracy() +
                        		",\"altitude\":" + m_lastLocation.getAltitude() +
                        		",\"altitudeAccuracy\":" + m_lastLocation.getAccuracy() +
                        		",\"heading\":" + m_lastLocation.getBearing() +
                        		",\"latitude\":" + m_lastLocation.getLatitude() +
                        		",\"longitude\":" + m_lastLocation.getLongitude() +
                        		",\"speed\":" + m_lastLocation.getSpeed() + "}}";
                        		
                        		String sFunction = url.substring(10) + "(" + sInfo + ")";
                        		view.loadUrl("javascript:" + sFunction);
                        	}

                        }
                        else
                        {
                        	bRC = super.shouldOverrideUrlLoading(view, url);
                        }
                        return bRC;
		            }
		        });
		    	m_webView.setVisibility(android.view.View.VISIBLE);

                // A stored VIEW link is loaded in preference to sSite and cleared so it loads
                // once.
                if (m_sFromUriHandler != null) {
                	String s = m_sFromUriHandler;
                	m_sFromUriHandler = null;
                	setWebViewURL(s);
                }   
                else {
                	setWebViewURL(sSite);
                }
    		}
    	});
	}

    /**
     * Sets up JavaScript, geolocation, automatic popups, saved form data, no zoom and a wide
     * viewport. The wait spinner is shown while location is pending, unless the gallery (id 9999)
     * covers the screen.
     */
    public void initializeWebView() {
		m_webView.setWebChromeClient(new MyWebChromeClient(this));
		WebSettings webSettings = m_webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSaveFormData(true);
		webSettings.setSupportZoom(false);
		webSettings.setUseWideViewPort(true);
		m_webView.setFocusable(true);
		m_webView.setFocusableInTouchMode(true);
       if (m_bGotGPSPosition == false && findViewById(9999) == null) {
   			findViewById(R.id.rlSpinWait).setVisibility(android.view.View.VISIBLE);
       }
		
		m_webView.requestFocus(View.FOCUS_DOWN);
		// Touches request focus so page inputs receive key events. Returning false leaves the
		// event to the WebView.
		m_webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (v.hasFocus() == false) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
    }

	/**
	 * Posts a one-button dialog to the UI thread, so it can be called from any thread.
	 */
	public void showMessage(final String sMessage) {
		runOnUiThread(new Runnable() {
			 @Override
			  public void run() {
				AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);
				dlg.setTitle(MainActivity.this.getString(R.string.app_name));
				dlg.setMessage(sMessage);
				dlg.setPositiveButton("OK", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}});
				dlg.show();
			 }
		});
	}


	public void btnSkipGPS_clicked(View v)
	{
		m_lastLocation = null;
		m_bGotGPSPosition = true;
		findViewById(R.id.rlSpinWait).setVisibility(android.view.View.GONE);
		startBrowser(null,false);
	}
	
	// ---- Location Stuff ---- //
	LocationManager             m_locationManager             = null;
	/**
	 * Latest position, replaced on each update. It is null until the first update or after the
	 * skip button.
	 */
	Location                    m_lastLocation                = null;
	Handler                     m_locationTimeoutHandler      = null;
	/**
	 * Provider chosen by startLocationing and passed to requestLocationUpdates in
	 * resumeLocationing.
	 */
	String                      m_sBestProvider               = null;
	
	Handler                     m_pushTimeoutHandler          = null;
	
	boolean                     m_bWaitForCert                = false;
		 
	
	/**
	 * Acts only while m_locationManager is null. It picks an enabled coarse, low-power provider
	 * and returns false when none exists or only the passive one does. Otherwise it arms a
	 * 10-second timeout; if no position arrives, the timeout removes updates, nulls the manager so
	 * later pause and resume do nothing, and opens the gate. Updates themselves are requested in
	 * resumeLocationing.
	 */
	public boolean startLocationing() {
		boolean bStatus = false;
		if (m_locationManager == null) {
			m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (m_locationManager != null)	{
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setSpeedRequired(false);
                criteria.setCostAllowed(true);
                m_sBestProvider = m_locationManager.getBestProvider(criteria, true);

                if (m_sBestProvider == null || m_sBestProvider.length() == 0 || m_sBestProvider.toLowerCase().equals(
        						LocationManager.PASSIVE_PROVIDER)) {
                	m_sBestProvider = null;
                }
                else {
                	bStatus = true;
                	m_locationTimeoutHandler = new Handler();
                	m_locationTimeoutHandler.postDelayed(new Runnable() {
                		@Override
                		public void run() {
                			synchronized(m_locationTimeoutHandler) {
	                			m_locationTimeoutHandler.removeCallbacks(this);
	                			m_locationTimeoutHandler = null;
	                			if (m_bGotGPSPosition == false) {
                    				m_locationManager.removeUpdates(MainActivity.this);				
                    				m_locationManager = null;	                				
	                				m_bGotGPSPosition = true;	    					
	                				startBrowser(null,false);
	                			}
                			}
                		}}, 10 * 1000);
                }
            }
		}
		return bStatus;
	}
	
	/**
	 * Keeps the manager so resumeLocationing can request updates again.
	 */
	public boolean pauseLocationing() {
		boolean bStatus = false;
		
		if (m_locationManager != null) {
			m_locationManager.removeUpdates(this);							
			bStatus = true;
		}
		
		return bStatus;
	}
	
	public boolean resumeLocationing() {
		boolean bStatus = false;
		
		m_main.debug("resumeLocationing() - called()");

		if (m_locationManager != null)
		{
			m_main.debug("resumeLocationing() - requesting updates from " + m_sBestProvider);
			// Requests updates at least 5000 ms and 500 m apart. This runs on every resume while a
			// manager exists.
			m_locationManager.requestLocationUpdates(m_sBestProvider, 5 * 1000, 500.0f, this);
			bStatus = true;
		}
		
		return bStatus;
	}
	
	public boolean stopLocationing() {
		boolean bStatus = false;
		if (m_locationManager != null) {
			m_locationManager.removeUpdates(this);
			bStatus = true;
		}
		return bStatus;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		m_main.debug("onLocationChanged() - new location received");

		m_lastLocation = location;

		if (m_bGotGPSPosition == false) {
			m_main.debug("onLocationChanged() - setting GotGPSPosition");
			m_bGotGPSPosition = true;
			startBrowser(null,false);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	// ---- Location Stuff ---- //
	
	// Push callback class for when push messages are received
	private class PushNotificationClass implements Main.PushNotificationI {
		 @Override
			public void pushRegistered(String sRegistrationId) {
				m_bGotPushRegistration = true;
				startBrowser(null,false);
		 }

		 @Override
			 public boolean pushReceived(String sType, String sMessage, String sAlert) {
				 if ("message".equals(sType)) {
					 if (sAlert != null) {
						 	HandlePushMessage(false, sAlert, sMessage);
					 }
				 }
				 return m_bIsInForeground;
			 }
		 
	}



}
