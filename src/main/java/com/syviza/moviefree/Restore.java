/*
 * Lets the user list, restore and delete collection backups held on a remote server, keyed by a
 * nickname, an email and the device's ANDROID_ID. startImport validates both fields, saves them to
 * the default shared preferences and calls fetchBackups, which issues a Volley GET and fills the
 * list with one row per backup. The list adapter is handed mButtonListener, which sends a restore
 * straight to restoreBackup and a delete through confirmDelete to deleteBackup, which then
 * refetches the list. restoreBackup downloads the chosen backup on a plain thread, merges its
 * delimited records into the movie database through DbAdapter and the wish list through WishDb,
 * and posts a result runnable back to the UI thread. The fields mName and mEmail, set by
 * startImport, feed every later request, and the counters and flags read by the result runnable
 * are reset at the start of each restore.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen activity whose state lives in fields shared between UI callbacks and the restore worker
 * thread.
 */
public class Restore extends Activity {

	/**
	 * Default shared preferences, where the nickname and email are saved after a successful
	 * validation and read back to prefill the form.
	 */
	private SharedPreferences prefs;
	private static final String TAG = "Restore";
	String strBody;
	/**
	 * Serves two roles: the validation result inside startImport, and the restore outcome that the
	 * worker thread writes and the result runnable reads.
	 */
	boolean bSuccess = false;
	DbAdapter db = new DbAdapter(this);
	private EditText txtName, txtEmail;
	private ProgressBar progress;
	/**
	 * Movie database adapter, opened and closed around the import loop on the worker thread.
	 */
	private DbAdapter mDbHelper;
	private TextView txtNote;
	/**
	 * Holds whichever dialog was created last (a validation message or the delete confirmation),
	 * so onPause and onDestroy can dismiss it.
	 */
	private AlertDialog myAlertDialog = null;
	ProgressDialog myProgressDialog;
	
	/**
	 * Refreshed before every request and sent as the key query parameter.
	 */
	private String Android_ID = "";
	private final Context mContext = this;
	/**
	 * Number of movie rows inserted or updated during the current restore, shown in the success
	 * toast.
	 */
	private int intCount = 0;
	/**
	 * Same count for wish list rows.
	 */
	private int intCountWish = 0;
	/**
	 * Raw restore response, built up line by line on the worker thread.
	 */
	private String strPassed = "";
	/**
	 * Gates the parse block in the worker thread; restoreBackup sets it false and the worker sets
	 * it true once parsing ends.
	 */
	private boolean bClicked = false;
	
	/**
	 * Values that passed validation in startImport; restore, delete and the refetch after a delete
	 * all reuse them, not the current text fields.
	 */
	private String mName, mEmail;
	
	private FirebaseAnalytics mFirebaseAnalytics;
	
