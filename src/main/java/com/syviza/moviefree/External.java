/*
 * Shows a web page inside the app: the address comes from the intent extra "url" and is loaded
 * into a WebView with JavaScript on and caching off. A progress dialog appears when each page
 * starts and is dismissed when it finishes. On a load error the WebView shows a short local HTML
 * notice instead. The back key steps through the WebView's history before leaving the activity,
 * and a tab bar and options menu navigate to the app's other screens.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

// Browser pane

public class External extends Activity {
	
	private static final String TAG = "External";

    // PROGRESS DIALOG
	private ProgressDialog myProgressDialog = null;
	
	/**
	 * Stays null when no "url" extra is given, in which case loadWeb loads nothing.
	 */
	private String strURL;  // initial URL
	private WebView webview;
	
	private FirebaseAnalytics mFirebaseAnalytics;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	Fabric.with(this, new Crashlytics());
    	mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);	
		setContentView(R.layout.external);
		setListeners();
		
    	// Pick up target URL
    	
    	Bundle extras = getIntent().getExtras();
    	// Both checks are needed because an activity started without extras gets null from
    	// getExtras().
    	if ( extras != null )
    		if ( extras.getString("url") != null )
    	    	strURL = extras.getString("url");

        loadWeb();
		
	}  
	
	/**
	 * Must run after setContentView, because it looks up the WebView. One progress dialog is
	 * created here and reused for every page start.
	 */
	void loadWeb() {
		
		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setIcon(R.drawable.dialog);
		myProgressDialog.setTitle("Movie Collection");
		myProgressDialog.setMessage("Loading...");
		
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load go to the network instead of using cached copies.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.setVerticalScrollbarOverlay(true);
		webview.setWebViewClient(new WebViewClient() {
			// Fires for each navigation inside the view, so the dialog reappears for every link
			// followed; failures to show it are ignored.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				try{
					myProgressDialog.show();
				} catch ( Exception e ) {
				}
			}
			public void onPageFinished(WebView view, String url) {
				if (myProgressDialog != null)
					if(myProgressDialog.isShowing())
						try { myProgressDialog.dismiss(); } catch ( Exception e ) {}
			}
			// Replaces the failed page with local HTML, loaded with a null base URL, so the user
			// sees a notice instead of the WebView's default error page.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				
				String summary = "<html><head><style type=text/css>body{background-color:#FFFFFF;color:#000000}</style></head><body>" +
						"<form action=''>" +
						"<div style='text-align:center;padding-top:130px;'>" +
						"Unable to connect to the server" +
						"<br />" +
						"<br />" +
						"Please try again later" +
						"</div></form>" +
						"</body></html>";
				webview.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null);

			}
		});
		
		// A null or empty address leaves the WebView blank with only the tab bar usable.
		if ( strURL != null && !strURL.equals("") ) 
			webview.loadUrl(strURL);		
		
		
	}

	private void setListeners() {
		
    	((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);
				
	}  

	/**
	 * As in the other screens, the second setFlags call replaces the first, so Main is started
	 * with only FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			switch(v.getId()) {
			
			case R.id.tab1:
				Intent myIntent1 = new Intent(External.this, Main.class);
				myIntent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				myIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent1);
				break;
			case R.id.tab2:
                Intent myIntent2 = new Intent(External.this, Search.class);
                myIntent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(myIntent2);
				break;
			case R.id.tab3:
                Intent myIntent3 = new Intent(External.this, Dashboard.class);
                myIntent3.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(myIntent3);
				break;
			case R.id.tab4:
                Intent myIntent4 = new Intent(External.this, Wishlist.class);
                myIntent4.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(myIntent4);
				break;

			}
			
		}
	};
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	
		 menu.add(0, 0, 0, "Home");
		 menu.add(0, 1, 0, "Settings");
		 menu.add(0, 2, 0, "Exit");
	        
		 return true;
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) { 
	
		 switch (item.getItemId()) { 
  
		 case 0:
			 Intent myIntent0 = new Intent(External.this, Main.class);
		     myIntent0.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		     myIntent0.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		     startActivity(myIntent0);
			 return true;          
		
		 case 1:
			 Intent myIntent1 = new Intent(External.this, Settings.class);
		     myIntent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		     startActivity(myIntent1);
			 return true;          
	        
		 // Exit sends mode=exit to Main and finishes this activity.
		 case 2:
			 Intent myIntentExit = new Intent(External.this, Main.class);
			 myIntentExit.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			 myIntentExit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	         myIntentExit.putExtra("mode", "exit");
	         startActivity(myIntentExit);
	         finish();
			return true;
		 }
		 
		 return false;
	} 
	 
	
	/**
	 * Back moves to the previous page while the WebView has history; only when it has none does
	 * the default handling close the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    if((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
	        webview.goBack();
	        return true;
	    }
	    
	     
	    return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Dismisses a showing progress dialog when the activity pauses; errors from dismiss are
	 * ignored.
	 */
	protected void onPause() {
		super.onPause();
				
		if ( myProgressDialog != null ) 
	        if(myProgressDialog.isShowing()) 
	        	try { myProgressDialog.dismiss(); } catch ( Exception e ) {}	
	}
	
    public void onDestroy() {	
    	
		if ( myProgressDialog != null ) 
	        if(myProgressDialog.isShowing()) 
	        	try { myProgressDialog.dismiss(); } catch ( Exception e ) {}	
		

    	super.onDestroy();
    }
	
	
}
