/*
 * Runs a batch barcode-import screen: each scan result arrives in onActivityResult, which stores
 * the code in upc, starts a background thread to fetch a reply from a movie server, and posts a
 * UI-thread Runnable to act on that reply. A reply of a title adds a record unless the barcode is
 * already counted in the database. A "notfound" reply reveals a name field so the user can add the
 * movie by hand or skip it. Running totals of added and skipped movies are shown in the header,
 * and each step is appended to a scrolling log. The scan button's listener is replaced after each
 * outcome to match the next expected action.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class Bulk extends Activity {
	private static final String TAG = "Bulk";
	Button btnScan;
	Button btnDone;
	Button btnAdd;
	TextView txtLog;
	TextView txtHeader;
	TextView lblName;
	EditText txtName;
	ScrollView scroller;
	/**
	 * Last scanned code; the lookup thread, the duplicate check and the manual add all read it, so
	 * a new scan replaces the code a pending manual add would use.
	 */
	private String upc = "";
	private ProgressDialog myProgressDialog = null;
	/**
	 * Written by the lookup thread and read by the posted Runnable only after the post, so the
	 * reply is complete when the UI reads it.
	 */
	private String strReturn = "";
	private int intAdded = 0;
	private int intSkipped = 0;
	DbAdapter mDbHelper;
	/**
	 * Read once in onCreate from the "format" preference (default 0) and stored on every record
	 * this screen creates.
	 */
	private int intFormat = 0;
	
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bulk);
		
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", "Bulk");
		
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	    
	    //custom theme set in prefs
		App.getTheme(Bulk.this,(RelativeLayout) findViewById(R.id.baselayout));
		
		mDbHelper = new DbAdapter(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		intFormat = prefs.getInt("format", 0);
		
		btnScan = (Button) findViewById(R.id.btn_scan);
		btnDone = (Button) findViewById(R.id.btn_done);
		btnAdd = (Button) findViewById(R.id.btn_add);
		txtLog = (TextView) findViewById(R.id.txt_log);
		txtHeader = (TextView) findViewById(R.id.header);
		scroller = (ScrollView) findViewById(R.id.scroll);
		lblName = (TextView) findViewById(R.id.lbl_name);
		txtName = (EditText) findViewById(R.id.txt_name);
		
		// Manual add, reachable only after a "notfound" reply makes this button visible; the typed
		// name is saved as entered, with no check for empty text.
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String strName = txtName.getText().toString();
				mDbHelper.open();
				String uuid = UUID.randomUUID().toString();
				// Pairs the typed name with the code from the most recent scan.
				mDbHelper.createNote(strName, uuid, 0, 0, "", -1, upc, "", -1, intFormat, "", 0, "", "", "");
				mDbHelper.close();
				txtLog.append("\nSuccessfully added: " + strName + "\n");
				intAdded++;
				txtHeader.setText("Movies added: " + intAdded + "  Movies skipped: " + intSkipped);
				scrollDown();
				btnAdd.setVisibility(View.INVISIBLE);
				lblName.setVisibility(View.INVISIBLE);
				txtName.setVisibility(View.INVISIBLE);
				txtName.setText("");
				btnScan.setText("Scan Another");
				// Replaces the "Skip & Scan New" listener, so the next scan press does not count
				// this movie as skipped.
				btnScan.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							IntentIntegrator integrator = new IntentIntegrator(Bulk.this);
							integrator.setTargetApplications(
									IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
							integrator.initiateScan();
						} catch(Exception e) {
							Toast toast = Toast.makeText(Bulk.this, "Error loading Barcode Scanner", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, (toast.getXOffset() / 2), (toast.getYOffset() / 2));
							toast.show();
						}
					}

				});
			}
			
		});

		btnScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					IntentIntegrator integrator = new IntentIntegrator(Bulk.this);
					integrator.setTargetApplications(
							IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
					integrator.initiateScan();
				} catch(Exception e) {
					Toast toast = Toast.makeText(Bulk.this, "Error loading Barcode Scanner", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, (toast.getXOffset() / 2), (toast.getYOffset() / 2));
					toast.show();
				}
			}
			
		});
		
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Bulk.this,Main.class);  
				// CLEAR_TOP returns to an existing Main and removes this screen from the back
				// stack.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled scan is ignored and leaves the screen as it was.
		if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode != RESULT_CANCELED) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode,intent);
			if (scanResult != null) {
				// The code later checks for null before logging upc, so a result without contents
				// is allowed for.
				upc = scanResult.getContents();

				//start progress dialog
				myProgressDialog = new ProgressDialog(Bulk.this);
				myProgressDialog.setIcon(R.drawable.barcode);
				myProgressDialog.setTitle("Looking up barcode");
				myProgressDialog.setMessage("Contacting Movie Server...");
				// Showing the dialog sits in a try so a failure to show it does not stop the
				// lookup.
				try {
					myProgressDialog.show();
				} catch(Exception e) {
				}
				// Created here on the UI thread, so anything posted to it runs on the main thread,
				// where views may be touched.
				final Handler uiThreadCallback = new Handler();
				final Runnable runInUIThread = new Runnable() {
					public void run() {
						if (myProgressDialog != null && myProgressDialog.isShowing()) {
							try {
								myProgressDialog.dismiss();
							} catch(Exception e1) {
							}
						}

						// Removes the trailing newline the reader loop adds to every line; for
						// example, a reply of "notfound\n" becomes "notfound" and matches below.
						strReturn = strReturn.trim();
						if (strReturn.equals("notfound")) {
							txtLog.append("\nMovie not found");
							scrollDown();
							btnAdd.setVisibility(View.VISIBLE);
							lblName.setVisibility(View.VISIBLE);
							txtName.setVisibility(View.VISIBLE);
							btnScan.setText("Skip & Scan New");
							btnScan.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Counts a skip only while the manual-add form is visible,
									// i.e. after a "notfound" reply that was not then added by
									// hand.
									if (btnAdd.getVisibility() == View.VISIBLE) {
										txtLog.append("\nSkipped\n");
										scrollDown();
										intSkipped++;
										txtHeader.setText("Movies added: " + intAdded + "  Movies skipped: " + intSkipped);
									}
									btnAdd.setVisibility(View.INVISIBLE);
									lblName.setVisibility(View.INVISIBLE);
									txtName.setVisibility(View.INVISIBLE);
									txtName.setText("");
									IntentIntegrator integrator = new IntentIntegrator(Bulk.this);
									integrator.setTargetApplications(
											IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
									integrator.initiateScan();
								}

							});
						} else if (strReturn.equals("nonetwork")) {
							txtLog.append("\nUnable to connect to movie server\n");
							scrollDown();
						} else if (strReturn.equals("error")) {
							txtLog.append("\nError looking up barcode\n");
							scrollDown();
						} else {
							try {
								txtLog.append("\nMovie found: " + strReturn);
								mDbHelper.open();
								Cursor c = mDbHelper.getCountBarcode(upc);
								boolean found = false;
								// Reads the first column of each row as a count; any row above
								// zero marks the barcode as already stored.
								if (c.moveToFirst()) {
									do {
										int intCount = c.getInt(0);
										if (intCount > 0) {
											txtLog.append("\nNOT ADDED. This movie has already been added to your collection.\n");
											scrollDown();
											intSkipped++;
											txtHeader.setText("Movies added: " + intAdded + "  Movies skipped: " + intSkipped);
											found = true;
										}
									} while (c.moveToNext());
								}
								c.close();
								mDbHelper.close();
								// Adds the movie only when no row showed an existing copy;
								// otherwise the skip was already counted above.
								if (!found) {
									//add movie
									mDbHelper.open();
									String uuid = UUID.randomUUID().toString();
									mDbHelper.createNote(strReturn, uuid, 0, 0, "", -1, upc, "", -1, intFormat, "", 0, "", "", "");
									mDbHelper.close();
									txtLog.append("\nSuccessfully added\n");
									intAdded++;
									txtHeader.setText("Movies added: " + intAdded + "  Movies skipped: " + intSkipped);
									scrollDown();
								}
								btnScan.setText("Scan Another");
								btnScan.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										IntentIntegrator integrator = new IntentIntegrator(Bulk.this);
										integrator.setTargetApplications(
												IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
										integrator.initiateScan();
									}

								});
							} catch (Exception e1) {
								strReturn = "error";
							}
						}
					}
				};

				// The network read runs off the main thread; its result reaches the UI only
				// through uiThreadCallback.
				new Thread() {
					public void run() {
						URL moviePath = null;
						try {
							// The request carries the app version and the scanned code as query
							// parameters.
							moviePath = new URL("http://moviedb.example/movie/a102/barcode?v=" + Main.VERSION + "&code=" + upc);
							BufferedReader input = new BufferedReader(new InputStreamReader(moviePath.openStream()),1024);

							String strLine;

							strReturn = "";
							while ((strLine = input.readLine()) != null)
							{
								// Joins every line with a newline, so a multi-line reply survives
								// until the trim above.
								strReturn = strReturn + strLine + "\n";
							}
							input.close();
						} catch(MalformedURLException e) {
							Log.i("ItemEdit","malformedexception=" + e.getMessage());
							strReturn = "error";
						} catch(IOException e) {
							Log.i("ItemEdit","ioexception=" + e.getMessage());
							// Any I/O failure, including a failed connection, is reported as
							// "nonetwork".
							strReturn = "nonetwork";
						}
						// Posted after success or a caught exception, so the dialog is dismissed
						// in either case.
						uiThreadCallback.post(runInUIThread);
					}
				}.start();
				// Appears before any result message, because the posted Runnable cannot run until
				// this callback returns to the main thread.
				if (upc != null) {
					txtLog.append("\nScanned bar code: " + upc);
				}
			}
		}		
	}
	
	void scrollDown() {
		// Posted so the scroll happens after the appended text has been laid out; scrolling at
		// once could stop short of the new last line.
		scroller.post(new Runnable() {
		    public void run() {
		        scroller.fullScroll(ScrollView.FOCUS_DOWN);
		    }
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//create menu		
		menu.add(0, 0, 0, "Home");
		// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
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
			i = new Intent(Bulk.this,Main.class);  
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		case 1:
			i = new Intent(Bulk.this,Settings.class);  
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			return true;
		case 2:
			//Exit
			i = new Intent(Bulk.this,Main.class);  
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Main receives mode "exit", and this screen finishes itself as well.
			i.putExtra("mode","exit");
			startActivity(i);
			this.finish();
			return true;
		}

		return false;

	}
}
