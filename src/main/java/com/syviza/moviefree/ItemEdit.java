/*
 * Lets the user add a new movie or edit a stored one. onCreate chooses the mode from a restored
 * row id or the launching intent's extras, then fills the form through populateFields and wires
 * every button. Barcodes come from a scanner app, typed entry, extras or the stored row.
 * lookupBarcode, showBlurb and showRemoteImage query remote services off the UI thread, and the
 * worker threads hand results back through a Handler in shared fields such as upc, strReturn and
 * strBlurb. saveState writes the form to the database through DbAdapter, and adjustNew then either
 * keeps a new entry on screen or returns to Main.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.UUID;

public class ItemEdit extends Activity {
	
/**
 * Fully qualified class name, used as the log tag and as the value of the crash-report activity
 * key set in onCreate.
 */
private static final String TAG = ItemEdit.class.getName();
	
	private TextView status;
	private EditText txtName;
	private EditText txtNote;
	private EditText txtRegion;
	private EditText txtLocation;
	private EditText txtCoverUrl;
	private EditText txtSummary;
	private EditText txtRunningTime;
	private EditText txtWatched;
	private EditText txtLoaned;

	private Spinner chcCategory;
	private Spinner chcFormat;
	private Spinner chcRated;
	private RatingBar ratingbar;

	/**
	 * Shared by the barcode lookup and the barcode add steps; onPause and onDestroy dismiss it if
	 * it is still showing.
	 */
	private ProgressDialog myProgressDialog = null;

	/**
	 * Device identifier sent as the guid parameter of the lookup and add requests; lookupBarcode
	 * fills it and falls back to a fixed placeholder when the settings read throws.
	 */
	private String Android_ID = "";
	/**
	 * Current barcode, set from extras, a scanner result, the typed barcode field or the stored
	 * row; saveState writes this field as it stands and does not re-read the barcode text view.
	 */
	private String upc = "";
	/**
	 * Raw server reply, written by the lookup and add worker threads and read by the runnables
	 * they post, which compare it with the replies notfound and null and the local nonetwork
	 * marker.
	 */
	private String strReturn = "";
	private Bitmap bm = null;

	private AlertDialog myAlertDialog = null;

	private DbAdapter mDbHelper;
	/**
	 * Database row being edited; null or 0 means the movie is not stored yet, and saveState sets
	 * it after the first successful insert so later saves update that same row.
	 */
	private Long mRowId;
	/**
	 * True when the screen opened without a row id; it stays true after the first save, which
	 * keeps adjustNew on the add-another path.
	 */
	private boolean bNew = false;
	/**
	 * Set to search when a name or barcode arrives in the extras, and passed to the next add
	 * screen by addAnother.
	 */
	private String mode = "";

	private TextView txtStatus;
	private TextView txtStatus2;
	private TextView txtBarcode;
	private TextView txtBlurb;
	private LinearLayout layoutBarcode;

	// item fields
	private String strName;
	private String strNote;
	private String strLoaned;
	private String strRegion;
	private String strLocation;
	private String strCoverUrl;
	private String strSummary;

	/**
	 * Form values in stored form: -1 marks a blank or unparsable watched count or running time,
	 * and format, rating and category hold spinner item positions.
	 */
	private int intWatched;
	private int intRunningTime;
	private int intFormat;
	private int intRated;
	private int intCategory;
	private float fltRating;
	/**
	 * Random UUID for a new movie, or the stored value when editing; only createNote receives it.
	 */
	private String puid;

	/**
	 * Read from the hide preference; the value 1 suppresses the remote cover and blurb downloads.
	 */
	private int intHide = 0;
	private String strBlurb;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Request code for the online cover search, distinct from IntentIntegrator.REQUEST_CODE so
	 * onActivityResult can tell the two kinds of result apart.
	 */
	private static final int FIND_COVER = 384;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Call this before setContentView()
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		/* database helper */
		mDbHelper = new DbAdapter(this);

		//integrates crash reporting service
		Fabric.with(this, new Crashlytics());
		// Crash and usage reporting start before the layout is built, and the activity key set
		// next labels later crash reports with this screen.
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);

		// Create Firebase event logger
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Requests a 32-bit RGBA window surface for this screen.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		/* append layout to screen */
		setContentView(R.layout.item_edit);
		
		/* theme the layout now */
		RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, baselayout);

		/* initialize fields */
		txtStatus = (TextView) this.findViewById(R.id.status);
		txtStatus2 = (TextView) this.findViewById(R.id.status2);
		
		txtName = (EditText) findViewById(R.id.name);
		txtNote = (EditText) findViewById(R.id.note);
		txtWatched = (EditText) findViewById(R.id.watched);
		txtLoaned = (EditText) findViewById(R.id.loaned);
		txtRegion = (EditText) findViewById(R.id.region);
		txtLocation = (EditText) findViewById(R.id.location);
		txtCoverUrl = (EditText) findViewById(R.id.cover_url);
		txtSummary = (EditText) findViewById(R.id.summary);
		ratingbar = (RatingBar) findViewById(R.id.ratingbar);
		txtRunningTime = (EditText) findViewById(R.id.running_time);

		/* button references */
		Button confirmButton = (Button) findViewById(R.id.confirm);
		Button confirmButton2 = (Button) findViewById(R.id.confirm2);
		Button deleteButton = (Button) findViewById(R.id.delete);
		Button undoButton = (Button) findViewById(R.id.home);
		Button markWatchedButton = (Button) findViewById(R.id.btnWatched);
		ImageButton barcodeButton = (ImageButton) findViewById(R.id.barcode);
		ImageButton barcodeButton2 = (ImageButton) findViewById(R.id.barcode_bulk);
		ImageButton coverButton = (ImageButton) findViewById(R.id.camera2);
		ImageButton keyboardButton = (ImageButton) findViewById(R.id.keypad);
		ImageButton btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		layoutBarcode = (LinearLayout) findViewById(R.id.layout_barcode);
		txtBarcode = (EditText) findViewById(R.id.txt_barcode);
		ImageButton btnCoverUrl = (ImageButton) findViewById(R.id.btnCoverUrl);

		// Only large and extra-large screens keep the search button; on smaller ones the name
		// field gets match-parent width and wrap-content height in place of its layout values.
		boolean isTablet = isTablet(getBaseContext());
		if (isTablet) {
			btnSearch.setVisibility(View.VISIBLE);
		} else {
			btnSearch.setVisibility(View.GONE);

			/* reset layouts when not isTablet */
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			txtName.setLayoutParams(linearParams);
			btnSearch.setVisibility(View.GONE);
		}

		/* read prefs */
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The saved format preference becomes the default spinner choice for a new movie.
		intHide = mPrefs.getInt("hide", 0);
		intFormat = mPrefs.getInt("format", 0);
		
		/* retrieve passed values from saved state */
		mRowId = (savedInstanceState == null) ? null : savedInstanceState.getLong("_id");

		/* retrieve passed values from extras */
		if (mRowId == null || mRowId == 0) 
		{
			// Extras are read only when no id survived a restore; after recreation with a saved
			// id, bNew stays false and the name, onlineSearch and upc extras are not applied
			// again.
			Bundle extras = getIntent().getExtras();
			mRowId = extras != null ? extras.getLong("_id") : null;
			if (mRowId == null || mRowId == 0) 
			{
				// new 
				bNew = true;
				// A new movie gets its UUID now and shows the bulk-scan button; editing makes that
				// button invisible while it keeps its space in the layout.
				puid = UUID.randomUUID().toString();
				barcodeButton2.setVisibility(View.VISIBLE);
			} else { 
				// edit
				barcodeButton2.setVisibility(View.INVISIBLE);
			} 
			
			/* search by title */
			if (extras != null) {
				if (extras.getString("name") != null) {
					txtName.setText(extras.getString("name"));
					mode = "search";
				}

				if (extras.getString("onlineSearch") != null) {
					try {
						String onlineSearch = extras.getString("onlineSearch");
						// The onlineSearch extra holds fields separated by the three characters
						// |~|: name, cover URL, summary and an optional barcode. Three parts leave
						// upc untouched, and a fourth part sets it and the barcode field. With
						// fewer than three parts the index throws inside this try, so fields
						// already set stay set and the error is logged.
						String[] results = onlineSearch.split("\\|~\\|");
						txtName.setText(results[0]);
						strCoverUrl = results[1];
						txtCoverUrl.setText(strCoverUrl);

						txtSummary.setText(results[2]);
						if (results.length == 4) {
							upc = results[3];
							txtBarcode.setText(upc);
						}
						showCover();
					} catch (Exception e) {
						Log.e(TAG, "problem parsing movie info from onlineSearch: " + e.getMessage());
					}
				}

				/* search by barcode */
				if (extras.getString("upc") != null && !extras.getString("upc").equals("")) {
					mode = "search";
					upc = extras.getString("upc");
					
					txtBarcode.setText(upc);
					if (intHide != 1) {
						showRemoteImage(upc);
						showBlurb();
					}

					mDbHelper.open();
					Cursor cBarcodes = mDbHelper.getCountBarcode(upc);

					// getCountBarcode returns counts in its first column. Any row with a count
					// above zero sets the duplicate warning, but saving is still allowed and adds
					// a second entry.
					if (cBarcodes.moveToFirst()) {
						do {
							int barCts = cBarcodes.getInt(0);
							if (barCts > 0) {
								txtStatus.setText("This movie is already in your collection\nSaving will add a duplicate");
							}
						} while (cBarcodes.moveToNext());
					}
					cBarcodes.close();

					mDbHelper.close();
				}
			}
		}
		
		/* category spinner */
		try {
			// Spinner positions are what gets stored, so the order of the categories, formats and
			// ratings arrays fixes the meaning of every saved value.
			chcCategory = (Spinner) findViewById(R.id.category);
			ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this,
					R.array.categories, android.R.layout.simple_spinner_item);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			chcCategory.setAdapter(adapter1);
		} catch (Exception e) {
		}
		
		/* format spinner */
		chcFormat = (Spinner) findViewById(R.id.format);
		ArrayAdapter<CharSequence> adaptFormat = ArrayAdapter.createFromResource(this,
				R.array.formats, android.R.layout.simple_spinner_item);
		adaptFormat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chcFormat.setAdapter(adaptFormat);
		// For an edit this preference-based selection is temporary, because populateFields selects
		// the stored format afterwards.
		chcFormat.setSelection(intFormat);
		
		/* rated spinner */
		chcRated = (Spinner) findViewById(R.id.rated);
		ArrayAdapter<CharSequence> adaptRated = ArrayAdapter.createFromResource(this,
				R.array.ratings, android.R.layout.simple_spinner_item);
		adaptRated.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// populateFields runs after this point because it sets the selection on all three
		// spinners.
		chcRated.setAdapter(adaptRated);

		// populate fields
		populateFields();

		// The camera button only shows a notice here. The positive button closes it, and the
		// negative button opens a store listing through an ACTION_VIEW intent.
		coverButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myAlertDialog = new AlertDialog.Builder(ItemEdit.this).create();
				myAlertDialog.setIcon(R.drawable.dialog);
				myAlertDialog.setTitle("Not Available in Free Version");
				myAlertDialog.setMessage("Taking photos is not available in the free version of this app.\n\nPlease purchase the full version to use this feature. (plus, the paid version has no ads!)\n\nNote: If you buy the full version, you don't need to re-enter your movies. Just backup your movies from the free version under Tools and restore them in the paid version.");
				myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "No Thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (myAlertDialog.isShowing()) {
							try { myAlertDialog.dismiss(); } catch (Exception e1) { }
						}
					}
				});
				myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "More Info", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);						
						intent.setData(Uri.parse("market://details?id=com.syviza.movie"));
						startActivity(intent);
					}
				});
				myAlertDialog.show();
			}
		});

		// Opens the Bulk screen; the button is visible only while adding a new movie.
		barcodeButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(ItemEdit.this, Bulk.class);
				startActivity(myIntent);
			}
		});

		// Starts the online cover search, whose chosen result returns under FIND_COVER.
		btnCoverUrl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchCover();
			}
		});

		// Records one more viewing and closes the screen. A blank count becomes 1; otherwise the
		// text is parsed and incremented, so 3 becomes 4. Text that is not a whole number throws
		// before saveState runs, so nothing is written and the screen stays open.
		markWatchedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (txtWatched.getText().toString().equals("")) {
					txtWatched.setText("1");
					// saveState throws after showing its own error, so returning here keeps the
					// screen open instead of reporting success.
					try { saveState(); } catch (Exception e) { return; }
					setResult(RESULT_OK);
					finish();
				} else {
					// increase by one
					try {
						// The local count shadows the field of the same name; saveState parses the
						// updated text again, so only the text set here is stored.
						txtWatched = (EditText) findViewById(R.id.watched);
						int intWatched = Integer.parseInt(txtWatched.getText().toString());
						intWatched += 1;
						txtWatched.setText(Integer.toString(intWatched));

						saveState();
						setResult(RESULT_OK);
						finish();
					} catch (Exception e) {
						Log.i("ItemEdit", e.toString());
					}
				}
			}
		});

		// Sends the scan only to the ZXing barcode scanner app; the result arrives in
		// onActivityResult under IntentIntegrator.REQUEST_CODE.
		barcodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					IntentIntegrator integrator = new IntentIntegrator(ItemEdit.this);
					integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
					integrator.initiateScan();
				} catch (Exception error) {
					status = (TextView) ItemEdit.this.findViewById(R.id.status);
					status.setText("There was a problem initiating the barcode scan");
				}
			}
		});

        // Toggles the typed-barcode row. When the row is shown, focus moves to the field and the
        // soft keyboard is requested for it.
        keyboardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (layoutBarcode.getVisibility() == View.GONE) {
                    layoutBarcode.setVisibility(View.VISIBLE);
                    txtBarcode.requestFocus();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(txtBarcode, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    layoutBarcode.setVisibility(View.GONE);
                }
            }
        });
 
        // Leaving the barcode field starts a typed lookup. The trimmed text replaces upc, and
        // lookupBarcode ignores it unless it is longer than four characters.
        txtBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {  
            @Override
            public void onFocusChange(View v, boolean hasFocus) {  
                if (!hasFocus) {   
                    upc = txtBarcode.getText().toString().trim();
                    lookupBarcode();
                }
            }
        });    
		
		// Both save buttons run the same sequence. adjustNew runs only when saveState returns
		// normally, because saveState rethrows on failure.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					saveState();
					adjustNew();
				} catch (Exception error) {
					status = (TextView) ItemEdit.this.findViewById(R.id.status);
					status.setText("There was a problem saving this movie");
				}
			}
		});

		confirmButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					saveState();
					adjustNew();
				} catch (Exception error) {
					status = (TextView) ItemEdit.this.findViewById(R.id.status);
					status.setText("There was a problem saving this movie");
				}
			}
		});

		// Until adjustNew relabels it, this button deletes the current row after confirmation;
		// populateFields disables it for a new movie.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmDelete();
			}
		});

		// --------------------------------------------
		// setup web search
		// --------------------------------------------
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// alert if nothing was entered
				if (txtName.getText().toString().trim().equals("")) 
				{
					myAlertDialog = new AlertDialog.Builder(ItemEdit.this).create();
					myAlertDialog.setIcon(R.drawable.dialog);
					myAlertDialog.setTitle("Search Movies");
					myAlertDialog.setMessage("Please enter something");
					myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							if (myAlertDialog.isShowing()) {
								try { myAlertDialog.dismiss(); } catch (Exception e1) { }
							}
						}
					});
					try { myAlertDialog.show(); } catch (Exception e1) {}
				}
			}
		});

		// --------------------------------------------
		// home button
		// --------------------------------------------
		undoButton.setOnClickListener(new View.OnClickListener() {
			// Returns to Main with FLAG_ACTIVITY_CLEAR_TOP and the WithinApp extra set to the
			// string true.
			public void onClick(View view) {
				// launch home - withinApp
				Intent myIntent = new Intent(ItemEdit.this, Main.class);
				myIntent.putExtra("WithinApp", "true");
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
			}
		});
	}// end create

	/**
	 * Looks up upc on the remote server. Codes of four characters or fewer are ignored, so 12345
	 * is looked up but 1234 is not. The request runs on a worker thread, and the reply comes back
	 * in strReturn through a Handler created here. A no-argument Handler binds to the calling
	 * thread's looper, so this method is called from UI callbacks, as onActivityResult and the
	 * focus listener do.
	 */
	private void lookupBarcode() {
		if (upc.length() > 4) {
			// barcode exists, attempt to look it up
			
			myProgressDialog = new ProgressDialog(this);
			myProgressDialog.setIcon(R.drawable.barcode);
			myProgressDialog.setTitle("Looking up barcode");
			myProgressDialog.setMessage("Contacting Movie Server...");
			// Rewriting the barcode field with upc makes a scanned code appear in the form.
			txtBarcode.setText(upc);

			try { myProgressDialog.show(); } catch (Exception e1) {}

			/* get unique device id */
			try {
				// Settings.Secure.ANDROID_ID supplies the guid parameter for both the lookup and
				// the add request.
				Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				Android_ID = "ID_NOT_FOUND";
			}

			// prepare thread messageHandler
			final Handler threadMessageHandler2 = new Handler();

			// ---------------------------------------------------------------------------------------
			// shows the lookup result on the UI thread
			// ---------------------------------------------------------------------------------------
			final Runnable threadMessageRunnable2 = new Runnable() {
				// Runs on the UI thread once the worker has finished. It closes the progress
				// dialog, shows the message row and acts on the reply: notfound offers to add the
				// code under the current name, nonetwork reports a connection failure, null means
				// no match, and any other text is taken as the movie name.
				public void run() {
					if (myProgressDialog != null && myProgressDialog.isShowing()) {
						try { myProgressDialog.dismiss(); } catch (Exception e1) { }
					}

					TextView txtMsg = (TextView) ItemEdit.this.findViewById(R.id.msg_barcode);
					LinearLayout layoutMsg = (LinearLayout) ItemEdit.this.findViewById(R.id.layout_msg_barcode);
					layoutMsg.setVisibility(View.VISIBLE);
					// The worker appends a newline after every line, so trimming turns a one-line
					// reply of notfound plus a newline into exactly notfound before the
					// comparisons.
					strReturn = strReturn.trim();
					if (strReturn.equals("notfound")) {
						txtMsg.setText("Barcode not found");
						final Button addButton = (Button) ItemEdit.this.findViewById(R.id.barcode_add);
						LinearLayout barLayout = (LinearLayout) ItemEdit.this.findViewById(R.id.barcode_layout);
						barLayout.setVisibility(View.VISIBLE);
						addButton.setVisibility(View.VISIBLE);
						// Adding a barcode needs a movie name; with a blank name showAlert asks
						// for one and the server is not contacted.
						addButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								txtName = (EditText) ItemEdit.this.findViewById(R.id.name);
								strName = txtName.getText().toString().trim();
								if (strName.equals("")) {
									showAlert();
								} else {
									// The lookup's progress dialog is reused, so onPause and
									// onDestroy still find and dismiss it.
									myProgressDialog.setIcon(R.drawable.barcode);
									myProgressDialog.setTitle("Adding barcode");
									myProgressDialog.setMessage("Contacting Movie Server...");
									try { myProgressDialog.show(); } catch (Exception e3) { }

									// prepare thread messageHandler
									final Handler threadMessageHandler3 = new Handler();

									// ---------------------------------------------------------------------------------------
									// shows the add result on the UI thread
									// ---------------------------------------------------------------------------------------
									final Runnable threadMessageRunnable3 = new Runnable() {
										public void run() {
											if (myProgressDialog.isShowing()) {
												myProgressDialog.dismiss();
											}

											TextView txtMsg1 = (TextView) ItemEdit.this.findViewById(R.id.msg_barcode);
											Button addButton1 = (Button) ItemEdit.this.findViewById(R.id.barcode_add);
											LinearLayout barLayout1 = (LinearLayout) ItemEdit.this.findViewById(R.id.barcode_layout);

											// Any reply other than the nonetwork marker, including
											// an empty one, is reported as added and hides the add
											// controls.
											if (strReturn.equals("nonetwork")) {
												txtMsg1.setText("Unable to connect to server");
												return;
											}
											txtMsg1.setText("Barcode added");
											barLayout1.setVisibility(View.GONE);
											addButton1.setVisibility(View.GONE);
										}
									};

									// fork thread - processing
									Thread thread = new Thread() {
										public void run() {
											try {
												/* get default username */
												SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
												String username = mPrefs.getString("nickname", "");
												try {
													// The nickname and the name are URL-encoded before
													// being placed in the query string; if encoding
													// throws, the values are sent unencoded.
													username = URLEncoder.encode(username, "UTF-8");
													strName = URLEncoder.encode(strName, "UTF-8");
												} catch (Exception e3) {
													Log.e("ItemEdit", "decoding error" + username + " " + strName);
												}

												/* make call */
												URL updateURL3 = new URL("http://movieserver.example/movie/a102/addBarcode?guid=" + Android_ID + "&v=" + Main.VERSION + "&nickname=" + username + "&code=" + URLEncoder.encode(upc, "UTF-8") + "&item=" + strName + "&source=android");

												// The reply is read line by line into strReturn,
												// with a newline after each line. An IOException
												// while opening or reading sets the nonetwork marker
												// instead.
												BufferedReader br3 = new BufferedReader(new InputStreamReader(updateURL3.openStream()), 8192);

												strReturn = "";
												String line3;
												while ((line3 = br3.readLine()) != null) {
													strReturn += line3 + "\n";
												}
												br3.close();

											} catch (MalformedURLException e) {
												Log.i("ItemEdit", "malformedexception=" + e.getMessage());
											} catch (IOException e) {
												Log.i("ItemEdit", "ioexception=" + e.getMessage());
												strReturn = "nonetwork";
											}

											// The post follows the try, so the UI runnable also
											// runs after either caught failure.
											threadMessageHandler3.post(threadMessageRunnable3);
										}
									};
									// start thread
									thread.start();
								}
							}
						});
					} else if (strReturn.equals("nonetwork")) {
						txtMsg.setText("Unable to connect to server");
					} else if (strReturn == null || strReturn.equals("null")) {
						txtMsg.setText("Movie not found");
					} else {
						try {
							txtMsg.setText("Movie found");
							txtName = (EditText) ItemEdit.this.findViewById(R.id.name);
							// Any other reply replaces the name field, with its lines still joined
							// by newlines.
							txtName.setText(strReturn);
						} catch (Exception e3) {
							txtMsg.setText("Movie not found");
						}
					}
				}
			};

			// fork thread - processing
			Thread thread2 = new Thread() {
				public void run() {
					try {
						/* get default username */
						SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						String username = mPrefs.getString("nickname", "");
						try {
							username = URLEncoder.encode(username, "UTF-8");
						} catch (Exception e1) {
							Log.e("ItemEdit", "encoding error" + username);
						}

						/* make call */
						URL updateURL = new URL("http://movieserver.example/movie/a102/barcode?guid=" + Android_ID + "&v=" + Main.VERSION + "&nickname=" + username + "&code=" + URLEncoder.encode(upc, "UTF-8") + "&source=android");

						// The same reading scheme as the add request: lines joined with newlines,
						// and nonetwork on an IOException.
						BufferedReader br = new BufferedReader(new InputStreamReader(updateURL.openStream()), 8192);

						strReturn = "";
						String line;
						while ((line = br.readLine()) != null) {
							strReturn += line + "\n";
						}
						br.close();

					} catch (MalformedURLException e) {
						Log.i(TAG, "malformedexception=" + e.getMessage());
					} catch (IOException e) {
						Log.i("ItemEdit", "ioexception=" + e.getMessage());
						strReturn = "nonetwork";
					}

					// Posted after success and after either caught failure, so the UI runnable can
					// close the progress dialog.
					threadMessageHandler2.post(threadMessageRunnable2);
				}
			};

			// kick off process
			thread2.start();

			// The cover and blurb requests start alongside the lookup thread and do not wait for
			// its reply.
			if (intHide != 1) {
				showRemoteImage(upc);
				showBlurb();
			}
		}
	}

	/**
	 * Runs after a successful save. A new movie stays on screen: the status colour flips between
	 * green and blue on each save, so a repeat save visibly changes a message whose text is the
	 * same, and the delete button becomes Add Another. An edited movie instead returns RESULT_OK,
	 * finishes, and brings Main to the top without animation.
	 */
	private void adjustNew() {
		
    	// new items stay on screen so another can be added
    	if (bNew) {
    		if (txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green)) {
	    		txtStatus.setTextColor(getResources().getColor(R.color.blue));
	    		txtStatus2.setTextColor(getResources().getColor(R.color.blue));
    		} else {
	    		txtStatus.setTextColor(getResources().getColor(R.color.green));
	    		txtStatus2.setTextColor(getResources().getColor(R.color.green));
    		}
			
    		txtStatus.setText("Your movie has been saved");
    		txtStatus2.setText("Your movie has been saved");
    		
    		// Reusing the delete button replaces its delete listener, so after a new movie is
    		// saved this button only opens another add screen.
    		final Button addButton = (Button) ItemEdit.this.findViewById(R.id.delete);
			addButton.setEnabled(true);
			addButton.setText("Add Another");
			addButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					addAnother();
				}
			});    		
    	} else {
	    	// refresh prior screen
			setResult(RESULT_OK);
			finish();
			
			// edited items go back to main view
			Intent mainView = new Intent(ItemEdit.this, Main.class);
			mainView.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			mainView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainView);    		
    	}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Handles two kinds of result: the barcode scanner under IntentIntegrator.REQUEST_CODE and
		// the cover search under FIND_COVER. Other request codes fall through unhandled.
		switch (requestCode) {
			case IntentIntegrator.REQUEST_CODE : {
				if (resultCode != RESULT_CANCELED) {
					IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
					if (scanResult != null) {
						upc = scanResult.getContents();
						// Only a new movie is checked for an existing barcode; editing a stored
						// movie skips the duplicate warning.
						if (bNew) {
							// check that not already scanned
							mDbHelper.open();
							Cursor cBarcodes = mDbHelper.getCountBarcode(upc);

							if (cBarcodes.moveToFirst()) {
								do {
									int barCts = cBarcodes.getInt(0);
									if (barCts > 0) {
										txtStatus.setText("This movie is already in your collection\nSaving will add a duplicate");
									}
								} while (cBarcodes.moveToNext());
							}
							cBarcodes.close();
							mDbHelper.close();
						}

						// The scanned code is then looked up remotely, subject to the length check
						// in lookupBarcode.
						lookupBarcode();
					}
				}
				break;
			}

			case FIND_COVER : {
				if (resultCode == Activity.RESULT_OK) {
					// The cover search returns its fields packed into the data Uri and separated
					// by |~|, as in the onlineSearch extra: name, cover URL and summary. The name
					// is used only when the field is blank, while the cover URL and summary always
					// replace what was there. Fewer than three parts throws, and the error is
					// logged.
					Uri uriResult = intent.getData();
					String movieStr = uriResult.toString();

					try {
						String[] results = movieStr.split("\\|~\\|");
						strName = txtName.getText().toString().trim();
						if (strName.equals("")) {
							txtName.setText(results[0]);
						}
						strCoverUrl = results[1];
						txtCoverUrl.setText(strCoverUrl);

						txtSummary.setText(results[2]);

						showCover();
					} catch (Exception e) {
						Log.e(TAG, "problem parsing movie info from onlineSearch: " + e.getMessage());
					}
				}
				break;
			}
		}
	}

	/**
	 * Loads strCoverUrl into the thumbnail view through Fresco and makes the view visible. A parse
	 * or view error is logged and leaves the view as it was.
	 */
	private void showCover() {
		try {
			SimpleDraweeView draweeView = (SimpleDraweeView) findViewById(R.id.thumbnail);
			Uri myUri = Uri.parse(strCoverUrl);
			draweeView.setImageURI(myUri);
			draweeView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e(TAG, "error loading image:" + e.getMessage());
		}
	}

	private void showThumbnail() {
		if (!upc.equals("")) {
			// prepare thread messageHandler
			final Handler threadMessageHandler4 = new Handler();
			// -------------------------------------------------------------------------
			// shows the downloaded thumbnail on the UI thread
			// -------------------------------------------------------------------------
			final Runnable threadMessageRunnable4 = new Runnable() {
				public void run() {
					try {
						ImageView i = (ImageView) findViewById(R.id.thumbnail);
						i.setVisibility(View.VISIBLE);
						i.setImageBitmap(bm);
					} catch (Exception e) {
						// ignore
					}
				}
			};
			// fork thread - processing
			Thread thread = new Thread() {
				public void run() {
					try {
						URL imageUrl = new URL("http://covers.example/movie/thumbs/" + upc + ".jpg");
						URLConnection conn = imageUrl.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is, 8196);
						bm = BitmapFactory.decodeStream(bis);
						bis.close();
						is.close();
					} catch (MalformedURLException e) {
						Log.e(TAG, "malformedexception=" + e.getMessage());
					} catch (IOException e) {
						// image does not exist at remote address 
					} catch (Exception e) {
						Log.e(TAG, "exception=" + e.getMessage());
					}
					threadMessageHandler4.post(threadMessageRunnable4);
				}
			};

			// start thread
			thread.start();
		}
	}

	/**
	 * Fetches a short text for upc on a worker thread and shows it in the blurb view. strBlurb is
	 * cleared first and stays empty on any failure, so the view is still made visible, just blank.
	 * An empty code or the text null skips the request entirely.
	 */
	private void showBlurb() {
		strBlurb = "";
		if (!upc.equals("") && !upc.equals("null")) {
			// prepare thread messageHandler
			final Handler threadMessageHandler2 = new Handler();
			// -------------------------------------------------------------------------
			// shows the downloaded blurb on the UI thread
			// -------------------------------------------------------------------------
			final Runnable threadMessageRunnable2 = new Runnable() {
				public void run() {
					txtBlurb = (TextView) ItemEdit.this.findViewById(R.id.blurb);
					txtBlurb.setVisibility(View.VISIBLE);
					txtBlurb.setText(strBlurb);
				}
			};
			// fork thread - processing
			Thread thread2 = new Thread() {
				public void run() {
					try {
						URL updateURL2 = new URL("http://movieserver.example/movie/a102/blurb?v=" + Main.VERSION + "&code=" + URLEncoder.encode(upc, "UTF-8") + "&source=android");
						BufferedReader br2 = new BufferedReader(new InputStreamReader(updateURL2.openStream()), 256);
						String line2, blurb = "";
						while ((line2 = br2.readLine()) != null) {
							// Lines are joined without separators, so a two-line reply appears as
							// one run of text.
							blurb += line2;
						}
						br2.close();
						strBlurb = blurb;
					} catch (Exception e) {
						// do nothing...
					}
					threadMessageHandler2.post(threadMessageRunnable2);
				}
			};

			// start thread
			thread2.start();
		}
	}

	/**
	 * Prompt shown when the add-barcode action is used without a movie name.
	 */
	private void showAlert() {
		try {
			myAlertDialog = new AlertDialog.Builder(ItemEdit.this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Movie Collection");
			myAlertDialog.setMessage("Please enter a movie name");
			myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					if (myAlertDialog.isShowing()) {
						try { myAlertDialog.dismiss(); } catch (Exception e1) { }
					}
				}
			});
			myAlertDialog.show();
		} catch (Exception e) {
			Log.i("ItemEdit", e.getMessage());
		}
	}

	/**
	 * Deletes the row only after OK; Cancel leaves the row alone and lets the dialog close. After
	 * deleting, Main is started with the WithinApp extra and FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private void confirmDelete() {
		try {
			myAlertDialog = new AlertDialog.Builder(ItemEdit.this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Confirm Delete");
			myAlertDialog.setMessage("Are you sure you want to delete this movie?");
			myAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					mDbHelper.open();
					mDbHelper.deleteNote(mRowId);
					mDbHelper.close();
	
					// return to main view
					Intent myIntent = new Intent(ItemEdit.this, Main.class);
					myIntent.putExtra("WithinApp", "true");
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(myIntent);
	
					if (myAlertDialog.isShowing()) {
						try { myAlertDialog.dismiss(); } catch (Exception e1) { }
					}
				}
			});
			myAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					// nothing
				}
			});
			myAlertDialog.show();
		} catch (Exception e1) {
			Log.i("ItemEdit", e1.getMessage());
		}
	}

	/**
	 * With a stored row id, this switches the screen to edit mode and copies the row into the
	 * form. Without one, it disables delete and hides the watched button. Any exception is logged
	 * and can leave the form partly filled.
	 */
	private void populateFields() {
		try {
			if (mRowId != null && mRowId != 0) 
			{
				/* update header */
				TextView txtHeader = (TextView) findViewById(R.id.header);
				txtHeader.setText("Edit Movie");
	
				/* enable delete button */
				Button deleteButton = (Button) findViewById(R.id.delete);
				deleteButton.setEnabled(true);
							
				/* mark watched button */
				Button btnWatched = (Button) findViewById(R.id.btnWatched);
				btnWatched.setVisibility(View.VISIBLE);
				
				/* retrieve note */
				mDbHelper.open();
				Cursor note = mDbHelper.fetchNote(mRowId);
	
				if (note.moveToFirst()) {
					do {
						strName = note.getString(note.getColumnIndexOrThrow("name"));
						puid = note.getString(note.getColumnIndexOrThrow("puid"));
						strNote = note.getString(note.getColumnIndexOrThrow("note"));
						intWatched = note.getInt(note.getColumnIndexOrThrow("watched"));
						
						intCategory = note.getInt(note.getColumnIndexOrThrow("category"));
						fltRating = note.getFloat(note.getColumnIndexOrThrow("rating"));
						upc = note.getString(note.getColumnIndexOrThrow("barcode"));
						strLoaned = note.getString(note.getColumnIndexOrThrow("loaned"));
	
						// Running time, format, region, rated, location, cover URL and summary are
						// kept in the generic columns int1, int2, text1, int3, text2, text3 and
						// text4.
						intRunningTime = note.getInt(note.getColumnIndexOrThrow("int1"));
						intFormat = note.getInt(note.getColumnIndexOrThrow("int2"));
						strRegion = note.getString(note.getColumnIndexOrThrow("text1"));
	
						intRated = note.getInt(note.getColumnIndexOrThrow("int3"));
						strLocation = note.getString(note.getColumnIndexOrThrow("text2"));
						strCoverUrl = note.getString(note.getColumnIndexOrThrow("text3"));
						strSummary = note.getString(note.getColumnIndexOrThrow("text4"));
						
						// A stored text of null is shown as an empty field rather than as the word
						// null.
						if (strLocation != null && strLocation.equals("null")) {
							strLocation = "";
						}

						if (strCoverUrl != null && strCoverUrl.equals("null")) {
							strCoverUrl = "";
						}

						if (strSummary != null && strSummary.equals("null")) {
							strSummary = "";
						}

						// A stored barcode also starts the remote cover and blurb requests unless
						// intHide is 1.
						if (upc != null && !upc.equals("")) {
							txtBarcode.setText(upc);
							if (intHide != 1) {
								showRemoteImage(upc);
								showBlurb();
							}
						}

						if (strCoverUrl != null && !strCoverUrl.equals("") && !strCoverUrl.equals("null")) {
							showCover();
							txtCoverUrl.setText(strCoverUrl);
						}

						if (strSummary != null && !strSummary.equals("") && !strSummary.equals("null")) {
							txtSummary.setText(strSummary);
						}
	
						// text views
						txtName.setText(strName);
						chcCategory.setSelection(intCategory);
						chcFormat.setSelection(intFormat);
						chcRated.setSelection(intRated);
						txtNote.setText(strNote);
						txtLoaned.setText(strLoaned);
						txtRegion.setText(strRegion);
						txtLocation.setText(strLocation);
						
						// -1 is the blank marker that saveState writes for an empty or unparsable
						// number, so a blank running time stays blank after a save and reload
						// instead of showing -1.
						if (intWatched == -1) {
							txtWatched.setText("");
						} else {
							txtWatched.setText(Integer.toString(intWatched));
						}
	
						if (intRunningTime == -1) {
							txtRunningTime.setText("");
						} else {
							txtRunningTime.setText(Integer.toString(intRunningTime));
						}
	
						ratingbar.setRating(fltRating);
	
					} while (note.moveToNext());
				}
				note.close();
				mDbHelper.close();
			} else {
				/* disable delete button */
				Button deleteButton = (Button) findViewById(R.id.delete);
				deleteButton.setEnabled(false);
				
				/* mark watched button */
				Button btnWatched = (Button) findViewById(R.id.btnWatched);
				btnWatched.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			Log.i("ItemEdit", e.getMessage());
		}
	}

	/**
	 * Opens a fresh ItemEdit with no row id, so it starts as a new movie; only the mode is carried
	 * over.
	 */
	private void addAnother() {
		Intent intent = new Intent(this, ItemEdit.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("mode", this.mode);
		startActivity(intent);
	}
    
    /**
     * Reads every field, converts the numbers and spinner positions, and then updates the row when
     * mRowId is set or inserts a new one otherwise. On any failure it shows an error in the status
     * view and rethrows as an unchecked exception.
     */
    private void saveState() {
    	try {
			mDbHelper.open();
			
			// get text values
			strName = txtName.getText().toString().trim();
			strNote = txtNote.getText().toString().trim();
			strLoaned = txtLoaned.getText().toString().trim();
			strRegion = txtRegion.getText().toString().trim();
			strLocation = txtLocation.getText().toString().trim();
			strCoverUrl = txtCoverUrl.getText().toString().trim();
			strSummary = txtSummary.getText().toString().trim();
			
			// A blank or non-numeric entry becomes -1; for example, an empty watched field and a
			// running time typed as 90 min both store -1.
			try {
				intWatched = Integer.parseInt(txtWatched.getText().toString());
			} catch (Exception e) {
				intWatched = -1;
			}
			
			try {
				intRunningTime = Integer.parseInt(txtRunningTime.getText().toString());
			} catch (Exception e) {
				intRunningTime = -1;
			}
	
			intCategory = chcCategory.getSelectedItemPosition();
			intFormat = chcFormat.getSelectedItemPosition();
			intRated = chcRated.getSelectedItemPosition();
			fltRating = ratingbar.getRating();
			
			// id? edit
			if (mRowId != null && mRowId != 0) 
			{
				// note update
				mDbHelper.updateNote(mRowId, strName, intCategory, fltRating, strNote, intWatched, upc, strLoaned,
						intRunningTime, intFormat, strRegion, intRated, strLocation, strCoverUrl, strSummary);
			} else // add 
			{
				// add note to database
				long movieCreated = mDbHelper.createNote(strName, puid, intCategory, fltRating, strNote, intWatched, upc, strLoaned, 
						intRunningTime, intFormat, strRegion, intRated, strLocation, strCoverUrl, strSummary);
				// A positive insert id becomes mRowId, so the next save from this screen updates
				// the row instead of inserting another.
				if (movieCreated > 0) {
					mRowId = movieCreated;
				}
			}
			mDbHelper.close();
    	} catch (Exception error) {
			status = (TextView) findViewById(R.id.status);
			status.setText("There was a problem saving this movie");
			// callers stop here rather than report the movie as saved
			throw new RuntimeException(error);
    	}
	}

    /**
     * Masks the screen size bits of screenLayout; large and xlarge qualify, while small and normal
     * return false.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
	
	/**
	 * Keeps the row id across recreation such as rotation, so a new movie that has been saved once
	 * reopens as that stored row.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			if (mRowId != null) {
				outState.putLong("_id", mRowId);
			}
		} catch (Exception error) {
			Log.i("ItemEdit", error.getMessage());
		}
	}
	
	/**
	 * Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create and add new menu items.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	/**
	 * Home and Exit both bring Main to the top without animation, and Exit also passes mode exit
	 * and finishes this screen. Settings opens on top of this screen. Unknown ids return false so
	 * the framework can handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case 0:
		{
			Intent myIntent = new Intent(ItemEdit.this, Main.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
			return true;
		}
		
		case 1: {
			Intent myIntent = new Intent(ItemEdit.this, Settings.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(myIntent);
			return true;
		} 
		
		case 2: {
			Intent myIntent = new Intent(ItemEdit.this, Main.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.putExtra("mode", "exit");
			startActivity(myIntent);
			finish();
			return true;
		}}
		return false;
	}
	
	/**
	 * Open dialogs are dismissed when the screen pauses, so none stays attached to this activity's
	 * window; onDestroy repeats the same check.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			try { myAlertDialog.dismiss(); } catch (Exception e1) { }
		}

		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			try { myProgressDialog.dismiss(); } catch (Exception e1) { }
		}
	}

	@Override
	public void onDestroy() {
		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			try { myAlertDialog.dismiss(); } catch (Exception e1) { }
		}

		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			try { myProgressDialog.dismiss(); } catch (Exception e1) {}
		}

		super.onDestroy();
	}

	/**
	 * The current name seeds the search, and mode edit is passed along; the chosen result comes
	 * back to onActivityResult under FIND_COVER.
	 */
	private void launchCover() {
		Intent intent = new Intent(this, SearchOnlineActivity.class);
		intent.putExtra("search", txtName.getText().toString().trim());
		intent.putExtra("mode", "edit");
		startActivityForResult(intent, FIND_COVER);
	}

	/**
	 * Loads the cover thumbnail for a barcode through a Fresco controller. The listener hides the
	 * view when loading fails or the final image is at most one pixel tall, and shows it
	 * otherwise. A null or empty code, or the text null, loads nothing.
	 */
	private void showRemoteImage(String movieCode) {
		try {
			// only for a usable barcode
			if (movieCode != null && !movieCode.equals("") && !movieCode.equals("null")) {
				final String imageUrl = "http://covers.example/movie/thumbs/" + movieCode + ".jpg";
				final SimpleDraweeView thumbnail = (SimpleDraweeView) findViewById(R.id.thumbnail);
				BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
					@Override
					public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
						if (imageInfo.getHeight() <= 1) {
							thumbnail.setVisibility(View.GONE);
						} else {
							thumbnail.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(String id, Throwable throwable) {
						thumbnail.setVisibility(View.GONE);
					}
				};

				thumbnail.setController(Fresco.newDraweeControllerBuilder()
						.setUri(Uri.parse(imageUrl))
						.setControllerListener(listener)
						.build());
			}
		} catch (Exception e) {
			Log.e(TAG, "error loading local image:" + e.getMessage());
		}
	}
}
