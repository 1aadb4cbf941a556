/*
 * Backs up the local movie collection and wish list to a remote server with an HTTP POST. The
 * screen pre-fills name and email from shared preferences. The send button runs startExport, which
 * requires both fields, saves them back, shows a progress dialog and starts a worker thread. That
 * thread reads every movie and wish row into '~'-separated, '|'-terminated text and posts it with
 * the device id, counts and confirm flag. It records the outcome in fields, then a Handler made on
 * the UI thread runs a Runnable that shows the result and turns the send button into a back
 * button.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ExportServer extends Activity {

	private static final String TAG = "ExportServer";
	ProgressDialog myProgressDialog;
	private EditText txtName;
	private EditText txtEmail;

	/**
	 * Reset to true on each startExport call; an empty name or email sets it false and no upload
	 * starts.
	 */
	private boolean bSuccess = false;
	/**
	 * Written by the worker thread and read by the UI runnable only after the worker posts it.
	 */
	private boolean bExported = false;
	private String Android_ID = "";
    /**
     * Constructed with this activity when the instance is created; opened and closed inside the
     * worker thread for each export.
     */
    DbAdapter db = new DbAdapter(this);
    /**
     * Reset in startExport, incremented once per movie row and sent as count.
     */
    private int intCount = 0;
    /**
     * Incremented once per wish list row and sent as wishcount.
     */
    private int intCountWish = 0;
    private AlertDialog myAlertDialog = null;
    /**
     * After a response, holds its status line; after an exception, the exception text shown under
     * "Unable to export".
     */
    private String strError = "";
    String strName;
    String strEmail;
    String strBody;
	/**
	 * Set from the checkbox just before each send: "1" when checked, "0" when not.
	 */
	private String strConfirm = "1";
    private CheckBox chkConfirm;
    private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
		t.setScreenName(TAG);
		t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());

        setContentView(R.layout.exportserver);
        RelativeLayout baselayout = (RelativeLayout) this
            .findViewById(R.id.baselayout);
        App.getTheme(this, baselayout);

        txtName = (EditText) findViewById(R.id.export_name);
        txtEmail = (EditText) findViewById(R.id.export_email);
        chkConfirm = (CheckBox) findViewById(R.id.chkConfirm);

        // Default shared preferences; read here for the pre-fill and written back in startExport.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Values saved by the last export that passed validation; empty when none was saved yet.
		String strNickPref = prefs.getString("nickname", "");
		String strEmailPref = prefs.getString("email", "");

        txtName.setText(strNickPref);
        txtEmail.setText(strEmailPref);

        // Before an export this button starts one; after an export the UI runnable rebinds it to
        // finish.
        Button shareButton = (Button) findViewById(R.id.export_send);
        shareButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View arg0) {
        		startExport();
        	}
        });
		setListeners();
	}

	/**
	 * Reads name and email once on the UI thread into strName and strEmail for the worker. It
	 * shows one alert for the first empty field, and only when both are present saves them and
	 * starts the background upload.
	 */
	private void startExport(){
		strName = txtName.getText().toString();
		strEmail = txtEmail.getText().toString();
		strBody = "";
		bSuccess = true;
		intCount = 0;
		
		// Only an exactly empty string fails; a name made of spaces passes.
		if (strName.equals("")) {
			bSuccess = false;
			try {
				// Kept in myAlertDialog so its OK handler, onPause and onDestroy can all dismiss
				// it.
				myAlertDialog = new AlertDialog.Builder(ExportServer.this).create();
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Backup Movies");
				myAlertDialog.setMessage("Please enter a Name");
				myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (myAlertDialog.isShowing()){
								try {
									myAlertDialog.dismiss();
								} catch (Exception e) {
									// nothing
								}
							}
						}
					});
				myAlertDialog.show();
			} catch (Exception e) {
				Log.i("ItemEdit", e.getMessage());
			}
		}

		// Email is checked only when the name passed, so at most one alert shows per tap.
		if (bSuccess){
			if (strEmail.equals("")) {
				bSuccess = false;
				try {
					myAlertDialog = new AlertDialog.Builder(ExportServer.this).create();
					myAlertDialog.setIcon(R.drawable.dialog);
					myAlertDialog.setTitle("Backup Movies");
					myAlertDialog.setMessage("Please enter an Email Address or something unique");
					myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (myAlertDialog.isShowing()){
									try {
										myAlertDialog.dismiss();
									} catch (Exception e) {
										// nothing
									}
								}
							}
						});
					try {
						myAlertDialog.show();
					} catch (Exception e) {
						// nothing
					}
				} catch (Exception e) {
					Log.i("ItemEdit", e.getMessage());
				}
			}
		}

        if (bSuccess){

            // Saved before the upload starts, so the entered values are kept even when the export
            // then fails.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("nickname", txtName.getText().toString());
            editor.putString("email", txtEmail.getText().toString());
            editor.commit();

            // A new dialog for each export; the result runnable, onPause and onDestroy dismiss it.
            myProgressDialog = new ProgressDialog(this);
            myProgressDialog.setIcon(R.drawable.dialog);
            myProgressDialog.setTitle("Movie Collection");
            myProgressDialog.setMessage("Exporting Movies...");
            try {
                myProgressDialog.show();
            } catch (Exception e) {
                // nothing
            }

            // Handler
            final Handler uiThreadCallback = new Handler();

            // Runnable to execute once export is complete
            final Runnable runInUIThread = new Runnable() {
                // Runs on the UI thread after the worker finishes. It dismisses the progress
                // dialog if still showing, reports counts or the error, and rebinds the send
                // button to finish.
                public void run() {
                    if (myProgressDialog.isShowing()){
                        try {
                            myProgressDialog.dismiss();
                        } catch (Exception e) {
                            // nothing
                        }
                    }
                    TextView txtStatus = (TextView) findViewById(R.id.status);

                    if (bExported) {
                        // For 12 movies and 3 wish items this reads "12 movies successfully
                        // exported" and then "3 wish list movies exported".
                        txtStatus.setText(intCount + " movies successfully exported\n" + intCountWish + " wish list movies exported");
                    } else {
                        txtStatus.setText("Unable to export:\n" + strError);

                    }

                    Button exportButton = (Button) findViewById(R.id.export_send);
                    exportButton.setText("Back to Tools");
                    exportButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            finish();
                        }
                    });
                }

            };

            // Create and start a thread to export the data
            // Want to do this on other thread as not to tie up the UI
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // A new client per export; the POST goes to export.php appended to the base
                    // path.
                    HttpClient httpclient = new DefaultHttpClient();
                    String strURL = "https://movie-backup.example/movie/a102/";
                    strURL = strURL +  "export.php";
                    HttpPost httppost = new HttpPost(strURL);


                    try {
						// Prepare data to submit
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

						// find list of movies
						Cursor c;
				        String strLoaned;
				        String strRegion;
				        // Opened on the worker thread and closed right after its cursor, before
				        // the wish list database is opened.
				        db.open();
				        c = db.getItemsAsc();
						// An empty movie table skips the loop, leaving strBody empty and intCount
						// at 0, and the POST is still sent.
						if (c.moveToFirst()) {
							do {
								// Columns 10 and 13 are read first so that a null can be replaced
								// below before escaping.
								strLoaned = c.getString(10);
								strRegion = c.getString(13);
								// String.valueOf turns a null note or location into the text
								// "null". Replacing '~' and '|' with '^' keeps a value from
								// splitting a field or a record.
								String strNote = String.valueOf(c.getString(7)).replace("~","^").replace("|","^");
								String strLocation = String.valueOf(c.getString(15)).replace("~","^").replace("|","^");

				                String strTitle = c.getString(1);
				                // "~" and "|" are the field and record separators
				                strTitle = strTitle.replace("~","^");
				                // A null title throws here, and the catch-all below then reports
				                // the whole export as failed.
				                strTitle = strTitle.replace("|","^");


				                if (strLoaned == null){
									// A null loan value becomes a single space, and a null region
									// becomes an empty string.
									strLoaned = " ";
								}

								if (strRegion == null){
									strRegion = "";
								}
								strLoaned = strLoaned.replace("~","^").replace("|","^");
								strRegion = strRegion.replace("~","^").replace("|","^");

								// Each movie becomes 16 '~'-separated values from columns 0 to 15,
								// closed by '|'; id 5 with title "A~B" starts "5~A^B~".
								strBody = strBody + c.getInt(0) + "~" +
				                strTitle + "~" + c.getString(2) + "~" +
				                c.getInt(3) + "~" + c.getFloat(4) + "~" +
								c.getInt(5) + "~" + c.getInt(6) + "~" +
								strNote + "~" + c.getInt(8) + "~" +
								c.getString(9) + "~" + strLoaned + "~" +
								c.getInt(11) + "~" + c.getInt(12) + "~" +
								strRegion + "~" + c.getInt(14) + "~" +
								strLocation;

								strBody = strBody + "|";

								intCount++;
							} while (c.moveToNext());
						}
						c.close();
				        db.close();
						
						// add export data
						nameValuePairs.add(new BasicNameValuePair("export",
                            strBody));

						// add user guid
	                	try {
		            		// The device's ANDROID_ID is sent as guid; if the lookup throws, the
		            		// text ID_NOT_FOUND is sent instead.
		            		Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), 
		            				android.provider.Settings.Secure.ANDROID_ID);
	                	}
		        		catch(Exception eAID) {
		            		Android_ID = "ID_NOT_FOUND";
		        		}

		        		// get wishlist items
		            	String strWish = "";
		            	String strWName = "";
		            	// Opened with this activity as context and closed after its rows are read.
		            	WishDb dbWish = new WishDb(ExportServer.this);
				        dbWish.open();
				        
				        // init cursor
				        Cursor cWish = dbWish.getCount();
				        cWish.close();		            	
		            	cWish = dbWish.getItemsAsc();
		        		if (cWish.moveToFirst()) {
		        			do {
		        				// Only the name in column 1 has '~' and '|' replaced; each wish
		        				// row gives 10 '~'-separated values closed by '|'.
		        				strWName = cWish.getString(1).replace("~","^").replace("|","^");
		        				strWish = strWish +
		        					cWish.getInt(0) + "~" +
		        					strWName + "~" + cWish.getString(2) + "~" +
		        					cWish.getInt(3) + "~" + cWish.getFloat(4) + "~" +
		        					cWish.getInt(5) + "~" + cWish.getInt(6) + "~" + 
		        					cWish.getString(7) + "~" + cWish.getString(8) + "~" +
		        					cWish.getString(9);
		        				strWish = strWish + "|";
		        				intCountWish++;
		        			} while (cWish.moveToNext());
		        		}
		                cWish.close();
		                dbWish.close();		            		
	        			
	        			nameValuePairs.add(new BasicNameValuePair("guid", Android_ID));
	        			nameValuePairs.add(new BasicNameValuePair("version", Main.VERSION));
	        			nameValuePairs.add(new BasicNameValuePair("source", "android"));
	        			// count is the number of movie records in export, e.g. "12" for twelve
	        			// rows.
	        			nameValuePairs.add(new BasicNameValuePair("count", Integer.toString(intCount)));
	        			nameValuePairs.add(new BasicNameValuePair("nickname", strName));
	        			nameValuePairs.add(new BasicNameValuePair("email", strEmail));
	        			nameValuePairs.add(new BasicNameValuePair("wishcount", Integer.toString(intCountWish)));
	        			nameValuePairs.add(new BasicNameValuePair("wishexport", strWish));

						// Read on the worker thread when the request is built, so the box's state
						// at that moment is what gets sent.
						if (chkConfirm.isChecked()){
							strConfirm = "1";
						} else {
							strConfirm = "0";
						}
						nameValuePairs.add(new BasicNameValuePair("confirm", strConfirm));

						// send
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						HttpResponse response = httpclient.execute(httppost);

						// Any status other than 200 counts as failure; strError keeps the status
						// line either way, e.g. "HTTP/1.1 500 Internal Server Error".
						bExported = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
						strError = response.getStatusLine().toString();

                    } catch (ClientProtocolException e) {
                    	// Each failure path clears bExported, keeps the exception text for the
                    	// status view and reports the exception through ACRA.
                    	ACRA.getErrorReporter().handleException(e);
                    	bExported = false;
                    	strError = e.toString();
                    } catch (IOException e) {
                    	bExported = false;
                    	strError = e.toString();
                    	ACRA.getErrorReporter().handleException(e);
                    } catch(Exception e) {
                    	bExported = false;
                    	strError = e.toString();
                    	ACRA.getErrorReporter().handleException(e);
                    }
                    // uiThreadCallback was created on the UI thread, so runInUIThread runs there;
                    // it is posted after success and after every caught exception.
                    uiThreadCallback.post(runInUIThread);
                }
            };
            // startExport returns at once; the result arrives later through the Handler.
            thread.start();
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setListeners() {
   	 // home
        TextView tab1 = (TextView) findViewById(R.id.tab1);
        // All four tabs share onClickListener, which picks the screen from the view id.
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

	private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            switch (v.getId()) {
            	case R.id.tab1:
                    Intent Myintent1 = new Intent(ExportServer.this, Main.class);
                    Myintent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // CLEAR_TOP returns to a Main already in the task instead of stacking another
                    // one.
                    Myintent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(Myintent1);
                    break;
                case R.id.tab2:
                    Intent myIntent = new Intent(ExportServer.this, Search.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(myIntent);
                    break;
                case R.id.tab3:
                    Intent Myintent3 = new Intent(ExportServer.this, Dashboard.class);
                    Myintent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(Myintent3);
                    break;
                case R.id.tab4:
                    Intent Myintent4 = new Intent(ExportServer.this, Wishlist.class);
                    Myintent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(Myintent4);
                    break;
            }
        }
    };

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
		Intent Myintent;
		boolean result = true;

		switch (item.getItemId()) {
		case 0:
			// HOME
			Myintent = new Intent(ExportServer.this, Main.class);
			Myintent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(Myintent);
			break;
		case 1:
			// Settings
			Myintent = new Intent(ExportServer.this, Settings.class);
			Myintent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(Myintent);
			break;
		case 2:
			// EXIT
			Myintent = new Intent(ExportServer.this, Main.class);
			Myintent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Main is reached with the stack above it cleared and gets mode=exit; this screen also
			// finishes itself.
			Myintent.putExtra("mode", "exit");
			startActivity(Myintent);
			finish();

			break;
		default:
			// Returning false lets the system handle items not added here.
			result = false;
			break;
		}
		return result;
	}

    @Override
    protected void onPause()
    {
        super.onPause();
		// Both dialogs are dismissed when the screen leaves the foreground. The worker thread
		// keeps running, and its runnable checks isShowing before dismissing again.
		if (myAlertDialog != null){
			if (myAlertDialog.isShowing()){
				try {
					myAlertDialog.dismiss();
				} catch (Exception e) {
					// nothing
				}
			}
		}

        if (myProgressDialog != null){
            if (myProgressDialog.isShowing()){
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
		// Dialogs are dismissed before super.onDestroy, while the window still exists; a failed
		// dismiss is ignored.
		if (myAlertDialog != null){
			if (myAlertDialog.isShowing()){
				try {
					myAlertDialog.dismiss();
				} catch (Exception e) {
					// nothing
				}
			}
		}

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

}
