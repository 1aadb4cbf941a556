/*
 * Shows the CSV export options, with field checkboxes and a delimiter spinner, inside the app's
 * themed layout and tab bar. Each of the three action buttons (email, save, attach) opens the same
 * dialog stating that export needs the full version, offering either to dismiss it or to open the
 * full version's store listing. The tabs and the options menu start the app's other screens, and
 * the Exit menu item asks Main to exit and finishes this screen.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class CsvExport extends Activity {
	private static final String TAG = "Csv";
	/**
	 * One checkbox per movie field offered for export; they are bound to their views in onCreate.
	 */
	CheckBox chkNote,chkName,chkRating,chkCategory,chkWatched,chkLoaned,chkBarcode,chkRunning,chkFormat;
	private Spinner chcDelimiter;
	/**
	 * Replaced with a new dialog each time showUpgrade runs; the button callbacks refer to the
	 * latest one.
	 */
	private AlertDialog myAlertDialog = null;
	private FirebaseAnalytics mFirebaseAnalytics;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //initialize fabric library
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", "Csv");
        
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        
        setContentView(R.layout.csvexport);
        
        //custom theme set in prefs
		App.getTheme(CsvExport.this,(RelativeLayout) findViewById(R.id.baselayout));
		
		// The shared tab listener is a field initialised when the instance is constructed, so it
		// is already non-null here even though it is declared further down.
		setListeners();
		
		chkName = (CheckBox) findViewById(R.id.chk_name);
		chkCategory = (CheckBox) findViewById(R.id.chk_category);
		chkRating = (CheckBox) findViewById(R.id.chk_rating);
		chkNote = (CheckBox) findViewById(R.id.chk_note);
		chkWatched = (CheckBox) findViewById(R.id.chk_watched);
		chkLoaned = (CheckBox) findViewById(R.id.chk_loaned);
		chkBarcode = (CheckBox) findViewById(R.id.chk_barcode);
		chkRunning = (CheckBox) findViewById(R.id.chk_running);
		chkFormat = (CheckBox) findViewById(R.id.chk_format);
		
		// The name box is disabled, so the user cannot change its checked state from the layout.
		chkName.setEnabled(false);
		
		chcDelimiter = (Spinner) findViewById(R.id.delimiter);
		// Spinner entries come from the delimiters array resource, with the platform's stock item
		// and drop-down layouts.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        	this, R.array.delimiters, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcDelimiter.setAdapter(adapter);
        
        Button btnEmail = (Button) findViewById(R.id.btn_email);
        Button btnSave = (Button) findViewById(R.id.btn_save);
        Button btnAttach = (Button) findViewById(R.id.btn_attach);
        
		// Email, save and attach each show the same upgrade dialog.
		btnEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showUpgrade();
			}
        	
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showUpgrade();
			}
			
		});
		
		btnAttach.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showUpgrade();
			}
			
		});

	}
	
	/**
	 * Builds and shows a fresh dialog on each call; the positive button dismisses it and the
	 * negative one opens the store listing.
	 */
	private void showUpgrade() {
		myAlertDialog = new AlertDialog.Builder(CsvExport.this).create();
		myAlertDialog.setIcon(R.drawable.dialog);
		myAlertDialog.setTitle("Not Available in Free Version");
		myAlertDialog.setMessage("CSV Export is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)\n\nNote: If you buy the full version, you don't need to re-enter your movies. Just backup your movies from the free version under Tools and restore them in the paid version.");
		myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses only if the dialog is still showing.
				if (myAlertDialog.isShowing()) {
					myAlertDialog.dismiss();
				}
			}
			
		});
		myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A market: URI for the full version's package, opened with ACTION_VIEW.
				intent.setData(Uri.parse("market://details?id=com.syviza.movie"));
				startActivity(intent);
				
			}

		});
		myAlertDialog.show();
	}
    
    /**
     * Binds all four tab views to one listener, which picks the target screen by view id.
     */
    private void setListeners(){
        
        TextView tab1 = (TextView) findViewById(R.id.tab1);
        TextView tab2 = (TextView) findViewById(R.id.tab2);
        TextView tab3 = (TextView) findViewById(R.id.tab3);
        TextView tab4 = (TextView) findViewById(R.id.tab4);
        
        tab1.setOnClickListener(onClickListener);
        tab2.setOnClickListener(onClickListener);
        tab3.setOnClickListener(onClickListener);
        tab4.setOnClickListener(onClickListener);
        
    }
    
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        // Shared across clicks; each click replaces it before starting the activity.
        Intent i;
        @Override
        public void onClick(View v) {
        	
        switch (v.getId()) {
            case R.id.tab1:
                i = new Intent(CsvExport.this,Main.class);  
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Only the Main tab adds CLEAR_TOP, so returning home drops the screens stacked
                // above Main.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
        
        case R.id.tab2:
                i = new Intent(CsvExport.this,Search.class);  
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                break;
                
        case R.id.tab3:
                i = new Intent(CsvExport.this,Dashboard.class);  
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                break;
                
        case R.id.tab4:
                i = new Intent(CsvExport.this,Wishlist.class);  
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                break;
                
        }
        
        }
        
    };
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//create menu		
		menu.add(0, 0, 0, "Home");
		// Ids 0, 1 and 2 must match the cases in onOptionsItemSelected.
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//handle menu
		Intent i;
		switch (item.getItemId()) { 
		case 0:
			//Home
			i = new Intent(CsvExport.this,Main.class);  
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		case 1:
			i = new Intent(CsvExport.this,Settings.class);  
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			return true;
		case 2:
			//Exit
			i = new Intent(CsvExport.this,Main.class);  
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("mode","exit");
			startActivity(i);
			// Finishes this screen after asking Main, via the "exit" mode extra, to exit.
			this.finish();
			return true;
		}

		return false;

	}
    
}
