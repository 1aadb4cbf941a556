/*
 * Shows the ad HTML passed in the "html" extra in a WebView on a black full-screen layout. The
 * view stays hidden until its page finishes loading. Any link the page tries to open is handed to
 * another app through ACTION_VIEW instead of loading in place. A load error ends the screen, and
 * the page's script can also end it by calling pBridge.closeAd().
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class ImpulseAd extends Activity {
  
	private static final String TAG = "TealDeal";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout contentView = new LinearLayout(this);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.setBackgroundColor(Color.BLACK);
		setContentView(contentView);
  
		//Webview
		WebView webView = new WebView(this);

		Bundle bundle = getIntent().getExtras();
		String html = bundle.getString("html");

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);

		//add a bridge 
	    ProxyBridge pBridge = new ProxyBridge();
	    webView.addJavascriptInterface(pBridge, "pBridge"); 
		webView.setWebViewClient(new WebViewClient() {
        
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Log.e(TAG,"url="+url);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG,"no app for "+url);
				}
				// Returning true stops the WebView from loading the URL itself, even when no app
				// could handle it.
				return true;
			}
          
			@Override
			public void onPageFinished(final WebView view, final String url) {
				view.setVisibility(View.VISIBLE);
			}
          
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e(TAG,"error"+description);
				finish();
			}
	    });

		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// The view stays GONE until onPageFinished makes it visible, so a half-drawn ad is never
		// shown.
		webView.setVisibility(View.GONE);
		contentView.addView(webView);
	}
  
	public class ProxyBridge {
		/* API 17 and above requires this annotation */
		@JavascriptInterface
		public void closeAd() {
			finish();
		}
	}

}
