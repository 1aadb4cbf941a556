/*
 * Gathers every movie row and every wish list row from the local databases, turns each row into a
 * '~' separated record, joins the records with '|' and posts them as a UTF-8 form together with
 * the user's name, email, device ID and counts. onCreate fills the name and email fields from
 * shared preferences and wires the export button to startExport. startExport checks both fields,
 * saves them, shows a progress dialog and starts a background thread for the database reads and
 * the HTTP post. That thread leaves its outcome in the fields bExported, intCount, intCountWish
 * and strError, then posts a runnable through a Handler created on the UI thread, which shows the
 * result and turns the button into a way back. onPause and onDestroy dismiss any dialog that is
 * still showing.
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

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

//Backup.java allows the user to back up movies and wish list movies to the server

    public class Backup extends Activity {

    /**
     * The class name is set into crash reports in onCreate so that a report shows which screen was
     * open.
     */
    private static final String TAG = Backup.class.getName();

    /**
     * Read on the worker thread just before sending: checked sends "confirm" as "1", unchecked as
     * "0".
     */
    private CheckBox chkConfirm;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds the "nickname" and "email" keys, which onCreate reads and startExport writes back once
     * both pass the checks.
     */
    private SharedPreferences prefs;

    private EditText txtName, txtEmail;

    /**
     * The check gate in startExport: it is set true, an empty name or email clears it, and saving
     * and exporting happen only while it stays true.
     */
    private boolean bSuccess = false;
    /**
     * Written by the worker thread and read by the UI runnable only after the post, so the
     * runnable sees the final value of this attempt.
     */
    private boolean bExported = false;
    ProgressDialog myProgressDialog;

    /**
     * Filled on the worker thread from the secure settings ANDROID_ID, or "ID_NOT_FOUND" if the
     * lookup throws, and sent as "guid".
     */
    private String Android_ID = "";
    /**
     * Built at field initialisation with this activity as its context, then opened and closed only
     * inside the worker thread.
     */
    DbAdapter db = new DbAdapter(this);
    /**
     * Counts the movie records added to strBody. It is reset to zero by each startExport, sent as
     * "count" and shown in the result text.
     */
    private int intCount = 0;
    /**
     * Counts the wish list records added to the wish body, sent as "wishcount" and shown in the
     * result text.
     */
    private int intCountWish = 0;
    /**
     * Keeps the latest check dialog so that its OK button and the lifecycle methods can dismiss
     * it.
     */
    private AlertDialog myAlertDialog = null;
    /**
     * strName and strEmail are taken from the text fields on the UI thread before the worker
     * starts, and the worker reads them to build the form.
     */
    String strBody, strEmail, strName;
    /**
     * After a reply it holds the status line, and after a failure the exception text. It is shown
     * only when bExported is false.
     */
    private String strError = "";
    private String strConfirm = "1"; //hard set a confirmation email

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android throws if a window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_backup);
        App.getTheme(this,(RelativeLayout)findViewById(R.id.baselayout));

        txtName = (EditText) findViewById(R.id.export_name);
        txtEmail = (EditText) findViewById(R.id.export_email);
        chkConfirm = (CheckBox) findViewById(R.id.chkConfirm);

