package com.syviza.moviefree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class ImportWeb extends Activity { 
	
    ////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "ImportWeb";


	////////////////////////////////////////////////////////////////////////////////
	private WebView webview;
	private ProgressDialog myProgressDialog = null;
	DbAdapter mDbHelper;
    private String Android_ID = "";
	String mNickname = "";
	String mID = "";
	private String mEmail = "";
	private boolean bSuccess = true;
	boolean bClicked = false;
	String strPassed = "";
	int intCount = 0;
	int intCountWish = 0;
	
    ////////////////////////////////////////////////////////////////////////////////
    // Called with the activity is first created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //////////////////////////////////////////////////
        //request to turn off title in window
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	    //Get an Analytics tracker and report this screen view
	    Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
	    t.setScreenName("ImportWeb");
	    t.enableAdvertisingIdCollection(true);
	    t.send(new HitBuilders.AppViewBuilder().build());
	    
    	//////////////////////////////////////////////////
        // Set data in the layout
        setContentView(R.layout.importweb);

        //////////////////////////////////////////////////
        // Create an instance of the database so we can use it
        mDbHelper = new DbAdapter(this);

        //////////////////////////////////////////////////
		// Set up click listener for all the buttons that need one
		setListeners();

		//////////////////////////////////////////////////
		//Get parameters from intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	mNickname = extras.getString("nickname");
        	mEmail = extras.getString("email");
        }
        
    	//////////////////////////////////////////////////
		//Load the webview
		loadWeb();
    }
    
	
	//////////////////////////////////////////////////
	void loadWeb() 
	{	
		//Create the Progress Dialog
		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setIcon(R.drawable.dialog);
		myProgressDialog.setTitle("Movie Collection");
		myProgressDialog.setMessage("Contacting Movie Server...");
    	
        //find the webView
        webview = (WebView) findViewById(R.id.webview);

        //enable JavaScript in webView
        webview.getSettings().setJavaScriptEnabled(true);   
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);   

        //add a bridge  
	    ProxyBridge pBridge = new ProxyBridge();
	    webview.addJavascriptInterface(pBridge, "pBridge"); 
		
		//Keep all clicks in original webview
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
		         
				//Show a Progress Dialog
				try {
					myProgressDialog.show();
				} catch(Exception e) {
				}
			        
			}

			@Override
			public void onPageFinished(WebView view, String url) {
		         
				//Dismiss any progress dialog
				if( myProgressDialog.isShowing( ) )
				{
					try{
						//Close the Progress Dialog
						myProgressDialog.dismiss( );
					}
					catch (Exception e) {
					}
				}
			        
			}
			
			@Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				String htmldata="<html><head><style type=text/css>body{background-color:#FFFFFF;color:#000000}</style></head><body><form action=''><div style='text-align:center;padding-top:130px;'>Unable to connect to the server";
	            htmldata+="<br /><br />Please try again later</div></form></body></html>";
	            
	            webview.loadDataWithBaseURL(null, htmldata, "text/html", "UTF-8", null);
	        }
		});

		//setup the url we will use
		String strURL = "https://movies.example/movie/a102/";

    	//get the unique device id so we can check to see if the request is valid
		try {
			// Retrieve a unique id 
	        Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
		catch (Exception e) {
			Android_ID = "id_not_found";
		}
		
		//Send it all as an encoded form parameter
		try {
			mNickname = URLEncoder.encode(mNickname, "UTF-8");
		}
		catch(Exception e) {
			Log.e("History", "decoding error" + mNickname);
		}
		try {
			mEmail = URLEncoder.encode(mEmail, "UTF-8");
		}
		catch(Exception e) {
			Log.e("History", "decoding error" + mEmail);
		}
		strURL = strURL + "import?key=" + Android_ID + "&version=" + Main.VERSION + "&nickname=" + mNickname + "&email=" + mEmail;

		//load the url
		webview.loadUrl(strURL);
	}

	
	//////////////////////////////////////////////////
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab1:
		    	Intent homeIntent = new Intent(ImportWeb.this, Main.class);
		    	homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(homeIntent);
				break;
			case R.id.tab2:
				Intent myIntent2 = new Intent(ImportWeb.this, Search.class);
				myIntent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent2);
				break;
			case R.id.tab3:
		    	Intent myIntent = new Intent(ImportWeb.this, Dashboard.class);
		    	myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	startActivity(myIntent);
				break;
			case R.id.tab4:
		    	Intent myIntent4 = new Intent(ImportWeb.this, Wishlist.class);
		    	myIntent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	startActivity(myIntent4);
				break;
			}
		}
	};
	
	
	//////////////////////////////////////////////////
	// Method to setup listeners for all the buttons
	private void setListeners() {
       TextView tab1 = (TextView) findViewById(R.id.tab1);
       tab1.setOnClickListener(onClickListener);
       
       TextView tab2 = (TextView) findViewById(R.id.tab2);
       tab2.setOnClickListener(onClickListener);
        
       TextView tab3 = (TextView) findViewById(R.id.tab3);
       tab3.setOnClickListener(onClickListener);

       TextView tab4 = (TextView) findViewById(R.id.tab4);
       tab4.setOnClickListener(onClickListener);
	}

	//////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      
    	menu.add( 0, 0, 0, "Home" );
    	menu.add( 0, 1, 0, "Settings"  );
    	menu.add( 0, 2, 0, "Exit"  );

    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		switch ( item.getItemId() )
		{
			case 0:
		    	Intent homeIntent = new Intent( this, Main.class );
		    	homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(homeIntent);
			    return true;

			case 1:
		    	Intent settingsIntent = new Intent( this, Settings.class );
		    	settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	startActivity(settingsIntent);
			    return true;

			case 2:
		    	Intent exitIntent = new Intent( this, Main.class );
		    	exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	exitIntent.putExtra("mode","exit");
		    	startActivity(exitIntent);
		    	finish();
			    return true;
    	}

		return false;
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
        	webview.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }


	//////////////////////////////////////////////////
	@Override
	protected void onPause() {
		super.onPause();
		if( myProgressDialog != null && myProgressDialog.isShowing( ) )
		{
			try{
				myProgressDialog.dismiss( );
			}
			catch (Exception e) {
			}
		}
	}
	//////////////////////////////////////////////////
	@Override
	public void onDestroy() {
		if( myProgressDialog != null && myProgressDialog.isShowing( ) )
		{
			try{
				myProgressDialog.dismiss( );
			}
			catch (Exception e) {
			}
		}
		super.onDestroy();
	}

    ////////////////////////////////////////////////////////////////////////////////
    // Create a new bridge class for imports
    
    /* An instance of this class will be registered as a JavaScript interface */
    public class ProxyBridge
    {
        /* API 17 and above requires this annotation */
        @JavascriptInterface
        public void three(final String strID, final String strNickname)
        {
        	//the page calls this on its bridge thread; the dialog, toasts and screens belong on the UI thread
        	runOnUiThread(new Runnable() { public void run() {
        	mID = strID;
        	mNickname = strNickname;
			//Create the Progress Dialog
			myProgressDialog = new ProgressDialog(ImportWeb.this);
			myProgressDialog.setIcon(R.drawable.dialog);
			myProgressDialog.setTitle("Movie Collection");
			myProgressDialog.setMessage("Importing Movies...");

			//Show a Progress Dialog
			try {
				myProgressDialog.show();
			} catch(Exception e) {
			}
				
	        /* Report the result back through the handler from a background thread */
        	final Handler uiThreadCallback = new Handler();
        	final Runnable runInUIThread = new Runnable() {
			    public void run() {
			    	//Dismiss the progress dialog
			    	if (myProgressDialog.isShowing()) {
			    		try {
			    			myProgressDialog.dismiss();
			    		} catch (Exception e) {
			    		}
			    	}

			    	if (bSuccess) {
			    		//Show how many movies were imported
			    		String message = "Imported " + intCount;
			    		if (intCount == 1) {
			    			message = message + " movie\n";
			    		} else {
			    			message = message + " movies\n";
			    		}
			    		if (intCountWish == 1) {
			    			message = message + intCountWish + " wish list movie\n";
			    		} else {
			    			message = message + intCountWish + " wish list movies\n";
			    		}
			    		Toast msg = Toast.makeText(ImportWeb.this, message, Toast.LENGTH_LONG);
			    		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset());
			    		msg.show();

			    		//open collection to see imports
			    		Intent homeIntent = new Intent(ImportWeb.this, Main.class);
			    		homeIntent.putExtra("WithinApp", "true");
			    		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		startActivity(homeIntent);
			    	} else {
			    		Toast msg = Toast.makeText(ImportWeb.this,
			    				"Unable to import.\nPlease email help@movies.example for assistance.", Toast.LENGTH_LONG);
			    		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
			    		msg.show();
			    	}
			    }  
        	};

        	new Thread()
        	{
        		public void run()
        		{
        			//fetch the chosen backup and add each movie and wish list movie not already here
        			try {
        				URL url = new URL("https://movies.example/movie/a102/restore?key=" + Android_ID + "&version=" + Main.VERSION
        						+ "&nickname=" + URLEncoder.encode(mNickname, "UTF-8") + "&email=" + mEmail + "&mode=restore&restore_id=" + mID);
        				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        				String input;
        				while ((input = in.readLine()) != null) {
        					strPassed += input;
        				}
        				in.close();
        				String[] strSliced = URLDecoder.decode(strPassed, "UTF-8").split("<==================>", -1);
        				mDbHelper.open();
        				for (String strRecord : strSliced[0].split("\\|")) {
        					String[] p = strRecord.split("~", -1);
        					if (p.length >= 16 && mDbHelper.lastUpdated(p[2]) == 0) {
        						mDbHelper.createNote(URLDecoder.decode(p[1], "UTF-8"), p[2], Integer.parseInt(p[3]), Float.parseFloat(p[4]),
        								Integer.parseInt(p[5]), Integer.parseInt(p[6]), p[7], Integer.parseInt(p[8]), p[9], p[10],
        								Integer.parseInt(p[11]), Integer.parseInt(p[12]), p[13], Integer.parseInt(p[14]), p[15], at(p, 16), at(p, 17));
        						intCount++;
        					}
        				}
        				mDbHelper.close();
        				WishDb wishDb = new WishDb(ImportWeb.this);
        				wishDb.open();
        				for (String strRecord : strSliced.length > 1 ? strSliced[1].split("\\|") : new String[0]) {
        					String[] p = strRecord.split("~", -1);
        					if (p.length >= 8 && wishDb.lastUpdated(p[2]) == 0) {
        						wishDb.createNote(URLDecoder.decode(p[1], "UTF-8"), p[2], Integer.parseInt(p[3]), Float.parseFloat(p[4]),
        								Integer.parseInt(p[5]), Integer.parseInt(p[6]), p[7], at(p, 8), at(p, 9), at(p, 10));
        						intCountWish++;
        					}
        				}
        				wishDb.close();
        			} catch (Exception e) {
        				Log.e(TAG, "import error: " + e.toString());
        				bSuccess = false;
        			}
        			uiThreadCallback.post(runInUIThread);
        		}
        	}.start();
        	}});
        }
    }

    //a field of a backup record; older versions send fewer fields
    private static String at(String[] p, int i) {
    	return i < p.length ? p[i] : "";
    }

}
