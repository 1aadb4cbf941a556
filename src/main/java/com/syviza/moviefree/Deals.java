/*
 * Shows a deals web page inside a WebView, with four bottom tabs and an options menu that lead to
 * other screens. onCreate sends an analytics screen view, sets the layout, wires the tabs through
 * one shared click listener, then loadWeb points the WebView at ImpulseNet.mUrl. Links tapped in
 * the page open outside the app through ACTION_VIEW, and a load error closes the screen. The page
 * can call closeAd through the JavaScript bridge to blank itself. A progress dialog still showing
 * is dismissed on pause and on destroy.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Deals extends Activity {

	/**
	 * Screen name attached to the analytics view hit sent in onCreate.
	 */
	private static final String TAG = "Deals";
    private WebView webView;

    /**
     * Checked in onPause and onDestroy, which dismiss it only when it is set and showing.
     */
    private ProgressDialog myProgressDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
		t.setScreenName(TAG);
		t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());
        setContentView(R.layout.deals);
        // setListeners and loadWeb both look views up by id, so they can only run after the layout
        // is set.
        setListeners();
        loadWeb();

	}
	
	void loadWeb() {
		
		webView = (WebView) findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
        // Passing true also drops cached files on disk, so each visit fetches the page again
        // rather than reusing a stored copy.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        ProxyBridge pBridge = new ProxyBridge();
        // Exposes the ProxyBridge instance to page scripts as the global pBridge, so the page can
        // call pBridge.closeAd(); on API 17 and later only @JavascriptInterface methods are
        // reachable.
        webView.addJavascriptInterface(pBridge, "pBridge");

        webView.setWebViewClient(new WebViewClient() {
           // Every navigation the page starts is handed to whatever app handles ACTION_VIEW for
           // that URL. Returning true stops the WebView from loading the URL itself, so the deals
           // page stays in place. If no app matches, the tap is dropped.
           @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException e) {
                    // no app takes this link
                }
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Shows the WebView once a page has finished loading.
                view.setVisibility(View.VISIBLE);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // A load error closes the screen instead of showing an error page.
                finish();
            }
        });
        
        webView.loadUrl(ImpulseNet.mUrl);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled (false);		
		
	}
	
	/**
	 * One listener serves all four tabs and picks the target screen from the clicked view's id;
	 * any other id does nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            switch (v.getId()) {
            	case R.id.tab1:
                    Intent Myintent1 = new Intent(Deals.this, Main.class);
                    Myintent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // CLEAR_TOP returns to a Main already in the task and closes the screens above
                    // it, instead of stacking a new Main.
                    Myintent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(Myintent1);
                    break;
            	case R.id.tab2:
                    Intent Myintent2 = new Intent(Deals.this, Search.class);
                    Myintent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(Myintent2);
                    break;
            	case R.id.tab3:
                    Intent Myintent3 = new Intent(Deals.this, Dashboard.class);
                    Myintent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(Myintent3);
                    break;
            	case R.id.tab4:
                    Intent Myintent = new Intent(Deals.this, Wishlist.class);
                    Myintent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(Myintent);
                    break;
            }
        }
    };
    
    private void setListeners() {
   	 // home
        TextView tab1 = (TextView) findViewById(R.id.tab1);
        tab1.setOnClickListener(onClickListener);
        // search
        TextView tab2 = (TextView) findViewById(R.id.tab2);
        tab2.setOnClickListener(onClickListener);
        // dashboard
        TextView tab3 = (TextView) findViewById(R.id.tab3);
        tab3.setOnClickListener(onClickListener);
        // wishlist
        TextView tab4 = (TextView) findViewById(R.id.tab4);
        tab4.setOnClickListener(onClickListener);

    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the values matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, 0, "Home");
		menu.add(Menu.NONE, 1, 0, "Settings");
		menu.add(Menu.NONE, 2, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent Myintent;
		
		switch (item.getItemId()) {
		case 0:
			// HOME
			Myintent = new Intent(Deals.this, Main.class);
			Myintent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(Myintent);
			break;
		case 1:
			// Settings
			Myintent = new Intent(Deals.this, Settings.class);
			Myintent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(Myintent);
			break;
		case 2:
			// EXIT
			Myintent = new Intent(Deals.this, Main.class);
			Myintent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Main is reached with the stack above it cleared and gets mode=exit; this screen also
			// finishes itself.
			Myintent.putExtra("mode", "exit");
			startActivity(Myintent);
			finish();
			break;
		default:
			// Returning false lets the system handle items not added in onCreateOptionsMenu.
			result = false;
			break;
		}

		return result;
	}

    @Override
    protected void onPause()
    {
        super.onPause();
        if (myProgressDialog != null){
            if (myProgressDialog.isShowing()){
                // dismiss can throw when the window is already gone; that failure is ignored.
                try {
                    myProgressDialog.dismiss();
                } catch (Exception e) {
                    // nothing
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (myProgressDialog != null){
            if (myProgressDialog.isShowing()){
                try {
                    myProgressDialog.dismiss();
                } catch (Exception e) {
                    // nothing
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Object handed to page scripts as pBridge; its methods are called on a WebView background
     * thread, not the UI thread.
     */
    public class ProxyBridge {
        @JavascriptInterface
        public void closeAd()
        {
            // Black page with an empty body, loaded with no base URL or history URL, replacing
            // whatever the page showed.
            final String htmldata = "<html><head>"
                    +"<style type=text/css>body{background-color:#000000;color:#000000}"
                    +"</style></head><body></body></html>";
            // the page calls this on its bridge thread; the WebView takes calls on the UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadDataWithBaseURL(null, htmldata, "text/html", "UTF-8", null);
                }
            });

        }
    }

}