// restore prefs
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); // get handle on app SharedPreferences

        String strNickname, strEmail;
        // Both default to empty on a first run, so the fields start blank and startExport rejects
        // them until the user fills them in.
        strNickname = prefs.getString("nickname", "");
        strEmail = prefs.getString("email", "");

        txtName.setText(strNickname);
        txtEmail.setText(strEmail);

        Button btnExport = (Button) findViewById(R.id.export_send);

        // Each tap runs the checks again; the handler is replaced only after an attempt has
        // finished, in the UI runnable.
        btnExport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startExport();
            }
        });

        // Hooks up the four bottom tabs.
        setListeners();

    }


    /**
     * Reads the two fields, shows a dialog for the first empty one and stops there, or else saves
     * them and runs the export off the UI thread. For example, name "Ann" and email "" brings up
     * the email dialog, and nothing is saved or sent.
     */
    private void startExport() {

        strName = txtName.getText().toString();
        strEmail = txtEmail.getText().toString();

        // start the process....

        strBody = "";
        bSuccess = true;
        intCount = 0;

        // Only an exactly empty string fails this check, so a name made only of spaces passes.
        if (strName.equals("")) {
            bSuccess = false;
            try {
                myAlertDialog = new AlertDialog.Builder(this).create();
                myAlertDialog.setIcon(R.drawable.dialog);
                myAlertDialog.setTitle("Backup Movies");
                myAlertDialog.setMessage("Please enter a Name");
                myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // OK, do nothing, just dismiss dialog
                        if (myAlertDialog.isShowing()) {
                            try {
                                myAlertDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    }
                });    //Set the Button

                myAlertDialog.show();
            } catch (Exception e) {
                Log.i("ItemEdit", e.getMessage());
            }
        }

        // The email check runs only when the name passed, so at most one dialog shows per tap.
        if (bSuccess) {
            if (strEmail.equals("")) {
                bSuccess = false;
                try {
                    myAlertDialog = new AlertDialog.Builder(this).create();
                    myAlertDialog.setIcon(R.drawable.dialog);
                    myAlertDialog.setTitle("Backup Movies");
                    myAlertDialog.setMessage("Please enter an Email Address or something unique");
                    myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // OK, do nothing, just dismiss dialog
                            if (myAlertDialog.isShowing()) {
                                try {
                                    myAlertDialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        }
                    });    //Set the Button

                    try {
                        myAlertDialog.show();
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    Log.i("ItemEdit", e.getMessage());
                }
            }
        }

        if (bSuccess) {

            // save the shared preferences
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("nickname", txtName.getText().toString());
            editor.putString("email", txtEmail.getText().toString());
            // commit writes at once and returns only when done, so the name and email are kept
            // even if the export that follows fails.
            editor.commit(); // Required

            // display progress dialog
            myProgressDialog = new ProgressDialog(this);
            myProgressDialog.setIcon(R.drawable.dialog);
            myProgressDialog.setTitle("Movie Collection");
            myProgressDialog.setMessage("Exporting Movies...");
            try {
                // Showing can throw when the activity window is already gone; the export still
                // goes ahead without the dialog.
                myProgressDialog.show();
            } catch (Exception e) {
            }

            // create a handler to perform final processing in UI thread
            final Handler UIThreadCallback = new Handler();

            // handler is passed as argument to new thread and is used to notify
            // of HTTP request completion. This runnable is then scheduled on
            // UI thread for execution. During execution, you can safely
            // update the UI components.

            final Runnable runInUIThread = new Runnable() {
                public void run() {

                    // The dialog may already have been dismissed by onPause, so it is checked
                    // first.
                    if (myProgressDialog.isShowing()) {
                        try {
                            myProgressDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }

                    // this code is run when the HTTP request is complete
                    TextView txtStatus = (TextView) findViewById(R.id.status);
                    // For example, 12 movies and 3 wish items give "12 movies successfully
                    // exported" and "3 wish list movies exported" on two lines.
                    if (bExported) {
                        txtStatus.setText(intCount + " movies successfully exported\n" + intCountWish + " wish list movies exported");
                    } else {
                        txtStatus.setText("Unable to export:\n" + strError);
                    }

                    // After any attempt, whether it worked or failed, the button no longer exports
                    // but finishes the activity, so a new attempt means opening the screen again.
                    Button btnExport = (Button) findViewById(R.id.export_send);
                    btnExport.setText("Back to Tools");
                    btnExport.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            finish();
                        }
                    });

                } // public void run()
            };


            // start new thread to perform http send
            new Thread() {
                public void run() {

                    // Everything from here up to the post runs on the background thread, so the
                    // database reads and the network call do not block the UI; views are touched
                    // only through UIThreadCallback.
                    HttpClient httpclient = new DefaultHttpClient();

                    String URL = "https://movies.example/movie/a102/" + "export.php";
                    // The whole backup goes to this single endpoint as one POST.
                    HttpPost httppost = new HttpPost(URL);

                    try {

                        // Add your data
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                        // extract all movie data

                        db.open();

                        // The record below reads the columns by position, so any change to the
                        // column order of this query shifts every field sent.
                        Cursor cursor = db.getItemsAsc();

                        // An empty table makes this false: the loop is skipped, "export" is sent
                        // as an empty string and the count is 0.
                        boolean bHasMovies = 	cursor.moveToFirst();

                        if (bHasMovies) {
                            do {
                                // each movie row becomes one '~' separated record
                                int intCategory = cursor.getInt(3);
                                String strLoaned = cursor.getString(10);
                                String strRegion = cursor.getString(13);

                                String strTitle = cursor.getString(1);
                                // '~' and '|' in a title become '^' before encoding, so a title
                                // cannot add fields or records once the server decodes it.
                                strTitle = strTitle.replace("~", "^").replace("|", "^");


                                // A null loaned value is sent as a single space and a null region as
                                // empty, so neither shows up as the text "null".
                                if (strLoaned == null) {
                                    strLoaned = " ";
                                }
                                if (strRegion == null) {
                                    strRegion = "";
                                }
                                try {
                                    // The title is encoded here and the form encodes the body
                                    // again, so the server receives a percent-encoded title. For
                                    // example, "Up & Away" becomes "Up+%26+Away". If encoding
                                    // throws, the title is kept as it was.
                                    strTitle = URLEncoder.encode(strTitle, "UTF-8");
                                } catch (Exception e) {
                                }

                                // Movie records have eighteen fields, columns 0 to 17 in order,
                                // with title, loaned and region as prepared above. A null in any
                                // other string column appears as the text "null".
                                strBody += cursor.getInt(0) + "~" //
                                        + strTitle + "~"  //
                                        + cursor.getString(2) + "~"
                                        + intCategory + "~" //
                                        + cursor.getFloat(4) + "~" //
                                        + cursor.getInt(5) + "~" //
                                        + cursor.getInt(6) + "~" //
                                        + cursor.getString(7) + "~" //
                                        + cursor.getInt(8) + "~" //
                                        + cursor.getString(9) + "~" //
                                        + strLoaned + "~" //
                                        + cursor.getInt(11) + "~" //
                                        + cursor.getInt(12) + "~" //
                                        + strRegion + "~" //
                                        + cursor.getInt(14) + "~" //
                                        + cursor.getString(15) + "~" //
                                        + cursor.getString(16) + "~" //
                                        + cursor.getString(17);//

                                // Every record ends with '|', the last one too, so two movies give
                                // "a|b|".
                                strBody += "|";

                                intCount++;

                            } while (cursor.moveToNext());
                        }

                        cursor.close();
                        db.close();

                        // The movie body is added to the form before the wish list is read, so a
                        // failure in the wish list part still means nothing is posted.
                        nameValuePairs.add(new BasicNameValuePair("export", strBody));

                        // first check secure ID
                        try {
                            // The lookup has its own catch, so a failure here changes only the
                            // guid and does not stop the export.
                            Android_ID = android.provider.Settings.Secure.getString(Backup.this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                        } catch (Exception e) {
                                Android_ID = "ID_NOT_FOUND";
                        }

                        // get all the wish list movies

                        String strWishBody = "";
                        // This local db hides the movie adapter field, so every db call from here
                        // on uses the wish list database.
                        WishDb db = new WishDb(Backup.this);
                        db.open();

                        Cursor c = db.getCount();
                        c.close();
                        c = db.getItemsAsc();

                        if (c.moveToFirst()) {
                            do {
                                // each wish list row becomes one '~' separated record
                                int intCategory = c.getInt(3);
                                // This encode has no try of its own, so an encoding failure ends
                                // the whole attempt in the outer catch and nothing is posted.
                                String strTitle = URLEncoder.encode(c.getString(1), "UTF-8");

                                // Wish records have eleven fields: columns 0 to 8, then 12 and 13.
                                // Columns 9 to 11 are not sent.
                                strWishBody += c.getInt(0) + "~" //
                                        + strTitle + "~"  //
                                        + c.getString(2) + "~"
                                        + intCategory + "~" //
                                        + c.getFloat(4) + "~" //
                                        + c.getInt(5) + "~" //
                                        + c.getInt(6) + "~" //
                                        + c.getString(7) + "~" //
                                        + c.getString(8) + "~" //
                                        + c.getString(12) + "~" //
                                        + c.getString(13);


                                // Wish records also end with '|', giving the same layout as the
                                // movie body.
                                strWishBody += "|";

                                intCountWish++;

                            } while (c.moveToNext());
                        }
                        c.close();
                        db.close();

                        nameValuePairs.add(new BasicNameValuePair("guid", Android_ID));

                        // The version, the fixed "android" source and the counts let the server
                        // check the two bodies against the numbers of records.
                        nameValuePairs.add(new BasicNameValuePair("version", Main.VERSION));
                        nameValuePairs.add(new BasicNameValuePair("source", "android"));
                        nameValuePairs.add(new BasicNameValuePair("count", Integer.toString(intCount)));
                        nameValuePairs.add(new BasicNameValuePair("nickname", strName));
                        nameValuePairs.add(new BasicNameValuePair("email", strEmail));

                        nameValuePairs.add(new BasicNameValuePair("wishcount", Integer.toString(intCountWish)));
                        nameValuePairs.add(new BasicNameValuePair("wishexport", strWishBody));

                        // The checkbox decides the value here, whatever strConfirm held before.
                        if (chkConfirm.isChecked()) {
                            strConfirm = "1";
                        } else {
                            strConfirm = "0";
                        }

                        nameValuePairs.add(new BasicNameValuePair("confirm", strConfirm));

                        // The list becomes one UTF-8 form body, so each record string travels as a
                        // single form value.
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                        // Execute HTTP Post Request
                        HttpResponse response = httpclient.execute(httppost);
                        // Only a 200 reply counts as exported; the status line is the reason
                        // shown otherwise.
                        bExported = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
                        strError = response.getStatusLine().toString();

                    } catch (ClientProtocolException e) {
                        // Any failure, including a database error while building the body, leaves
                        // bExported false, keeps the reason and still reaches the post below.
                        bExported = false;
                        strError = e.toString();
                    } catch (IOException e) {
                        bExported = false;
                        strError = e.toString();
                    } catch (Exception e) {
                        bExported = false;
                        strError = e.toString();
                    }

                    // This line is reached on every path, because the catches above cover every
                    // Exception; the runnable then runs on the UI thread where the Handler was
                    // created.
                    UIThreadCallback.post(runInUIThread);

                } // public void run()
            }.start();

        } // if bSuccess

    }


    @Override
    protected void onResume() {
        // Only calls through; nothing on this screen is refreshed on resume.
        super.onResume();
    }


    /**
     * All four tabs share one listener, which chooses the target by view id.
     */
    private void setListeners() {

        ((TextView)findViewById(R.id.tab1)).setOnClickListener(onClickListener);
        ((TextView)findViewById(R.id.tab2)).setOnClickListener(onClickListener);
        ((TextView)findViewById(R.id.tab3)).setOnClickListener(onClickListener);
        ((TextView)findViewById(R.id.tab4)).setOnClickListener(onClickListener);

    }


    /**
     * Tab 1 goes back to Main with CLEAR_TOP, which closes the activities above an existing Main.
     * The other tabs start their screen on top of this one. Every tab turns off the transition
     * animation.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent myIntent;
            switch (v.getId()) {
                case R.id.tab1:
                    myIntent = new Intent(Backup.this, Main.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Backup.this.startActivity(myIntent);
                    break;
                case R.id.tab2:
                    myIntent = new Intent(Backup.this, Search.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    Backup.this.startActivity(myIntent);
                    break;
                case R.id.tab3:
                    myIntent = new Intent(Backup.this, Dashboard.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    Backup.this.startActivity(myIntent);
                    break;
                case R.id.tab4:
                    myIntent = new Intent(Backup.this, Wishlist.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    Backup.this.startActivity(myIntent);
                    break;

                // Any other id is ignored.
                default:
            }
        }
    };

    /**
     * Item ids 0, 1 and 2 are the cases that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");

        return true;
    }


    /**
     * Home and Exit both clear back to Main; Exit also passes "mode" set to "exit" and finishes
     * this activity. An unknown id returns false so that the framework handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent myIntent;
        switch (item.getItemId()) {
            case 0: // Home
                myIntent = new Intent(Backup.this, Main.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                return true;
            case 1: // Settings
                myIntent = new Intent(Backup.this, Settings.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(myIntent);
                return true;
            case 2: // Exit
                myIntent = new Intent(Backup.this, Main.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.putExtra("mode", "exit");
                startActivity(myIntent);
                finish();
                return true;

        }
        return false;
    }


    /**
     * Each dialog is dismissed only when it exists and is showing, and errors are ignored. If the
     * worker finishes later, its runnable skips the dismiss but still sets the result text.
     */
    @Override
    protected void onPause() {

        super.onPause();

// if we are showing a message, double check and dismiss it
        if (myAlertDialog != null) {
            if (myAlertDialog.isShowing()) {
                try {
                    myAlertDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }

        if (myProgressDialog != null) {
            if (myProgressDialog.isShowing()) {
                try {
                    myProgressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Dismisses the dialogs before super.onDestroy, so that none stays attached to a window that
     * is being destroyed.
     */
    @Override
    public void onDestroy() {

// if we are showing a message, double check and dismiss it
        if (myAlertDialog != null) {
            if (myAlertDialog.isShowing()) {
                try {
                    myAlertDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }

        if (myProgressDialog != null) {
            if (myProgressDialog.isShowing()) {
                try {
                    myProgressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }

        super.onDestroy();
    }


} // class
