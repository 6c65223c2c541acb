/*
 * Extends WebView to keep a rolling buffer of the characters typed into it. When the buffer
 * contains a fixed sequence, it invokes the registered callback. Every key event is still passed
 * on to the WebView.
 */
package com.ixbevik.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

public class MyWebView extends WebView {
	public interface IMyWebView {
		public void pushCallback();
	}

	private IMyWebView m_myWebViewCallback = null;
	
	public MyWebView(Context context) {
		super(context);
	}
	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public MyWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}
	
	public void setPushCallback(IMyWebView myWebViewCallback) {
		m_myWebViewCallback = myWebViewCallback;		
	}
	
	/**
	 * Holds up to 16 of the most recent characters from key-down events.
	 */
	String sKeys = "";
	
	@Override
    public boolean dispatchKeyEvent(KeyEvent kEvent) {
        int keyAction = kEvent.getAction();
        
		if (keyAction == KeyEvent.ACTION_DOWN) {
            // Keys with no character give 0, which is still appended and takes a slot.
            int    keyUnicode = kEvent.getUnicodeChar(kEvent.getMetaState());
            sKeys = sKeys + (char)keyUnicode;
            // Drops the oldest character once the buffer exceeds 16.
            if (sKeys.length() > 16) {
            	sKeys = sKeys.substring(1);
            }
            if (sKeys.contains("mgpush123") == true) {
            	// Clearing the buffer means the sequence must be typed again to fire once more.
            	sKeys = "";
            	if (m_myWebViewCallback != null) {
            		m_myWebViewCallback.pushCallback();
            	}
            }
        }

        return super.dispatchKeyEvent(kEvent);
    }

}
