/*
 * Builds the app's tools hub screen. onCreate starts crash reporting and analytics, applies the
 * theme to the root layout, and wires the four tab views to one shared listener. It also wires
 * each tool button to open its own activity without a transition animation. The categories button
 * instead shows a dialog asking the user to buy the full version. An options menu offers Home,
 * Settings and Exit. onPause closes that dialog and any progress dialog so neither stays up once
 * the screen leaves the foreground.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class Dashboard extends Activity {
	private static final String TAG = "Dashboard";
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Only read by hideProgress, which checks it for null before dismissing it.
	 */
	private ProgressDialog progress;

	/**
	 * Kept as a field so onPause and the dialog's own button handler can reach the dialog that
	 * showUpgrade built most recently.
	 */
	private AlertDialog myAlertDialog = null;
	String strURL = "http://catalog.example/movie/a102/dash?p=0&t=0";
	
	private int intTheme = 0;
	private boolean isError = false;

	int randomAppwall = 1;

	//OnClickListener for the tabs
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Tab1 returns to Main with CLEAR_TOP, which removes the activities stacked above an
			// existing Main. Tab3 starts another Dashboard on top of this one, because no
			// single-top flag is set.
			switch (v.getId())
			{
				case R.id.tab1:
					Intent in = new Intent(Dashboard.this, Main.class);
					// setFlags replaces every flag on the intent, so CLEAR_TOP has to be added
					// afterwards with addFlags to keep both flags.
					in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(in);
					break;
				case R.id.tab2:
					in = new Intent(Dashboard.this, Search.class);
					in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(in);
					break;
				case R.id.tab3:
					in = new Intent(Dashboard.this, Dashboard.class);
					in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(in);
					break;
				case R.id.tab4:
					in = new Intent(Dashboard.this, Wishlist.class);
					in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(in);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		// Fabric is set up first so that the Crashlytics key set next is attached to reports. The
		// key tags them with this screen's TAG, "Dashboard".
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Every findViewById call below depends on this layout being inflated first; before that
		// they would return null.
		setContentView(R.layout.dashboard);
		
		// Receives the root RelativeLayout of the inflated dashboard layout so the theme can be
		// applied to it.
		App.getTheme(this,
				(RelativeLayout) findViewById(R.id.baselayout));

		setListeners();

		// Appends the value of intTheme, which is still 0 here, as another t parameter on the URL
		// string.
		strURL += "&t=" + intTheme;

		Button btnSettings = (Button)findViewById(R.id.btn_settings);
		Button btnStats = (Button)findViewById(R.id.btn_stats);
		Button btnBackup = (Button)findViewById(R.id.btn_export);
		Button btnRestore = (Button)findViewById(R.id.btn_import);
		Button btnBulk = (Button)findViewById(R.id.btn_bulkscan);
		Button btnCsvExport = (Button)findViewById(R.id.btn_csvexport);
		Button btnCsvImport = (Button)findViewById(R.id.btn_csvimport);
		Button btnAbout = (Button)findViewById(R.id.btn_about);
		Button btnDelete = (Button)findViewById(R.id.btn_delete);
		Button btnFilter = (Button)findViewById(R.id.btn_filter);
		Button btnRate = (Button)findViewById(R.id.btn_rate);
		Button btnRandom = (Button)findViewById(R.id.btn_random);
		Button btnCategories = (Button)findViewById(R.id.btn_categories);

		Button btnWhy = (Button)findViewById(R.id.btn_why);

		// Each tool button below follows the same pattern: an explicit intent to its own activity,
		// with NO_ANIMATION so the switch happens without a transition.
		btnWhy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tmp = new Intent(Dashboard.this, Why.class);
				tmp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tmp);
			}
		});

		// Opens the upgrade dialog instead of a screen, since categories are not offered in this
		// version.
		btnCategories.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpgrade();
			}
		});

		btnRandom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tmp = new Intent(Dashboard.this, PickRandom.class);
				tmp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tmp);
			}
		});

		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tmp = new Intent(Dashboard.this, Filter.class);
				tmp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tmp);
			}
		});

		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tmp = new Intent(Dashboard.this, Delete.class);
				tmp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tmp);
			}
		});

		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tmp = new Intent(Dashboard.this, Settings.class);
				tmp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tmp);
			}
		});

		btnStats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tmp = new Intent(Dashboard.this, Stats.class);
				tmp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tmp);
			}
		});

		btnBackup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tmp = new Intent(Dashboard.this, Backup.class);
				tmp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tmp);
			}
		});

		btnRestore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tmp = new Intent(Dashboard.this, Restore.class);
				tmp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tmp);
			}
		});

		btnBulk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tmp = new Intent(Dashboard.this, Bulk.class);
				tmp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tmp);
			}
		});

		btnCsvExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tmp = new Intent(Dashboard.this, CsvExport.class);
				tmp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tmp);
			}
		});
		btnCsvImport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tmp = new Intent(Dashboard.this, CsvImport.class);
				tmp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tmp);
			}
		});

		btnRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses an implicit ACTION_VIEW intent with a market: URI for this app's own
				// package, so the store app handles it.
				Intent tmp = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syviza.moviefree"));
				tmp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tmp);
			}
		});

		btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tmp = new Intent(Dashboard.this, About.class);
				tmp.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(tmp);
			}
		});

	}

	/**
	 * Does nothing when no progress dialog exists or it is already hidden, so it is harmless to
	 * call from onPause.
	 */
	private void hideProgress(){
		if(progress != null && progress.isShowing()){
			progress.dismiss();
		}
	}

	private void showUpgrade() {

		// Each call creates a new dialog and overwrites the field, so the field only refers to the
		// latest one.
		myAlertDialog = new AlertDialog.Builder(Dashboard.this).create();
		myAlertDialog.setIcon(R.drawable.dialog);
		myAlertDialog.setTitle("Not Available in Free Version");
		myAlertDialog
				.setMessage("This feature is not available in the free version of this app.\n\n"
						+ "Please purchase the full version to use this feature. (plus, the paid version has no ads!)\n\n"
						+ "Note: If you buy the full version, you don't need to re-enter your movies. Just backup your movies from the free version under Tools and restore them in the paid version.");
		// The positive button, labelled "No Thanks", only closes the dialog. The isShowing check
		// skips the dismiss if the dialog is already gone.
		myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "No Thanks",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(myAlertDialog.isShowing()){
							myAlertDialog.dismiss();
						}

					}
				});
		// The negative button, "More Info", opens the store listing for com.syviza.movie, a
		// package ID that differs from this app's own ID.
		myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "More Info",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.syviza.movie"));
						startActivity(intent);
					}
				});

		myAlertDialog.show();

	}

	//Set OnClickListener to each tab
	private void setListeners()
	{
		((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item IDs are 0, 1 and 2, because Menu.NONE is 0 and Menu.FIRST is 1.
		// onOptionsItemSelected switches on those same values.
		menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Home");
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Settings");
		menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, "Exit");

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent in;
		// Returns true for the three items added in onCreateOptionsMenu. For any other ID it
		// returns false so that default menu handling continues.
		switch (item.getItemId())
		{
			case Menu.NONE:
				in = new Intent(this, Main.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);

				return true;

			case Menu.FIRST:

				in = new Intent(this, Settings.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				startActivity(in);

				return true;

			// Exit goes back to Main with CLEAR_TOP, passes a "mode" extra with the value "exit",
			// and then finishes this activity so it does not stay on the stack.
			case Menu.FIRST + 1:

				in = new Intent(this, Main.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				in.putExtra("mode", "exit");
				startActivity(in);
				finish();

				return true;
		}

		return false;
	}

    @Override
    protected void onPause(){
		super.onPause();
		// Closes the upgrade dialog while the activity leaves the foreground, so it is not left
		// attached to this activity's window.
		if(myAlertDialog != null && myAlertDialog.isShowing())
			myAlertDialog.dismiss();
        hideProgress();
    }
}
