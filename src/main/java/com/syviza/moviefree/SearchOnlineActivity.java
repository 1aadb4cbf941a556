/*
 * Runs a movie title search against the TMDB search/movie endpoint through Volley and lists the
 * matches. The query comes from the "search" extra, where a non-empty value starts a search at
 * once, or later from the field's search action and the search button; the "mode" extra is passed
 * through to the list adapter. Each response is parsed into four parallel lists that feed
 * SearchOnlineAdapter together with mRowListener. Row taps either open ItemEdit or WishEdit with
 * the tapped view's tag string, or return that string as result data and finish. mSearch,
 * mContext, progress and txtStatus are shared between onCreate and the Volley callbacks.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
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

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchOnlineActivity extends Activity {
	/**
	 * The full class name; it is used both as the log tag and as the Crashlytics "activity" value.
	 */
	private static final String TAG = SearchOnlineActivity.class.getName();
	/**
	 * Set in onCreate. Toasts, the results adapter and the row listener all use it.
	 */
	private Context mContext;
	private ProgressBar progress;
	private TextView txtStatus;
	/**
	 * The current query; the field and the button store it trimmed before each search, and the
	 * no-results message shows it unencoded.
	 */
	private String mSearch = "";
	/**
	 * Defaults to "add" unless the "mode" extra overrides it, and is handed to the adapter
	 * unchanged.
	 */
	private String mMode = "add";
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.activity_search_online);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this, layout);

		setListeners();

		// Must be assigned before the toast at the end of onCreate and before any search callback
		// reads it.
		mContext = this;
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		txtStatus = (TextView) findViewById(R.id.status);

		mSearch = "";
		Intent i = getIntent();

		// A launch without extras keeps the defaults; getString returns null for a missing key,
		// which the null checks skip.
		if (getIntent().getExtras() != null) {
			try {

				String search = i.getExtras().getString("search");
				if (search != null) {
					mSearch = search;
				}
				String mode = i.getExtras().getString("mode");
				if (mode != null) {
					mMode = mode;
				}
			} catch (Exception e) {
				Log.e(TAG, " error getting extra" + e.getLocalizedMessage());
			}
		}

		final EditText txtSearch = (EditText) findViewById(R.id.search);
		txtSearch.setText(mSearch);

		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the SEARCH keyboard action starts a query; other actions return false and
				// get default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Utils.hideKeyboard(SearchOnlineActivity.this);
					// Trimming means a field of only spaces gives "", which shows a toast and
					// sends no request.
					mSearch = txtSearch.getText().toString().trim();
					if (mSearch.equals("")) {
						Toast.makeText(mContext, "Please enter a movie title to search for", Toast.LENGTH_LONG).show();
					} else {
						searchTMDB(mSearch);
					}

					return true;
				}
				return false;
			}
		});

		ImageButton btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.hideKeyboard(SearchOnlineActivity.this);
				mSearch = txtSearch.getText().toString().trim();
				if (mSearch.equals("")) {
					Toast.makeText(mContext, "Please enter a movie title to search for", Toast.LENGTH_LONG).show();
				} else {
					searchTMDB(mSearch);
				}
			}
		});

		txtSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 of getCompoundDrawables is the right-hand drawable, since the array is
				// ordered left, top, right, bottom.
				final int DRAWABLE_RIGHT = 2;

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// a tap on the right-hand drawable clears the field
					if (event.getRawX() >= (txtSearch.getRight() - txtSearch.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
						txtSearch.setText("");
					}
				}
				// Returning false lets the normal touch handling, such as cursor placement and the
				// keyboard, still run.
				return false;
			}
		});

		Log.e(TAG, "msearch=" + mSearch);

		// The value from the extra is not trimmed, so only a truly empty extra skips the automatic
		// search.
		if (mSearch.equals("")) {
			Toast.makeText(mContext, "Enter a movie title to search", Toast.LENGTH_LONG).show();
		} else {
			searchTMDB(mSearch);
		}
	} // end onCreate

	/**
	 * Shows the spinner and clears the list first, so old results vanish while the new request
	 * runs; Volley delivers both callbacks on the main thread, so they update views directly.
	 */
	private void searchTMDB(String sSearch) {
		progress.setVisibility(View.VISIBLE);
		ListView listView = (ListView) findViewById(R.id.listv);
		listView.setAdapter(null);

		try {
			// URLEncoder turns spaces into "+" and "&" into "%26", so "fast & furious" becomes
			// "fast+%26+furious"; if encoding fails, the raw text is used.
			sSearch = URLEncoder.encode(sSearch, "utf-8");
		} catch (Exception e1) {
			Log.e(TAG, "unable to urlencode search string " + sSearch);
		}

		String sURL = "https://api.themoviedb.org/3/search/movie?api_key=YOUR_TMDB_API_KEY&language=en-US&query=" + sSearch + "&page=1&include_adult=false";

		StringRequest strReq = new StringRequest(Request.Method.GET, sURL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				progress.setVisibility(View.GONE);
				try {
					JSONObject jsonObject = new JSONObject(response);
					JSONArray items = jsonObject.getJSONArray("results");
					// Counts the rows added; it reaches items.length() only if the loop finishes,
					// because a failure jumps to the outer catch.
					int x = 0;
					JSONObject item;
					String title, posterPath, overview, releaseDate = "";
					ArrayList<String> results = new ArrayList<String>();
					ArrayList<String> posterPaths = new ArrayList<String>();
					ArrayList<String> descriptions = new ArrayList<String>();
					ArrayList<String> releaseDates = new ArrayList<String>();

					for (int i = 0; i < items.length(); i++) {

						item = (JSONObject) items.get(i);
						// title, poster_path and overview are read with getString, which throws
						// when a key is missing and so abandons the whole response.
						title = item.getString("title");
						posterPath = item.getString("poster_path");
						overview = item.getString("overview");
						// release_date is optional: a missing value becomes "" instead of aborting
						// the parse.
						try {
							releaseDate = item.getString("release_date");
							
						} catch (Exception e) {
							releaseDate = "";
						}
						// The four lists grow together, so the same index in each describes the
						// same movie, which is how the adapter pairs them.
						results.add(title);
						posterPaths.add(posterPath);
						descriptions.add(overview);
						releaseDates.add(releaseDate);

						x += 1;
					}

					// show a status message when nothing matched
					if (x == 0) {
						txtStatus.setText("No movies found matching: " + mSearch + "\n\nTry a different search");
						txtStatus.setVisibility(View.VISIBLE);
					} else {
						txtStatus.setVisibility(View.GONE);
					}
					ListView listView = (ListView) findViewById(R.id.listv);

					// The adapter receives mRowListener, so the rows' buttons route their taps
					// back into this activity.
					listView.setAdapter(new SearchOnlineAdapter(mContext, mRowListener, results, posterPaths, descriptions, releaseDates, mMode));

				} catch (Exception e) {
					// On a parse failure the spinner is already hidden and the list stays empty
					// because it was cleared before the request.
					Log.e(TAG, "problem parsing json from get backups" + e.getMessage());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network or HTTP failure hides the spinner and shows a retry message over the
				// empty list.
				Log.e(TAG, "error getting profile" + error.getMessage());
				VolleyLog.e(TAG, "Error: " + error.getMessage());
				progress.setVisibility(View.GONE);
				txtStatus.setText("Unable to connect to the server\n\nPlease try again later");
				txtStatus.setVisibility(View.VISIBLE);

			}
		}) {
		};

		// Adding request to request queue
		App.getInstance().addToRequestQueue(strReq, "fetch_search_online");
	}

	/**
	 * Reads the tapped view's tag first, then branches on the view id; ids other than the three
	 * handled ones do nothing.
	 */
	private View.OnClickListener mRowListener = new View.OnClickListener() {
		public void onClick(View view) {
			String data1 = view.getTag().toString();
			if (view.getId() == R.id.addCollection) {
				Intent intent = new Intent(mContext, ItemEdit.class);
				Bundle basket = new Bundle();
				// ItemEdit and WishEdit both receive the tag string under the key "onlineSearch".
				basket.putString("onlineSearch", data1);
				intent.putExtras(basket);
				startActivity(intent);
			} else if (view.getId() == R.id.addWishlist) {
				Intent intent = new Intent(mContext, WishEdit.class);
				Bundle basket = new Bundle();
				basket.putString("onlineSearch", data1);
				intent.putExtras(basket);
				startActivity(intent);
			} else if (view.getId() == R.id.fromEditScreen) {
				Intent intent = new Intent();
				// For a caller that started this screen for a result, the tag string is returned
				// as the result Uri, read back with getData, and this screen closes.
				intent.setData(Uri.parse(data1));
				setResult(RESULT_OK, intent);
				finish();
			}

		}
	};

	/**
	 * Unlike Search's listener, this one handles all four tabs; tab2 starts a new Search screen,
	 * and only tab1 clears the activities above Main.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Intent intent;

			switch (view.getId()) {

			case R.id.tab1:

				intent = new Intent(SearchOnlineActivity.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;

			case R.id.tab2:

				intent = new Intent(SearchOnlineActivity.this, Search.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;

			case R.id.tab3:

				intent = new Intent(SearchOnlineActivity.this, Dashboard.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;

			case R.id.tab4:

				intent = new Intent(SearchOnlineActivity.this, Wishlist.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				break;

			default:
			}
		}
	};

	/**
	 * Wires the four tab views to the shared listener; it runs right after setContentView, so the
	 * views exist.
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
	 * Ids 0 to 2 must match the cases in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent settings;
		switch (item.getItemId()) {
		case 0: // Home

			Intent intentClose = new Intent(SearchOnlineActivity.this, Main.class);
			intentClose.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intentClose.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentClose);
			return true;

		case 1: // Settings

			settings = new Intent(SearchOnlineActivity.this, Settings.class);
			settings.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(settings);
			return true;

		case 2: // Exit

			// Exit passes mode=exit to Main with CLEAR_TOP, then finishes this activity.
			Intent intentorg = new Intent(SearchOnlineActivity.this, Main.class);
			intentorg.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intentorg.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentorg.putExtra("mode", "exit");
			startActivity(intentorg);
			finish();
			return true;
		}

		// Unmatched ids return false so the system continues normal menu processing.
		return false;
	}// end onOptionsItemSelected

} // end activity
