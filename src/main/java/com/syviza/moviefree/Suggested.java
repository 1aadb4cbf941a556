/*
 * Shows a server-hosted recommendations page in a WebView and passes the saved "theme" preference
 * as the t query parameter. onCreate records an analytics screen view, wires the tab buttons and
 * calls loadWeb. The WebViewClient hands each navigation to a URL starting with "http" to an
 * external ACTION_VIEW activity. It also shows the progress dialog when a page starts, dismisses
 * it when the page finishes, and swaps in a static message on load errors. ProxyBridge, registered
 * as "pBridge", lets page scripts open ItemEdit or WishEdit with a decoded name and UPC.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLDecoder;

public class Suggested extends Activity {

    private static final String TAG = "Suggested";

	private WebView webview;
	/**
	 * Must be created before the WebViewClient is set, because onPageStarted calls show on it with
	 * no null check.
	 */
	private ProgressDialog myProgressDialog = null;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        t.setScreenName("Suggested");
        t.enableAdvertisingIdCollection(true);
        // Sends one app-view hit per creation, with advertising ID collection turned on.
        t.send(new HitBuilders.AppViewBuilder().build());		

		setContentView(R.layout.suggested);
		
		// Must follow setContentView, because setListeners looks up the tab views by id.
		setListeners();
			
		loadWeb();
	}

	void loadWeb() {

		myProgressDialog = new ProgressDialog(this);		
		myProgressDialog.setIcon(R.drawable.dialog);
		myProgressDialog.setTitle("Movie Collection");
		myProgressDialog.setMessage("Retrieving Recommendations...");
		
		webview = (WebView) findViewById(R.id.webview);
		// Scripts must run for the page to call pBridge.
		webview.getSettings().setJavaScriptEnabled(true);
		// Every load bypasses the WebView cache, so the recommendations are fetched fresh.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setVerticalScrollbarOverlay(true);

		ProxyBridge pBridge = new ProxyBridge();
		// Page scripts reach this object by the name "pBridge".
		webview.addJavascriptInterface(pBridge, "pBridge");
		
		webview.setWebViewClient(new WebViewClient() {
			// open http links in an external viewer
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean bOverride = false;
				try {
					// "https" also starts with "http", so both schemes leave the app. Other
					// schemes return false and load inside the WebView.
					if (url.startsWith("http")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
						bOverride = true;
					}
				} catch (Exception ex) {
					Log.e(TAG, "error=" + ex.getMessage());
					// If starting the external viewer throws, the error is logged and the WebView
					// loads the URL itself.
					bOverride = false;
				}
				return bOverride;
			}			
			 @Override
			  public void onPageStarted(WebView view, String url, Bitmap favicon) {
			    super.onPageStarted(view, url, favicon);
			    // Shown each time a page starts loading; onPageFinished and the lifecycle methods
			    // dismiss it.
			    myProgressDialog.show();
			  }
			 @Override
			  public void onPageFinished(WebView view, String url) {
			    // Guarded so that a finish with no dialog showing, such as after onPause dismissed
			    // it, does nothing.
			    if (myProgressDialog != null && myProgressDialog.isShowing()) {
			    	myProgressDialog.dismiss();
			    }
			  }
			 @Override
		     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		         String htmldata = "<html><head><style type=text/css>body{background-color:#FFFFFF;color:#000000}</style></head><body><form action=''><div style='text-align:center;padding-top:130px;'>Unable to connect to the server<br /><br />Please try again later</div></form></body></html>";
		         // Replaces the failed page with a static white page saying the server could not
		         // be reached.
		         webview.loadDataWithBaseURL(null, htmldata, "text/html","UTF-8", null);
		     }
		});

		String strURL = "https://movieserver.example/movie/a102/";
		strURL = strURL + "suggested";
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Defaults to 0 when no theme is saved. For example, a stored 2 gives a URL ending in
		// "suggested?t=2".
		int intTheme = prefs.getInt("theme", 0);
		strURL = strURL + "?t=" + intTheme;
		
		webview.loadUrl(strURL);
	}

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
           // tab1 opens Main, and tab2 to tab4 open Search, Dashboard and Wishlist. Unknown ids
           // fall through without action.
           switch (v.getId()) {

           case R.id.tab1:
        	   {
        		   Intent myIntent = new Intent(Suggested.this, Main.class);
        		   myIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        		   myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		   startActivity(myIntent);
        	   }
               break;

           case R.id.tab2:
        	   {
        		   Intent myIntent = new Intent(Suggested.this, Search.class);
        		   myIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);        		   
        		   startActivity(myIntent);
        	   }
               break;
               
           case R.id.tab3:
        	   {
        		   Intent myIntent = new Intent(Suggested.this, Dashboard.class);
        		   myIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);   		   
        		   startActivity(myIntent);
        	   }
               break;

           case R.id.tab4:
        	   {
        		   Intent myIntent4 = new Intent(Suggested.this, Wishlist.class);
        		   myIntent4.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);      		           		   
        		   startActivity(myIntent4);
        	   }
               break;
           }
        }
    };
    
    /**
     * Points all four tab TextViews at the shared onClickListener.
     */
    private void setListeners() {
    	
  	   TextView tab1 = (TextView)findViewById(R.id.tab1);
  	   tab1.setOnClickListener(onClickListener);

  	   TextView tab2 = (TextView)findViewById(R.id.tab2);
  	   tab2.setOnClickListener(onClickListener);

  	   TextView tab3 = (TextView)findViewById(R.id.tab3);
  	   tab3.setOnClickListener(onClickListener);
  	   
  	   TextView tab4 = (TextView)findViewById(R.id.tab4);
  	   tab4.setOnClickListener(onClickListener);

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// These item ids, 0 to 2, are the cases in onOptionsItemSelected.
		menu.add(0, 0, 0,"Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bDone = false;
		Intent myIntent;
	    // Only ids 0 to 2 return true; any other item is reported as not handled.
	    switch(item.getItemId()) {
    		case 0:
			   myIntent = new Intent(this, Main.class);
			   myIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);      		  
			   myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			   startActivity(myIntent);     		   
	            bDone = true;
	            break;
    		case 1:
   			   myIntent = new Intent(this, Settings.class);
   			   myIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);   			   
   			   startActivity(myIntent);	            
	            bDone = true;
	            break;
	        case 2:
			   myIntent = new Intent(this, Main.class);
			   myIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);      		  
			   myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			   // Exit starts Main with mode=exit and then finishes this activity.
 			   myIntent.putExtra("mode", "exit");
			   startActivity(myIntent);	            
	            finish();
	            bDone = true;
		        break;
	    }
	    return bDone;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back moves through the WebView's history before falling back to the default behaviour.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
	    	webview.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			// Exceptions from dismiss are ignored, so the pause still completes.
			try { myProgressDialog.dismiss(); } catch(Exception e) {}
		}
	}

	@Override
	public void onDestroy() {
		// The dialog is dismissed before the superclass tears down the activity.
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			try { myProgressDialog.dismiss(); } catch(Exception e) {}
		}
		super.onDestroy();
	}
	
    /**
     * Callbacks exposed to page JavaScript through the "pBridge" name.
     */
    public class ProxyBridge {
        @JavascriptInterface
        public void two(String strItem, String strUPC) {
        	try {
        		String strDecoded = URLDecoder.decode(strItem, "UTF-8");
        		String strDecodedUPC = URLDecoder.decode(strUPC, "UTF-8");
    			Intent myIntent = new Intent(Suggested.this, ItemEdit.class);
    			myIntent.putExtra("name", strDecoded);
    			myIntent.putExtra("upc", strDecodedUPC);    			
    			startActivity(myIntent);
        	}
        	catch (Exception ex) {
        		Log.e(Suggested.TAG, ex.toString());
        	}
        }
        @JavascriptInterface
        public void three(String strItem, String strUPC) {
        	String strDecoded = "";
        	String strDecodedUPC = "";
        	try {
        		strDecoded = URLDecoder.decode(strItem, "UTF-8");
        		strDecodedUPC = URLDecoder.decode(strUPC, "UTF-8");
        	}
        	catch (Exception ex) {
        		// Both values revert together, so a failure on the UPC also discards an already
        		// decoded name.
        		strDecoded = strItem;
        		strDecodedUPC = strUPC;
        	}
            
        	try {
    			Intent myIntent = new Intent(Suggested.this, WishEdit.class);
    			myIntent.putExtra("name", strDecoded);
    			myIntent.putExtra("upc", strDecodedUPC);    			
    			startActivity(myIntent);
        	}
        	catch (Exception ex) {
        		Log.e(Suggested.TAG, ex.toString());
        	}
        }
    }
}
