/*
 * Collects the name and email used to restore a movie backup, then hands them to ImportWeb. The
 * two fields are prefilled from the default SharedPreferences keys "nickname" and "email".
 * startImport checks them in order and shows one alert for the first empty field. When both are
 * filled it saves them back under the same keys and starts ImportWeb with them as extras. The tab
 * bar and the options menu navigate to the other screens, and any open alert is dismissed in
 * onPause and onDestroy.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ImportServer extends Activity { 

	////////////////////////////////////////////////////////////////////////////////
	private static final String TAG = "ImportServer";
	ProgressDialog myProgressDialog;
	private SharedPreferences prefs;
	/**
	 * Holds the most recently created validation alert, so the OK button, onPause and onDestroy
	 * can dismiss it; it stays null until a check first fails.
	 */
	private AlertDialog myAlertDialog = null;
	private EditText txtName;
	private EditText txtEmail;
	String strBody;
	String strName;
	String strEmail;
	/**
	 * Result of the current validation pass; startImport resets it to true on every press before
	 * the checks run.
	 */
	boolean bSuccess = false;
	

	//////////////////////////////////////////////////
	DbAdapter db = new DbAdapter(this);

	//////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature request below has to run before setContentView, or Android throws when
		// the feature is requested.
		super.onCreate(savedInstanceState);

		//////////////////////////////////////////////////
		// request to turn off title in window
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//Get an Analytics tracker and report this screen view
	    Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
	    // Sets the screen name on the tracker so that the view hit sent two lines below is
	    // recorded under it.
	    t.setScreenName("ImportServer");
	    t.enableAdvertisingIdCollection(true);
	    t.send(new HitBuilders.AppViewBuilder().build());
		//////////////////////////////////////////////////
		// Set data in the layout
		setContentView(R.layout.importserver);

		//Create the Relative Layout which represents the entire layout
		RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
		//Set the preferred look of the app: Theme, Background etc.
		App.getTheme(this, baselayout);

		//Get the activity ready to run
	    txtName = (EditText) findViewById(R.id.import_name);
	    txtEmail = (EditText) findViewById(R.id.import_email); 

	    // will hold the SharedPreferences
	    prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Returns the values saved by the last successful startImport, or an empty string on first
		// use.
		String strNickPref = prefs.getString("nickname", "");
		String strEmailPref = prefs.getString("email", "");
		txtName.setText(strNickPref);
		txtEmail.setText(strEmailPref);

		// Despite the variable name, this button starts the import.
		Button shareButton = (Button) findViewById(R.id.import_send);
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startImport();
			}
		});
		//////////////////////////////////////////////////
		// Set up click listener for all the buttons that need one
		setListeners();
	}

	//////////////////////////////////////////////////
	private void startImport()
	{	
		// Both fields are read fresh on each press, so any edits made since onCreate are used.
		strName = txtName.getText().toString();
		strEmail = txtEmail.getText().toString();
		strBody = "";
		bSuccess = true;
		
		// The name is checked first. Failing here sets bSuccess to false, which also skips the
		// email check, so at most one alert is shown per press.
		if (strName.equals(""))
		{
			bSuccess = false;
			//Show a message
			try{
				//Show a message
				myAlertDialog = new AlertDialog.Builder(ImportServer.this).create( );
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Restore Movies");
				myAlertDialog.setMessage("Please enter a Name");
			    myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
			    {
			      // OK only closes the alert; the user stays on this screen to fill in the field.
			      public void onClick(DialogInterface dialog, int whichButton)
			      {
				      //Check to see if it is showing
				      if (myAlertDialog.isShowing( ) )
				      {
					      //Close the dialog
					      myAlertDialog.dismiss( );
				      }
			      }  
			    } );

			    myAlertDialog.show( );
			}
			catch (Exception e) {
	        	Log.i("ItemEdit", e.getMessage() );
			}
		}  
		
		// Only reached as a real check when the name was non-empty; for example, name "Ann" with
		// an empty email shows only this alert.
		if (bSuccess && strEmail.equals(""))
		{
			bSuccess = false;
			//Show a message
			try{
				//Show a message
				myAlertDialog = new AlertDialog.Builder(ImportServer.this).create( );
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Restore Movies");
				myAlertDialog.setMessage("Please enter the email address you specified when exporting");
			    myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
	            {
	              public void onClick(DialogInterface dialog, int whichButton)
	              {
		              //Check to see if it is showing
		              if (myAlertDialog.isShowing( ) )
		              {
		              	try {
		    					//Close the dialog
		    					myAlertDialog.dismiss( );
		              	}
		              	catch (Exception e) {
		              	}
		              }
	              }  
	            } );

			    myAlertDialog.show( );
			}
			catch (Exception e) {
	        	Log.i("ItemEdit", e.getMessage() );
			}
		}
		
		// Reached only when both fields are non-empty.
		if (bSuccess)
		{
			//Save the new values
			SharedPreferences.Editor editor = prefs.edit();
			// Writing the values back makes the next onCreate prefill them. commit writes
			// synchronously, so the values are stored before ImportWeb starts.
			editor.putString("nickname", txtName.getText().toString());
			editor.putString("email", txtEmail.getText().toString());
			editor.commit();

			//Create the intent
			Intent i = new Intent(ImportServer.this, ImportWeb.class);

			//Pass the text values
			i.putExtra("nickname", strName);
			// ImportWeb reads these extras under the same "nickname" and "email" keys and
			// URL-encodes them itself.
			i.putExtra("email", strEmail);

			//Send to import activity
	    	startActivity(i);
		}
	}


	//////////////////////////////////////////////////
	@Override
    protected void onResume() {
		super.onResume();
    }


	//////////////////////////////////////////////////
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Only the Home tab adds CLEAR_TOP, so if Main is already in the back stack,
			// everything above it, including this screen, is finished. The other tabs push a new
			// screen on top.
			case R.id.tab1:
		    	Intent homeIntent = new Intent(ImportServer.this, Main.class);
		    	homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(homeIntent);
				break;
			case R.id.tab2:
				Intent myIntent = new Intent(ImportServer.this, Search.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);	    	
				break;
			case R.id.tab3:
		    	Intent toolsIntent = new Intent(ImportServer.this, Dashboard.class);
		    	toolsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	startActivity(toolsIntent);
				break;
			case R.id.tab4:
		    	Intent wishIntent = new Intent(ImportServer.this, Wishlist.class);
		    	wishIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	startActivity(wishIntent);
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
      
    	// The item ids 0, 1 and 2 must match the cases in onOptionsItemSelected.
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
		    	// Exit returns to Main with the stack cleared and passes mode=exit, then finishes
		    	// this screen as well.
		    	Intent exitIntent = new Intent( this, Main.class );
		    	exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	exitIntent.putExtra("mode","exit");
		    	startActivity(exitIntent);
		    	finish();
			    return true;
	    }
		
	    // Returning false for any other id lets the default menu handling continue.
	    return false;
	}
    
	//////////////////////////////////////////////////
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps the alert window from outliving the activity when the user leaves
		// while it is showing; any exception from dismiss is ignored.
		if( myAlertDialog != null && myAlertDialog.isShowing( ) )
		{
			try{
				myAlertDialog.dismiss( );
			}
			catch (Exception e) {
			}
		}
	}
	//////////////////////////////////////////////////
	@Override
	public void onDestroy() {
		// The dismissal is done before super.onDestroy for the same reason as in onPause.
		if( myAlertDialog != null && myAlertDialog.isShowing( ) )
		{
			try{
				myAlertDialog.dismiss( );
			}
			catch (Exception e) {
			}
		}
		super.onDestroy();
	}
}
