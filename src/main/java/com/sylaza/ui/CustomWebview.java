/*
 * Shows a web page whose address comes from the "uri" intent extra, under a custom title. The
 * title's left label comes from the twitter string and its right label shows load progress. Links
 * starting with "mradapp" are not loaded; they are sent to NowPlaying as the intent's data. The
 * back key stops the page and opens NowPlaying, and sets mControl so that later such links no
 * longer start NowPlaying.
 */
package com.sylaza.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.sylaza.R;

/**
 * CustomWebview
 *
 */
public class CustomWebview extends Activity{

	/** Webview */
	private WebView mWebView;
	
	/** Flag to avoid overlapping intents */
	private boolean mControl;
        	
	/** On create */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Defines the UI
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.customwebview);
		// The custom title must be requested before setContentView; its layout is set afterwards.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nowplayingtitle);	
		
		// Set title
		TextView leftview = (TextView) findViewById(R.id.lefttext);
		final TextView rightview = (TextView) findViewById(R.id.righttext);
		leftview.setText(getString(R.string.twitter));
		leftview.setTextAppearance(this, android.R.style.TextAppearance_WindowTitle);
		rightview.setText(getString(R.string.loading));
		rightview.setTextAppearance(this, android.R.style.TextAppearance_WindowTitle);
		
		// Back key handler
		mWebView = (WebView) findViewById(R.id.webview);
		mControl = false;
		mWebView.setFocusable(true);
		// Back is consumed by returning true; any other key returns false and follows default
		// handling.
		mWebView.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
				boolean res=true;
		        switch(keyCode) {
		        case KeyEvent.KEYCODE_BACK:
		        	// mControl is only ever set to true after onCreate, so from here on
		        	// shouldOverrideUrlLoading drops "mradapp" links.
		        	mControl = true;
		        	mWebView.stopLoading();
		        	mWebView.clearHistory();
		        	Intent it = new Intent(CustomWebview.this, NowPlaying.class);
		        	// SINGLE_TOP reuses a NowPlaying already at the top instead of stacking
		        	// another.
		        	it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        	startActivity(it);
		            break;
		        default:
		        	res=false;
		        }
				return res;
			}
		});
        
        // Set Progress
        mWebView.setWebChromeClient(new WebChromeClient() {
        	public void onProgressChanged(WebView view, int progress) {
        		// Example: at 40 the right label reads the loading string followed by " 40%"; at
        		// 100 it is cleared.
        		rightview.setText(getString(R.string.loading)+" " + progress + "%");
        		if(progress == 100)
        			rightview.setText("");
           	}
        });
        
        // Kept as the Toast's context, since "this" inside the client refers to the client.
        final CustomWebview webview = this;
        
        mWebView.setWebViewClient(new WebViewClient() {
                
			/** On recieve error */
			@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					Toast.makeText(webview, "Oh no! " + description, Toast.LENGTH_SHORT).show();
					
				}
			/** On Finish */
			@Override
				public void onPageFinished(WebView view, String url) {
					rightview.setText("");
					super.onPageFinished(view, url);
				}
			/** On Loading */
			@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}
			/** On loading resources */
			@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}
			/** On URL loading */
			@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean res=true;
					// Returning true keeps the WebView from loading the link. Once mControl is
					// set, such links are dropped with nothing started.
					if (url.startsWith("mradapp")) {
						if(!mControl)
						{
							Intent it = new Intent(CustomWebview.this, NowPlaying.class);
							it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			                it.setData(Uri.parse(url));
			                startActivity(it);
						}
		                
		            } else 
		            	res=super.shouldOverrideUrlLoading(view,url);
					
					return res;
				}
		   
		});
        Bundle extras = getIntent().getExtras(); 

    	// Without extras no page is loaded, and JavaScript is switched on only when one is.
    	if(extras != null)
    	{
    		String getUri = extras.getString("uri");
    		mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.loadUrl(getUri);
    	}
	}
	
	/** On Key */
	public boolean dispatchKeyEvent(KeyEvent event) { 

        // On back, focus is cleared and then requested again, so the WebView holds focus when the
        // event is passed on and its key listener can see it.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
        	mWebView.clearFocus();
      	    mWebView.requestFocus();
            break; 

        } 
        return super.dispatchKeyEvent(event);
    }
	
	/** Configuration change */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);        
    }
	
	/** Destroyed */
	@Override
		protected void onDestroy() {
			
			// History is cleared and the WebView destroyed before the activity's own teardown.
			mWebView.clearHistory();
			mWebView.destroy();
			super.onDestroy();
		}
	
	
}
