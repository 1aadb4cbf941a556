/*
 * Builds a search hub screen with four text fields, each sending its trimmed query to its own
 * results activity under the extra "search", plus a barcode button that launches the ZXing
 * scanner. Buttons and the keyboard GO action on each field call the same click method, so both
 * routes behave alike. A scan result comes back through onActivityResult and is forwarded to
 * MySearch as the extra "barcode". Empty input opens an alert kept in myAlertDialog, which onPause
 * and onDestroy dismiss. Bottom tabs and a three-item options menu move to the app's other
 * screens.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

public class Search extends Activity {
	private static final String TAG = "Search";
	/**
	 * Static, so one value is shared by every instance of this activity; the scan button resets it
	 * to false before each scan.
	 */
	private static boolean bOnline = false;
	/**
	 * Holds the most recent empty-input alert; it is null until the first empty search and is
	 * replaced on each later one, so onPause and onDestroy null-check it.
	 */
	private AlertDialog myAlertDialog = null;
	private FirebaseAnalytics mFirebaseAnalytics;
	private AdView mAdView;
	private Context mContext;

	/**
	 * Order matters here: the window feature must be requested before setContentView, and every
	 * findViewById below needs the content view already set.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android throws if a window feature is requested after content has been added, so this
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Crash reporting starts before layout inflation so that failures in the rest of onCreate
		// are reported; the "activity" key tags each report with this screen.
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", "Search");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.search);
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, layout);

		View divider = findViewById(R.id.divider);
		divider.setBackgroundColor(App.getDivider(this));		

		View divider2 = findViewById(R.id.divider2);
		divider2.setBackgroundColor(App.getDivider(this));		

		// Uses findViewById on the tab views, so it must run after setContentView.
		setListeners();

		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		final Button btnSearch = (Button) findViewById(R.id.btnSearch);
		final ImageButton btnScan = (ImageButton) findViewById(R.id.barcode);
		final Button btnSearchOnline = (Button) findViewById(R.id.btnSearchOnline);
		final Button btnSearchTV = (Button) findViewById(R.id.btnSearchTV);
		final Button btnSearchOnlineAlt = (Button) findViewById(R.id.btnSearchOnline2);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickSearch();
			}
		});

		btnSearchOnline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickSearchOnline();
			}
		});

		btnSearchTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickSearchTV();
			}
		});

		btnSearchOnlineAlt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickSearchOnlineAlt();
			}
		});

		// Each scan starts a scanner activity for result; its answer arrives in onActivityResult
		// rather than here.
		btnScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Search.bOnline = false;
				IntentIntegrator integrator = new IntentIntegrator(
						Search.this);
				// Limits the scan intent to the ZXing Barcode Scanner app; when that app is
				// missing, the integration library offers to install it instead of scanning.
				integrator
						.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);
				integrator.initiateScan();
			}
		});

		EditText edit = (EditText) findViewById(R.id.txtSearch);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the GO keyboard action triggers a search and is consumed; any other action
				// returns false so the system handles it normally.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					clickSearch();
					return true;
				}
				return false;
			}
		});

		EditText editOnline = (EditText) findViewById(R.id.txtSearchOnline);
		editOnline.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					clickSearchOnline();
					return true;
				}
				return false;
			}
		});

		EditText editOnline3 = (EditText) findViewById(R.id.txtSearchTV);
		editOnline3.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					clickSearchTV();
					return true;
				}
				return false;
			}
		});

		EditText editOnlineAlt = (EditText) findViewById(R.id.txtSearchOnline2);
		editOnlineAlt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					clickSearchOnlineAlt();
					return true;
				}
				return false;
			}
		});

	}

	/**
	 * Cancelled scans are ignored. parseActivityResult returns null for other request codes, and
	 * the scanned contents are forwarded to MySearch as they are, even if the scanner returned
	 * none.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == IntentIntegrator.REQUEST_CODE
				&& resultCode != RESULT_CANCELED) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(
					requestCode, resultCode, intent);
			if (scanResult != null) {
				// handle scan result
				String barcode = scanResult.getContents();

				Intent searchIntent = new Intent(this, MySearch.class);
				searchIntent.putExtra("barcode", barcode);
				startActivity(searchIntent);
			}
		}
	}

	/**
	 * Reads and trims the main field; for example "  Alien " becomes "Alien" and opens MySearch,
	 * while "   " trims to "" and shows the alert instead.
	 */
	private void clickSearch() {

		EditText edit = (EditText) findViewById(R.id.txtSearch);
		String search = edit.getText().toString();
		search = search.trim();

		if (search.equals("")) {
			// A new dialog is built on each empty search and overwrites the field, so only the
			// latest one can be dismissed by the lifecycle methods.
			myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Search Movies");
			myAlertDialog.setMessage("Please enter something");
			myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The isShowing check and the swallowed exception keep the OK tap from
							// crashing if the dialog is already gone.
							if (myAlertDialog.isShowing()) {
								try {
									myAlertDialog.dismiss();
								} catch (Exception e) {
								}
							}
						}
					});
			// Exceptions from show, such as when the activity window is no longer valid, are
			// swallowed so an empty search cannot crash the screen.
			try {
				myAlertDialog.show();
			} catch (Exception e) {
			}
		} else {
			Intent searchIntent = new Intent(this, MySearch.class);
			searchIntent.putExtra("search", search);
			startActivity(searchIntent);
		}
	}

	/**
	 * Same trim and empty check as clickSearch, but it reads the online field and opens
	 * SearchOnlineActivity, which starts its query at once when "search" is non-empty.
	 */
	private void clickSearchOnline() {

		EditText edit = (EditText) findViewById(R.id.txtSearchOnline);
		String search = edit.getText().toString();
		search = search.trim();

		if (search.equals("")) {
			myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Search Movies");
			myAlertDialog.setMessage("Please enter something");
			myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (myAlertDialog.isShowing()) {
								try {
									myAlertDialog.dismiss();
								} catch (Exception e) {
								}
							}
						}
					});
			try {
				myAlertDialog.show();
			} catch (Exception e) {
			}
		} else {
			Intent searchIntent = new Intent(this, SearchOnlineActivity.class);
			searchIntent.putExtra("search", search);
			startActivity(searchIntent);
		}
	}

	/**
	 * Same pattern for the TV field: the alert title differs, and a non-empty query goes to
	 * SearchTVActivity.
	 */
	private void clickSearchTV() {

		EditText edit = (EditText) findViewById(R.id.txtSearchTV);
		String search = edit.getText().toString();
		search = search.trim();

		if (search.equals("")) {
			myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Search TV Shows");
			myAlertDialog.setMessage("Please enter something");
			myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (myAlertDialog.isShowing()) {
								try {
									myAlertDialog.dismiss();
								} catch (Exception e) {
								}
							}
						}
					});
			try {
				myAlertDialog.show();
			} catch (Exception e) {
			}
		} else {
			Intent searchIntent = new Intent(this, SearchTVActivity.class);
			searchIntent.putExtra("search", search);
			startActivity(searchIntent);
		}
	}

	/**
	 * Same pattern for the second online field; a non-empty query goes to SearchOnlineAltActivity.
	 */
	private void clickSearchOnlineAlt() {

		EditText edit = (EditText) findViewById(R.id.txtSearchOnline2);
		String search = edit.getText().toString();
		search = search.trim();

		if (search.equals("")) {
			myAlertDialog = new AlertDialog.Builder(this).create();
			myAlertDialog.setIcon(R.drawable.dialog);
			myAlertDialog.setTitle("Search Movies");
			myAlertDialog.setMessage("Please enter something");
			myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (myAlertDialog.isShowing()) {
								try {
									myAlertDialog.dismiss();
								} catch (Exception e) {
								}
							}
						}
					});
			try {
				myAlertDialog.show();
			} catch (Exception e) {
			}
		} else {
			Intent searchIntent = new Intent(this, SearchOnlineAltActivity.class);
			searchIntent.putExtra("search", search);
			startActivity(searchIntent);
		}
	}

	/**
	 * Shared by all four tabs and dispatched on view id; tab2 matches no case, so a tap on it
	 * reaches the empty default and does nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Intent intent;

			switch (view.getId()) {

			case R.id.tab1:

				intent = new Intent(Search.this, Main.class);
				// setFlags replaces every flag and addFlags then adds to them, so swapping these
				// two calls would drop CLEAR_TOP; CLEAR_TOP finishes the activities above an
				// existing Main instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;

			case R.id.tab3:

				// Without CLEAR_TOP, tab3 and tab4 start a new instance on top of this screen each
				// time.
				intent = new Intent(Search.this, Dashboard.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;

			case R.id.tab4:

				intent = new Intent(Search.this, Wishlist.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;

			default:
			}
		}
	};

	/**
	 * Attaches the one shared onClickListener to every tab; each id must exist in the search
	 * layout or the cast call fails on null.
	 */
	private void setListeners() {
		TextView tab;

		tab = (TextView) findViewById(R.id.tab1);
		tab.setOnClickListener(onClickListener);

		tab = (TextView) findViewById(R.id.tab2);
		tab.setOnClickListener(onClickListener);

		tab = (TextView) findViewById(R.id.tab3);
		tab.setOnClickListener(onClickListener);
	
		tab = (TextView) findViewById(R.id.tab4);
		tab.setOnClickListener(onClickListener);
	}

	/**
	 * The item ids 0, 1 and 2 are the values onOptionsItemSelected switches on, so the two methods
	 * must be changed together.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 0: // Home

			Intent intentClose = new Intent(this, Main.class);
			intentClose.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intentClose.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentClose);
			return true;

		case 1: // Settings

			Intent settings = new Intent(this, Settings.class);
			settings.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(settings);
			return true;

		// Exit brings Main forward with the extra mode=exit, then finishes this activity so it is
		// not left in the back stack.
		case 2: // Exit

			Intent intentorg = new Intent(this, Main.class);
			intentorg.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intentorg.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentorg.putExtra("mode", "exit");
			startActivity(intentorg);
			finish();

			return true;
		}

		// Returning false for unknown ids lets the system continue its normal menu handling.
		return false;
	}// end onOptionsItemSelected

	/**
	 * Dismisses a visible alert when the screen leaves the foreground, so the dialog is not left
	 * attached to a paused window.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			try {
				myAlertDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Dismissal happens before super.onDestroy so the dialog's window is removed while the
	 * activity still exists.
	 */
	public void onDestroy() {
		if (myAlertDialog != null && myAlertDialog.isShowing()) {
			try {
				myAlertDialog.dismiss();
			} catch (Exception e) {
			}
		}
		super.onDestroy();
	}

}