    /**
     * Shared handler for the four bottom tabs, told apart by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
	          case R.id.tab1:
	        	  {
	        	  Intent intent = new Intent(Restore.this, Main.class);
		          intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		          // CLEAR_TOP returns to an existing Main by clearing the activities above it
		          // instead of stacking another copy; the other tabs push a new activity each
		          // time.
		          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		          startActivity(intent);
	        	  }
	              break;
	          case R.id.tab2:
	        	  {
		          Intent intent = new Intent(Restore.this, Search.class);
		          intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		          startActivity(intent);
	        	  }
	              break;
	          case R.id.tab3:
	        	  {
		          Intent intent = new Intent(Restore.this, Dashboard.class);
		          intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		          startActivity(intent);
	        	  }
	              break;
	          case R.id.tab4:
	        	  {
		          Intent intent = new Intent(Restore.this, Wishlist.class);
		          intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		          startActivity(intent);
	        	  }
	              break;
            }
        }
    };


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the platform rejects window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Initialize Fabric
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity","Restore");
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		setContentView(R.layout.restore);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, layout);
		mDbHelper = new DbAdapter(this);
		txtName = (EditText) findViewById(R.id.import_name); 
		txtEmail = (EditText) findViewById(R.id.import_email); 
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		txtNote = (TextView) findViewById(R.id.note);
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Prefill from the last saved values; both are empty on a first visit.
		String sName = prefs.getString("nickname", "");
		String sEmail = prefs.getString("email", "");
		txtName.setText(sName);
		txtEmail.setText(sEmail);
		Button sendButton = ((Button) findViewById(R.id.import_send));
		 
		// The send button only starts validation; all network work follows from startImport.
		sendButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View view) {
				  startImport();
			  }
		  });
		setListeners();
	}
	
	private void startImport() {
		mName = txtName.getText().toString();
		mEmail = txtEmail.getText().toString();
		strBody = "";
		bSuccess = true;
		// The name is checked first and the email only when the name passed, so a single tap shows
		// at most one dialog.
		if (mName.equals("")) {
			bSuccess = false;
			try {
				myAlertDialog = new AlertDialog.Builder(this).create();
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Restore Movies"); 
				myAlertDialog.setMessage("Please enter a Name");
				myAlertDialog
						.setButton(
								AlertDialog.BUTTON1, "OK",
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										// Guarded so the OK handler only dismisses a dialog that
										// is still on screen.
										if (myAlertDialog.isShowing()) {
											myAlertDialog.dismiss();
										}
									}
								});
				myAlertDialog.show();
			} catch (Exception e) {
				Log.i("ItemEdit", e.getMessage());
			}
		}
		if ((bSuccess) && (mEmail.equals(""))) {
			bSuccess = false;
			try {
				myAlertDialog = new AlertDialog.Builder(this).create();
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Restore Movies"); 
				myAlertDialog.setMessage("Please enter the email address you specified when exporting");
				myAlertDialog
						.setButton(
								AlertDialog.BUTTON1, "OK",
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										if (myAlertDialog.isShowing()) {
											try {
											myAlertDialog.dismiss();
											} catch (Exception ignored) {}
										}
									}
								});
				myAlertDialog.show();
			} catch (Exception e) {
				Log.i("ItemEdit", e.getMessage());
			}
		}
		// Only reached when both fields are non-empty; the values are saved before the fetch, so
		// they persist even if the server cannot be reached.
		if (bSuccess) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("nickname", mName);
			editor.putString("email", mEmail);
			editor.commit();
			// Clears any earlier note (no backups, delete done, connection error) before a new
			// search.
			txtNote.setVisibility(View.GONE);
			// Reads the text fields again, which hold the same values just stored in mName and
			// mEmail.
			fetchBackups(txtName.getText().toString(),txtEmail.getText().toString());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * All four tabs share onClickListener; a new tab needs both a line here and a case there.
	 */
	private void setListeners() {
        ((TextView)findViewById(R.id.tab1)).setOnClickListener(onClickListener);
        ((TextView)findViewById(R.id.tab2)).setOnClickListener(onClickListener);
        ((TextView)findViewById(R.id.tab3)).setOnClickListener(onClickListener);
        ((TextView)findViewById(R.id.tab4)).setOnClickListener(onClickListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are matched in onOptionsItemSelected, so any change here must be
		// mirrored there.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 0:
			intent = new Intent(this, Main.class);
	          intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	          startActivity(intent);
			return true;
		case 1:
			intent = new Intent(this, Settings.class);
	          intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			return true;
		// Exit starts Main with CLEAR_TOP and a mode extra of "exit", then finishes this activity
		// so it is not left in the back stack.
		case 2:
			intent = new Intent(this, Main.class);
	          intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.putExtra("mode", "exit");
			startActivity(intent);
			this.finish();
			return true;
		}

		// Unhandled ids return false so the platform can process them.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps a dialog from staying attached to an activity that is leaving the
		// screen; failures from dismiss are ignored.
		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			try {
			myAlertDialog.dismiss();
			} catch (Exception ignored) {}
		}
	}

	@Override
	public void onDestroy() {
		// Same dismissal before super.onDestroy, covering a dialog still showing when the activity
		// is torn down.
		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			try {
			myAlertDialog.dismiss();
			} catch (Exception ignored) {}
		}
		super.onDestroy();
	}

	/**
	 * Asks the server for the backups stored under this name and email and shows them as list
	 * rows.
	 */
	private void fetchBackups(final String finalName, final String finalEmail) {
		progress.setVisibility(View.VISIBLE);
		((ListView) findViewById(R.id.listv)).setAdapter(null);
		try {
			// If the secure settings lookup throws, the fixed text "id_not_found" is sent as the
			// key instead.
			Android_ID = android.provider.Settings.Secure
					.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Android_ID = "id_not_found";
		}
		// hide the keyboard if the device supports it
		try {
			Utils.hideKeyboard(this);
		} catch (Exception ignored) { }
		String enc_nickname;
		// Form encoding turns spaces into '+', so "Ann Lee" is sent as "Ann+Lee"; the email goes
		// through Uri.encode, which writes a space as %20. If encoding throws, the raw name is
		// used.
		try {
			enc_nickname = URLEncoder.encode(finalName,"utf-8");
		} catch (Exception e) {
			enc_nickname = finalName;
		}
        StringBuilder strbuf = new StringBuilder();
		// The same base address and first four query parameters are built in restoreBackup and
		// deleteBackup; they must stay in step for the server to match backups.
		String strUrl = "https://moviecollection.example/movie/a102/restore?";
		strbuf = strbuf.append(strUrl);
		strbuf = strbuf.append("key="+Android_ID);
		strbuf = strbuf.append("&version="+Main.VERSION);
		strbuf = strbuf.append("&nickname="+enc_nickname);
		strbuf = strbuf.append("&email="+Uri.encode(finalEmail));
		String url = strbuf.toString();
		StringRequest strReq = new StringRequest(Request.Method.GET,
				url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Parse the JSON and list the backups
						progress.setVisibility(View.GONE);
						try {
							// The body must be a JSON array of objects with id, date_created,
							// count and wishcount; a non-array body or a missing key throws, is
							// only logged, and leaves the list empty with the spinner hidden.
							JSONArray obj = new JSONArray(response);
							ArrayList<String> l = new ArrayList<String>();
							ArrayList<String> b = new ArrayList<String>();
							int intCount = obj.length();
							// An empty array shows a note naming the exact name and email that
							// were searched.
							if (intCount == 0) {
								txtNote.setVisibility(View.VISIBLE);
								txtNote.setText("No backups found with name=" + finalName + " and email=" + finalEmail);
							} else {
								for (int i = 0; i < obj.length(); i++) {
									JSONObject row = (JSONObject) obj.get(i);
									int id = row.getInt("id");
									String strDateCreated = row.getString("date_created");
									int count = row.getInt("count");
									int countwish = row.getInt("wishcount");
									// l and b are parallel lists: entry i of l is the backup id,
									// entry i of b its text. For
									// {"id":7,"count":12,"wishcount":3,"date_created":"D"} they
									// get "7" and "12 movies and 3 wishlist movies backed up on
									// D".
									l.add(Integer.toString(id));
									b.add(count+" movies and "+countwish+" wishlist movies backed up on "+strDateCreated);
								}
								// The adapter receives mButtonListener, so clicks on its restore
								// and delete views reach this activity.
								RestoreAdapter listAdapter = new RestoreAdapter(
										mContext, l, b, mButtonListener);
								ListView listview = (ListView) findViewById(R.id.listv);
								listview.setAdapter(listAdapter);
							}
						} catch (Exception e) {
							Log.e(TAG, "problem parsing json from get backups"
									+ e.getMessage());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the spinner is hidden and a connection message shown; the
						// list stays empty because it was cleared before the request.
						Log.e(TAG,
								"error getting profile" + error.getMessage());
						VolleyLog.e(TAG, "Error: " + error.getMessage());
						progress.setVisibility(View.GONE);
						txtNote.setText("Unable to connect to the server\n\nPlease try again later");
						txtNote.setVisibility(View.VISIBLE);
					}
				}) {

		};
		// Adding request to request queue
		App.getInstance().addToRequestQueue(strReq, "fetch_backups");
	}

	/**
	 * The clicked view's tag, as a string, is passed on as the backup id; a restore starts at
	 * once, while a delete first asks for confirmation.
	 */
	private View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String tag = v.getTag().toString();
          if (v.getId() == R.id.restore) { 
			restoreBackup(mName, mEmail, tag);
          } else if (v.getId() == R.id.delete) { 
			// prompt user if they really want to 
  		    confirmDelete(tag);
          }
        }
      };

      /**
       * Downloads one backup and merges it into the local databases on a worker thread, then
       * reports on the UI thread.
       */
      private void restoreBackup(String name, String email, String restoreId) {
			progress.setVisibility(View.VISIBLE);
			// each restore starts afresh, so a retry after a failure imports again
			bSuccess = true;
			// Lets the parse block below run for this download.
			bClicked = false;
			strPassed = "";
			intCount = 0;
			intCountWish = 0;
		    try {
				Android_ID = android.provider.Settings.Secure
						.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				Android_ID = "id_not_found";
			}
			try {
				// If encoding throws, the name is sent unencoded.
				name = URLEncoder.encode(name,"utf-8");
			} catch (Exception ignored) {}
	        StringBuilder strbuf = new StringBuilder();
			String strUrl = "https://moviecollection.example/movie/a102/restore?";
			strbuf = strbuf.append(strUrl);
			strbuf = strbuf.append("key="+Android_ID);
			strbuf = strbuf.append("&version="+Main.VERSION);
			strbuf = strbuf.append("&nickname="+name);
			strbuf = strbuf.append("&email="+Uri.encode(email));
			// Same query as fetchBackups plus mode=restore and the chosen restore_id, so the
			// server answers with backup content instead of a list.
			strbuf = strbuf.append("&mode=restore");
			strbuf = strbuf.append("&restore_id="+restoreId);
			final String restoreUrl = strbuf.toString();
			// Created here on the UI thread that handled the click, so runnables posted from the
			// worker run on the UI thread, where views and toasts may be touched.
			final Handler uiThreadCallback = new Handler();
		    final Runnable runInUIThread = new Runnable() {
			    @Override
			    public void run() {    	
					// For intCount 1 and intCountWish 3 the message reads "Imported 1 movie" then
					// "3 wish list movies", each on its own line.
					if (bSuccess) {
						String strMsg = "Imported " + intCount;
						if (intCount == 1) {
							strMsg += " movie\n";
						} else {
							strMsg += " movies\n";
						}
						if (intCountWish == 1){
							strMsg += intCountWish + " wish list movie\n";
						} else {
							strMsg += intCountWish + " wish list movies\n";
						}
						Toast toast = Toast.makeText(mContext, strMsg, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
								toast.getYOffset());
						toast.show();
					    // After success, Main is brought back with CLEAR_TOP and a WithinApp extra
					    // of "true".
					    Intent i = new Intent(mContext, Main.class);
					    i.putExtra("WithinApp", "true");
					    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    mContext.startActivity(i);
					} else {
						// On failure the spinner is hidden and the user stays on this screen to
						// try again.
						progress.setVisibility(View.GONE);
						Toast toast = Toast
								.makeText(
										mContext,
										"Unable to import.\nPlease email info@moviecollection.example for assistance.",
										Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
								toast.getYOffset() / 2);
						toast.show();
					} 
			    }
			};
			// Blocking network reads and database writes run off the main thread, where Android
			// forbids network access.
			Thread thread = new Thread() {
					@Override
					public void run() {
						try {
                           URL url = new URL(restoreUrl);
                           BufferedReader in = new BufferedReader(
                               new InputStreamReader(url.openStream()),4096);
                           String input;
                           while ((input = in.readLine()) != null) {
                        	   // Lines are joined with no separator, so record boundaries depend
                        	   // on the '|' and '~' delimiters and not on line breaks.
                        	   strPassed += input;
                           }
						   in.close();
                        } catch (Exception e) {
                           Log.e(TAG, "error:" + e.toString());
                           bSuccess = false;
                        }
                        String decodedString;
                        try {
	                        // The whole body is URL-decoded once: '+' becomes a space and %xx
	                        // escapes become characters; a malformed escape throws and the raw
	                        // text is kept.
	                        decodedString = URLDecoder.decode(strPassed, "UTF-8");
	                    } catch (Exception ee) {
	                    	Log.e("ImportWeb", "decoding error");
	                    	decodedString = strPassed;
	                    }
						if (bClicked == false) {
							// The separator splits the movie section (index 0) from the optional
							// wish section (index 1); the limit of -1 keeps a trailing empty
							// section.
							String [] strSliced = decodedString.split("<==================>", -1);
	                        //first decodedString is the main file
							try {
								// Records are split on '|' and fields on '~' with limit -1, so
								// trailing empty fields still count toward the length, e.g. "a~b~"
								// gives three pieces.
								String [] strRecords = strSliced[0].split("\\|");
								mDbHelper.open();
								String strAllMovies = "";
								for (int intIndex = 0; intIndex < strRecords.length; intIndex = intIndex+1) {
									String [] strPieces = strRecords[intIndex].split("~", -1);
									// A movie record needs at least nine fields (indexes 0 to 8);
									// shorter ones are skipped without counting, and index 0 is
									// never read.
									if (strPieces.length >= 9) {
										String strPuid, strTitle, strNote;
										int intCategory, intDateCreated, intLastUpdate, intWatched;
										try {
											// Each numeric field that fails to parse falls back to
											// -1, and the record is still imported.
											intCategory = Integer.parseInt(strPieces[3].trim());
										} catch (Exception f) {
											Log.i("createNote category", f.toString());
											intCategory = -1;
										}
										float fltRating;
										try {
											fltRating = Float.parseFloat(strPieces[4].trim());
										} catch (Exception f) {
											Log.i("createNote rating", f.toString());
											fltRating = -1;
										}
										try {
											intDateCreated = Integer.parseInt(strPieces[5].trim());
										} catch (Exception f) {
											Log.i("createNote date_created", f.toString());
											intDateCreated = -1;
										}
										try {
											intLastUpdate = Integer.parseInt(strPieces[6].trim());
										} catch (Exception f) {
											Log.i("createNote last_update", f.toString());
											intLastUpdate = -1;
										}
										try {
											intWatched = Integer.parseInt(strPieces[8].trim());
										} catch (Exception f) {
											Log.i("createNote watched", f.toString());
											intWatched = -1;
										}
										if (strPieces[1] != null) {
											strTitle = strPieces[1];
										} else {
											strTitle = "";
										}
										if (strPieces[2] != null) {
											strPuid = strPieces[2];
											strAllMovies += strPuid + ",";
										} else {
											strPuid = "";
										}
										if (strPieces[7] != null) {
											strNote = strPieces[7].trim();
										} else {
											strNote = "";
										}
			                            String strBarcode = "";
										// Fields 9 to 17 are optional and read only when present;
										// absent ones default to "" for text, -1 for runtime and 0
										// for format and rated. A 12-field record gets its runtime
										// from index 11 and format 0.
										if ((strPieces.length >= 10) && (strPieces[9] != null)) {
						            		strBarcode = strPieces[9].trim();
										}
			                            String strLoaned = "";
										if ((strPieces.length >= 11) && (strPieces[10] != null)) {
						            		strLoaned = strPieces[10].trim();
										}
			                            int intRuntime = -1;
										if ((strPieces.length >= 12) && (strPieces[11] != null)) {
						            		try {
						            			intRuntime = Integer.parseInt(strPieces[11].trim());
											} catch (Exception f) {
												Log.i("createNote running_time", f.toString());
											}
										}
			                            int intFormat = 0;
										if ((strPieces.length >= 13) && (strPieces[12] != null)) {
						            		try {
						            			intFormat = Integer.parseInt(strPieces[12].trim());
											} catch (Exception f) {
												Log.i("createNote format", f.toString());
											}
										}
			                            String strRegion = "";
										if ((strPieces.length >= 14) && (strPieces[13] != null)) {
						            		try {
						            			strRegion = strPieces[13].trim();
											} catch (Exception f) {
												Log.i("createNote region", f.toString());
											}
										}
			                            int intRated = 0;
										if ((strPieces.length >= 15) && (strPieces[14] != null)) {
						            		try {
						            			intRated = Integer.parseInt(strPieces[14].trim());
											} catch (Exception f) {
												Log.i("createNote rated", f.toString());
											}
										}
			                            String strLocation = "";
										if ((strPieces.length >= 16) && (strPieces[15] != null)) {
						            		try {
						            			strLocation = strPieces[15].trim();
											} catch (Exception f) {
												Log.i("createNote location", f.toString());
											}
										}
			                            String strCoverUrl = "";
										if ((strPieces.length >= 17) && (strPieces[16] != null)) {
						            		try {
						            			strCoverUrl = strPieces[16].trim();
											} catch (Exception f) {
												Log.i("createNote cover url", f.toString());
											}
										}
			                            String strSummary = "";
										if ((strPieces.length >= 18) && (strPieces[17] != null)) {
						            		try {
						            			strSummary = strPieces[17].trim();
											} catch (Exception f) {
												Log.i("createNote summary", f.toString());
											}
										}

								        try
								        {
								        	// The title is decoded a second time on top of the
								        	// whole-body decode; if that fails, the once-decoded
								        	// title is kept.
								        	strTitle = URLDecoder.decode(strTitle, "UTF-8");
								        }
								        catch (Exception ignored) {}
										// now if we have a match in puid and the lastupdated in record is the same then skip otherwise update and increment the count
									    int intLastUpdatedRecord;
										try {
											// Merge rule keyed on puid: when lastUpdated gives 0
											// the record is created; otherwise it is updated only
											// when newer. With a stored 100, an incoming 150
											// updates and counts, while 100 or 90 is skipped and
											// not counted.
											intLastUpdatedRecord = mDbHelper.lastUpdated(strPuid);
											if (intLastUpdatedRecord == 0) {
												mDbHelper.createNote(strTitle, strPuid, intCategory,fltRating,
														intDateCreated, intLastUpdate, strNote, intWatched,
														strBarcode, strLoaned, intRuntime, intFormat, strRegion,
														intRated, strLocation, strCoverUrl, strSummary);
												intCount++;
											} else if (intLastUpdate > intLastUpdatedRecord) {
												mDbHelper.updateNote(strPuid, intLastUpdate, strTitle,
														intCategory,fltRating, strNote, intWatched, strBarcode,
														strLoaned, intRuntime, intFormat, strRegion, intRated,
														strLocation, strCoverUrl, strSummary);
												intCount++;
											}
										} catch (Exception f) {
											// A failing record is logged and the loop moves on, so
											// one bad row does not stop the import.
											Log.e("ImportWeb Main","error="+f.toString());
										}
									} 
								}
								// The movie database is closed before the wish list database is
								// opened.
								mDbHelper.close();

								// The wish section is processed only when the separator was
								// present in the body.
								if (strSliced.length > 1) {
									try {
										String [] strRecords2 = strSliced[1].split("\\|");
										WishDb wishDB = new WishDb(mContext);
										wishDB.open();
										wishDB.getCount().close();
										for (int intIndex = 0; intIndex < strRecords2.length; intIndex = intIndex+1) {
											String [] strPieces = strRecords2[intIndex].split("~", -1);
											// Wish record layout: 1 title, 2 puid, 3 category, 4
											// rating, 5 created, 6 last update, 7 note, then
											// optional 8 barcode, 9 cover URL and 10 summary.
											if (strPieces.length >= 4) {
												String strPuid, strTitle, strNote;
												int intCategory, intDateCreated, intLastUpdate, intLastUpdatedRecord;
												try {
													// As for movies, unparsable numbers fall back to -1.
													intCategory = Integer.parseInt(strPieces[3].trim());
												} catch (Exception f) {
													Log.i("createNote category", f.toString());
													intCategory = -1;
												}
												float fltRating;
												try {
													fltRating = Float.parseFloat(strPieces[4].trim());
												} catch (Exception f) {
													Log.i("createNote rating", f.toString());
													fltRating = -1;
												}
												try {
													intDateCreated = Integer.parseInt(strPieces[5].trim());
												} catch (Exception f) {
													Log.i("createNote date_created", f.toString());
													intDateCreated = -1;
												}
												try {
													intLastUpdate = Integer.parseInt(strPieces[6].trim());
												} catch (Exception f) {
													Log.i("createNote last_update", f.toString());
													intLastUpdate = -1;
												}
					                            String strBarcode = "";
					                            String strCoverUrl = "";
					                            String strSummary = "";
												try {
													if (strPieces[1] != null) {
														strTitle = strPieces[1];
													} else {
														strTitle = "";
													}
													if (strPieces[2] != null) {
														strPuid = strPieces[2];
													} else {
														strPuid = "";
													}
													if (strPieces[7] != null) {
														strNote = strPieces[7].trim();
													} else {
														strNote = "";
													}
													if ((strPieces.length > 8) && (strPieces[8] != null)) {
										            	strBarcode = strPieces[8].trim();
													}
													if ((strPieces.length > 9) && (strPieces[9] != null)) {
										            	strCoverUrl = strPieces[9].trim();
													}
													if ((strPieces.length > 10) && (strPieces[10] != null)) {
										            	strSummary = strPieces[10].trim();
													}
												} catch (Exception f) {
													// records with fewer than eight fields are skipped
													Log.e("ImportWeb Wish","error="+f.toString());
													continue;
												}
										        try {
										        	strTitle = URLDecoder.decode(strTitle, "UTF-8");
										        } catch (Exception ignored) { }
										        try {
													intLastUpdatedRecord = wishDB.lastUpdated(strPuid);
													// Same merge rule as for movies, counted in
													// intCountWish.
													if (intLastUpdatedRecord == 0) {
														wishDB.createNote(strTitle, strPuid, intCategory,fltRating,
																intDateCreated, intLastUpdate, strNote, strBarcode,
																strCoverUrl, strSummary);
														intCountWish++;
													} else if (intLastUpdate > intLastUpdatedRecord) {
														wishDB.updateNote(strPuid, intLastUpdate, strTitle,
																intCategory,fltRating, strNote, strBarcode, strCoverUrl,
																strSummary);
														intCountWish++;
													}
												} catch (Exception f) {
													Log.e("ImportWeb Wish","error="+f.toString());
												}
											}
										}
										wishDB.close();
									} catch (Exception ignored) { }
								}
							} catch (Exception e) {
								// A failure in the movie section, such as the database not
								// opening, marks the whole restore as failed.
								bSuccess = false;
							}
							// Marks the download as parsed; it is reset only by the next
							// restoreBackup call.
							bClicked = true;
						}
					    // The result runnable is posted on both success and failure; it alone
					    // decides which message to show.
					    uiThreadCallback.post(runInUIThread);
					}
				};
				thread.start();
      }
      
      
      /**
       * Asks the server to delete one backup, then refreshes the list.
       */
      private void deleteBackup(String name, String email, String deleteId) {
			progress.setVisibility(View.VISIBLE);
		    try {
				Android_ID = android.provider.Settings.Secure
						.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				Android_ID = "id_not_found";
			}
			try {
				name = URLEncoder.encode(name,"utf-8");
			} catch (Exception ignored) {}
	        StringBuilder strbuf = new StringBuilder();
			String strUrl = "https://moviecollection.example/movie/a102/restore?";
			strbuf = strbuf.append(strUrl);
			strbuf = strbuf.append("key="+Android_ID);
			strbuf = strbuf.append("&version="+Main.VERSION);
			strbuf = strbuf.append("&nickname="+name);
			strbuf = strbuf.append("&email="+Uri.encode(email));
			// Same query as the other requests plus mode=delete and the delete_id taken from the
			// row's tag.
			strbuf = strbuf.append("&mode=delete");
			strbuf = strbuf.append("&delete_id="+deleteId);
			String url = strbuf.toString();
			// Making a request to URL and getting response
			StringRequest strReq = new StringRequest(Request.Method.GET,
					url, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							// Any response body counts as success; it is not inspected.
							progress.setVisibility(View.GONE);
							try {
								progress.setVisibility(View.GONE);
								txtNote.setText("Backup has been deleted");
								txtNote.setVisibility(View.VISIBLE);
						        // The deletion note stays visible during the refetch, since
						        // fetchBackups does not hide it; only an empty result or a
						        // connection error replaces its text.
						        fetchBackups(mName, mEmail);
							} catch (Exception e) {
								Log.e(TAG,
										"problem deleting a backup "
												+ e.getMessage());
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG,
									"error getting profile" + error.getMessage());
							VolleyLog.e(TAG, "Error: " + error.getMessage());
							progress.setVisibility(View.GONE);
							txtNote.setText("Unable to connect to the server\n\nPlease try again later");
							txtNote.setVisibility(View.VISIBLE);
						}
					}) {

			};
			// Adding request to request queue
			App.getInstance().addToRequestQueue(strReq, "delete_backup");
		}
      
      /**
       * Confirms before deleting; the tag is captured as final so the OK handler can pass it on.
       */
      private void confirmDelete(final String finalTag) {
			// prompt user if they really want to 
		try {
			// Stored in myAlertDialog so onPause and onDestroy can dismiss it.
			myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Confirm Delete"); 
			myAlertDialog.setMessage("Are you sure you want to delete this backup?");
			myAlertDialog
					.setButton(
							AlertDialog.BUTTON1, "OK",
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									deleteBackup(mName, mEmail, finalTag);
								}
							});
			// Cancel does nothing beyond the dialog's own dismissal, so no request is sent.
			myAlertDialog
					.setButton(
							AlertDialog.BUTTON2, "Cancel",
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
								}
							});
			myAlertDialog.show();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		}
}
