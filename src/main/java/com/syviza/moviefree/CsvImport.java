/*
 * Android activity that copies movie rows from a user-chosen CSV file into the app database
 * through DbAdapter. onCreate inflates the layout, builds a single-file picker limited to .csv
 * files under /mnt, and wires the import button to show it. The picker's selection listener does
 * the whole import: it splits each line on commas outside quotes, parses the columns with a
 * per-column fallback, stores each qualifying row with createNote, then reports the count in a
 * toast. onRequestPermissionsResult shows the same picker again once read permission is granted,
 * and the tab bar and options menu start other activities.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Imports movies from a user-picked .csv file, one row per movie. Columns are read by position:
 * title, category, rating, note, times watched, barcode, loaned to, running time, format, region,
 * rated, location, cover URL, summary.
 */
public class CsvImport extends Activity {

	/**
	 * Opened just before the first line is read and closed after the loop, so every createNote
	 * call in the selection listener runs against the open database.
	 */
	private DbAdapter mDbHelper;
	/**
	 * Shared by the import button, which shows it, and by onRequestPermissionsResult, which shows
	 * it again after read permission is granted.
	 */
	private FilePickerDialog dialog;
	ListAdapter adapter;
	ArrayList<String> str = new ArrayList<String>();
    private final static String TAG = CsvImport.class.getName();
    private FirebaseAnalytics mFirebaseAnalytics;
    private Boolean firstLvl = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both kits are registered before setString so the activity name attached next is recorded
        // with Crashlytics reports from this screen.
        Fabric.with(this, new Crashlytics()); Fabric.with(this, new Answers());
        Crashlytics.setString("activity", TAG);
		
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        
        setContentView(R.layout.csvimport);
	    // Applied after setContentView, because findViewById only finds baselayout once the layout
	    // is inflated.
	    App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));

		mDbHelper = new DbAdapter(this);

		Button import_button = (Button) findViewById(R.id.import_button);

        DialogProperties properties = new DialogProperties();
        String[] exts = {"csv"};

        // One file at a time, and only files rather than directories can be chosen.
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        // Root, error directory and starting offset all point at /mnt, so browsing starts there
        // and falls back there.
        properties.root = new File("/mnt");
        properties.error_dir = new File("/mnt");
        properties.offset = new File("/mnt");
        // Only files with the csv extension are listed in the picker.
        properties.extensions = exts;
        dialog = new FilePickerDialog(CsvImport.this, properties, R.style.Theme_AppCompat_Light_Dialog_Alert);

        dialog.setTitle("Select a File");

        import_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//Pick the file using file chooser
                dialog.show();
            }
        });

        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {
                //files is the array of the paths of files selected by the Application User.
                try {
                    // Only the first selected path is used; an empty array throws
                    // ArrayIndexOutOfBoundsException, which the outermost catch logs without
                    // importing anything.
                    String fullPath = files[0];
                    FileInputStream csvFile;
                    try {
                        csvFile = new FileInputStream(fullPath);
                        mDbHelper.open();
                        // Loaded once per import; a category's position in this array is the
                        // categoryid stored for a row.
                        String[] strCategories = getResources().getStringArray(R.array.categories);
                        String line = "";
                        // Bytes are decoded with the platform default charset.
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(csvFile));
                        int row = 0;
                        // Every line, including a header row, goes through the same parsing; the
                        // header is only filtered out at the insert check below.
                        while ((line = bufferedReader.readLine()) != null) {
                            // split on commas that are outside quoted fields
                            String[] text = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                            // The lookahead accepts a comma only when an even number of quotes
                            // follows it, so "Alien, The",Horror,4.5 yields three pieces; split
                            // also drops trailing empty pieces, so Alien,, yields one element and
                            // higher indexes throw.
                            String title = "";
                            String movie_uuid = "";
                            int categoryid = 0;
                            float rating = 0.00f;
                            String comments = "";
                            // -1 marks an absent or unparseable watched count; runningtime below uses
                            // the same marker.
                            int watched = -1;
                            String barcode = "";
                            String loaned = "";
                            int runningtime = -1;
                            int format_id = 0;
                            String region = "";
                            int rated = 0;
                            String location = "";
                            String cover_url = "";
                            String summary = "";

                            try {
                                // split always returns at least one element, so text[0] exists; an
                                // empty line gives an empty title and the row is not imported.
                                if (text[0] != null)
                                    title = text[0].replaceAll("\"", "");
                                // Leaves the while loop entirely, so no rows after a WISH LIST row
                                // are imported.
                                if (title.equals("WISH LIST"))
                                    break;
                                if (!title.equals("") ) {
                                    try {
                                        if (text[1] != null) {
                                            String category = text[1].replaceAll("\"", "");
                                            // Matching trims the column and ignores case, so "
                                            // horror" matches "Horror"; with duplicate names the
                                            // last match wins, and no match keeps index 0.
                                            for (int i = 0; i < strCategories.length; i++) {
                                                if (strCategories[i].toLowerCase(Locale.getDefault()).equals(category.trim().toLowerCase(Locale.getDefault())))
                                                    categoryid = i;
                                            }
                                        }
                                    } catch (Exception cat) {
                                        Log.d("import category error", cat.toString());
                                        categoryid = 0;
                                    }
                                    // Each column below has its own try block, so a short row
                                    // throws ArrayIndexOutOfBoundsException at the first missing
                                    // index and that field keeps its default.
                                    try {
                                        if (text[2] != null)
                                            rating = Float.parseFloat(text[2].replaceAll("\"", "").trim());
                                    } catch (Exception f_pr) {
                                        Log.d("import rating", f_pr.toString());
                                        rating = 0;
                                    }
                                    try {
                                        if (text[3] != null)
                                            comments = text[3].replaceAll("\"", "");
                                        comments = comments.trim();
                                    } catch (Exception f_pr) {
                                        Log.d("import note", f_pr.toString());
                                        comments = "";
                                    }
                                    try {
                                        if (text[4] != null)
                                            watched = Integer.parseInt(text[4].replaceAll("\"", "").trim());
                                    } catch (Exception f_pr) {
                                        Log.i("import watched", f_pr.toString());
                                        watched = -1;
                                    }
                                    try {
                                        if (text[5] != null)
                                            barcode = text[5].replaceAll("\"", "");
                                        barcode = barcode.trim();
                                    } catch (Exception f_pr) {
                                        Log.d("import barcode", f_pr.toString());
                                        barcode = "";
                                    }
                                    try {
                                        if (text[6] != null)
                                            loaned = text[6].replaceAll("\"", "");
                                        loaned = loaned.trim();
                                    } catch (Exception f_pr) {
                                        Log.d("import loaned", f_pr.toString());
                                        loaned = "";
                                    }
                                    try {
                                        // Unlike the columns above, a missing index and a bad
                                        // number fall into the same catch and both give -1.
                                        runningtime = Integer.parseInt(text[7].replaceAll("\"", "").trim());
                                    } catch (Exception f_pr) {
                                        Log.i("import running_time", f_pr.toString());
                                        runningtime = -1;
                                    }
                                    // a row without a format column fails here and skips the remaining columns
                                    if (text[8] != null) {
                                        try {
                                            String format = text[8].replaceAll("\"", "");
                                            // Looked up per row; as with categories, the index of
                                            // the last case-insensitive match is the format_id,
                                            // and no match leaves 0.
                                            String[] strFormats = getResources().getStringArray(R.array.formats);
                                            for (int i=0; i < strFormats.length; i++)
                                                if (strFormats[i].toLowerCase(Locale.getDefault()).equals(format.trim().toLowerCase(Locale.getDefault()))) {
                                                    format_id = i;
                                                }
                                        } catch (Exception f_pr) {
                                            format_id = 0;
                                        }
                                    }
                                    try {
                                        if (text[9] != null)
                                            region = text[9].replaceAll("\"", "");
                                        region = region.trim();
                                    } catch (Exception f_pr) {
                                        Log.d("import region", f_pr.toString());
                                        region = "";
                                    }
                                    try {
                                        // The rated column must hold an integer; text such as
                                        // PG-13 fails to parse and gives 0.
                                        rated = Integer.parseInt(text[10].replaceAll("\"", "").trim());
                                    } catch (Exception f_pr) {
                                        Log.i("import rated", f_pr.toString());
                                        rated = 0;
                                    }
                                    try {
                                        if (text[11] != null)
                                            location = text[11].replaceAll("\"", "");
                                        location = location.trim();
                                    } catch (Exception f_pr) {
                                        Log.d("import location", f_pr.toString());
                                        location = "";
                                    }
                                    try {
                                        if (text[12] != null)
                                            cover_url = text[12].replaceAll("\"", "");
                                        cover_url = cover_url.trim();
                                    } catch (Exception f_pr) {
                                        Log.d("import cover_url", f_pr.toString());
                                        cover_url = "";
                                    }
                                    try {
                                        if (text[13] != null)
                                            summary = text[13].replaceAll("\"", "");
                                        summary = summary.trim();
                                    } catch (Exception f_pr) {
                                        Log.d("import summary", f_pr.toString());
                                        summary = "";
                                    }
                                }
                            } catch (Exception ex) {
                                // Reached mainly when text[8] is out of range; fields parsed so
                                // far keep their values, the rest keep their defaults, and the row
                                // is still inserted below.
                                Log.e(TAG, "Error="+ex.getMessage());
                            }
                            try {
                                // Skips the header row, whose first column is movie and fourth is
                                // note, plus rows with an empty title; "Alien",Horror gives title
                                // Alien and is inserted.
                                if (!(title.equals("movie") && comments.equals("note")) && !title.equals("WISH LIST") && !title.equals("")) {
                                    // A new UUID for every row, so importing the same file twice
                                    // creates a second copy of each movie.
                                    movie_uuid = UUID.randomUUID().toString();
                                    mDbHelper.createNote(title, movie_uuid, categoryid, rating, comments,
                                            watched, barcode, loaned, runningtime, format_id, region, rated, location,
                                            cover_url, summary);
                                    // Counts only rows whose createNote call returned without
                                    // throwing; a failed insert is logged and left out of the
                                    // total.
                                    row++;
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage());
                            }
                        }
                        // Closed after the whole file is read; the database connection is closed
                        // separately below.
                        csvFile.close();
                        if (row > 0) {
                            String message = "Imported " + row;
                            // One row gives "Imported 1 movie", three give "Imported 3 movies".
                            message = row == 1 ? message + " movie\n" : message + " movies\n";
                            Toast toast = Toast.makeText(CsvImport.this, message, Toast.LENGTH_LONG);
                            // Centres the toast, keeping its default vertical offset and half of
                            // its default horizontal offset.
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
                            toast.show();
                        }
                        mDbHelper.close();
                    } catch (FileNotFoundException e) {
                        // A missing file or read error is only logged; the user sees no toast.
                        Log.e(TAG, "File not found: "+e.toString());
                    } catch (IOException e) {
                        Log.e(TAG, "Can not read file: "+e.toString());
                    }

                }
                catch (Exception e) {
                    Log.e(TAG, "error selecting file="+e.getMessage());
                }
            }
        });

        setListeners();
	}
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the picker's read-permission request is handled; once it is granted the picker
            // is shown again, otherwise a toast explains why nothing opens.
            case FilePickerDialog.EXTERNAL_READ_PERMISSION_GRANT: {
                // An empty grantResults array, which Android returns when the request is
                // interrupted, is treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (dialog != null) { //Show dialog if the read permission has been granted.
                        dialog.show();
                    }
                } else {
                    Toast.makeText(CsvImport.this, "Permission is Required for getting list of files", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    /**
     * All four tabs share one listener, which picks the destination from the clicked view's id.
     */
    private void setListeners() {
	    ((TextView)findViewById(R.id.tab1)).setOnClickListener(onClickListener);
	    ((TextView)findViewById(R.id.tab2)).setOnClickListener(onClickListener);
	    ((TextView)findViewById(R.id.tab3)).setOnClickListener(onClickListener);
	    ((TextView)findViewById(R.id.tab4)).setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
                // Home uses FLAG_ACTIVITY_CLEAR_TOP so an existing Main instance is brought
                // forward and the activities above it are cleared.
                case R.id.tab1:
                    Intent intent = new Intent(CsvImport.this, Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                // Search, Dashboard and Wishlist are started on top of this screen, which stays on
                // the back stack.
                case R.id.tab2:
                    Intent search_intent = new Intent(CsvImport.this, Search.class);
                    search_intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(search_intent);
                    break;
                case R.id.tab3:
                    Intent dash_intent = new Intent(CsvImport.this, Dashboard.class);
                    dash_intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(dash_intent);
                    break;
                case R.id.tab4:
                    Intent wishlist_intent = new Intent(CsvImport.this, Wishlist.class);
                    wishlist_intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(wishlist_intent);
                    break;
            }
		}
	};

    @Override
    public boolean onCreateOptionsMenu( Menu menu)
    {
        // The item ids 0, 1 and 2 are the values onOptionsItemSelected switches on; all share
        // order 0, so items appear in the order added.
        menu.add(0, 0, 0, "Home");
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item)
    {
        Intent i;

        switch( item.getItemId())
        {
            case 0:
                // Same navigation as the Home tab: return to Main and clear the activities above
                // it.
                i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;

            case 1:
                // Settings opens on top of this screen, so Back returns here.
                i = new Intent(this, Settings.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                return true;

            case 2:
                // Starts Main with a mode extra of exit and clears the activities above it, then
                // finishes this activity; what the extra triggers is decided inside Main.
                i = new Intent(this, Main.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("mode", "exit");
                startActivity(i);
                this.finish();
                return true;

            default:
                // Returning false lets ids not added here fall through to the default menu
                // handling.
                return false;
        }
    }

}
