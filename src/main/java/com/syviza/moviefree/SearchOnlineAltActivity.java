/*
 * Runs an online movie search and lists the results with buttons that pass a chosen movie on. A
 * search term comes from the starting intent, the keyboard search action or the search button.
 * searchOnline then sends a GET request through the app's request queue, and its response callback
 * parses a JSON array into four parallel lists for SearchOnlineAltAdapter. Row buttons land in
 * mRowListener, which either opens an edit screen with the row's delimited details or, in edit
 * mode, returns them as the activity result. Tabs and the options menu move to other screens of
 * the app.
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

public class SearchOnlineAltActivity extends Activity {
	private final static String TAG = SearchOnlineAltActivity.class.getName();

	private FirebaseAnalytics mFirebaseAnalytics;
	private Context mContext;
	private ProgressBar progress;
	private TextView txtStatus;
	/**
	 * Holds the last trimmed search term; the no-results message shows this text rather than the
	 * URL-encoded form.
	 */
	private String mSearch = "";
	/**
	 * Taken from the intent extra and handed to the adapter; "edit" makes rows offer only the
	 * return button.
	 */
	private String mMode = "add";

	/**
	 * Shared by every row button; each click reads the tag set by the adapter, which holds the
	 * movie fields joined by "|~|".
	 */
	private View.OnClickListener mRowListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// get tag which holds the delimited movie details
			String x = v.getTag().toString();
			Intent i;

			// open the collection edit screen with this movie
			if (v.getId() == R.id.addCollection) {
				// now load edit screen with this movie item selected
				i = new Intent(mContext, ItemEdit.class);
				Bundle b = new Bundle();
				// Hands the whole delimited string to the edit screen under the "onlineSearch"
				// key.
				b.putString("onlineSearch", x);
				i.putExtras(b);
				startActivity(i);
			} else if (v.getId() == R.id.addWishlist) {
				// now load edit screen with this movie item selected
				i = new Intent(mContext, WishEdit.class);
				Bundle b = new Bundle();
				b.putString("onlineSearch", x);
				i.putExtras(b);
				startActivity(i);
			} else if (v.getId() == R.id.fromEditScreen) {
				i = new Intent();
				// The delimited string is wrapped as the result Uri and the screen closes, so an
				// activity that started this one for a result receives the selected movie.
				i.setData(Uri.parse(x));
				setResult(RESULT_OK, i);
				finish();
			}

		}
	};




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", TAG);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


		setContentView(R.layout.activity_search_online_alt);

		App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));

		// set onclick handlers for buttons and labels
		setListeners();

		// mContext is set before any search can start, because searchOnline and the toasts use it.
		mContext = this;
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		txtStatus = (TextView) findViewById(R.id.status);
		mSearch = "";
		// if we have new search string coming in use that
		if (getIntent().getExtras() != null) {
			// Each extra is read only if present, so a missing "search" leaves the term empty and
			// a missing "mode" keeps the default "add".
			try {
				if (getIntent().getExtras().getString("search") != null) {
					mSearch = getIntent().getExtras().getString("search");
				}
				if (getIntent().getExtras().getString("mode") != null) {
					mMode = getIntent().getExtras().getString("mode");
				}

			} catch (Exception e) {
				Log.e(TAG, " error getting extra" + e.getLocalizedMessage());
			}
		}

		final EditText txtSearch = (EditText) findViewById(R.id.search);
		txtSearch.setText(mSearch);

		// deal with the enter key for the search box
		txtSearch
				.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the keyboard's search action triggers a search. Returning true
						// consumes it, while other actions fall through to default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							Utils.hideKeyboard(SearchOnlineAltActivity.this);
							// do a search on this because we have a search
							// string
							mSearch = txtSearch.getText().toString().trim();
							if (mSearch.equals("")) {
								Toast.makeText(mContext,
										"Please enter a movie title to search for", Toast.LENGTH_LONG)
										.show();
							} else {
								searchOnline(mSearch);
							}

							return true;
						}
						return false;
					}
				});

		// button to start search
		final ImageButton imgSearch = (ImageButton) findViewById(R.id.btnSearch);
		imgSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.hideKeyboard(SearchOnlineAltActivity.this);
				// hit search and we have a new search start a search.
				mSearch = txtSearch.getText().toString().trim();
				if (mSearch.equals("")) {
					Toast.makeText(mContext,
							"Please enter a movie title to search for", Toast.LENGTH_LONG)
							.show();
				} else {
					searchOnline(mSearch);
				}
			}
		});

		// clear the text when the right-hand drawable is tapped
		txtSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// getCompoundDrawables returns left, top, right, bottom, so index 2 is the
					// right drawable. A release whose raw x lies within that drawable's width of
					// the view's right edge clears the text.
					if (event.getRawX() >= (txtSearch.getRight() - txtSearch
							.getCompoundDrawables()[2].getBounds().width())) {
						txtSearch.setText("");
					}
				}
				// Returns false so the EditText still handles the touch normally, for example
				// placing the cursor.
				return false;
			}
		});

		// no search string passed in so prompt for one, otherwise search
		if (mSearch.equals("")) {
			// display info that there is no search string input
			Toast.makeText(mContext, "Enter a movie title to search", Toast.LENGTH_LONG).show();
		} else {
			// A term passed in starts the search at once, so the screen opens already loading
			// results.
			searchOnline(mSearch);
		}
	}

	private void searchOnline(String search) {
		// Shows the spinner and drops the current adapter, so old results vanish while the new
		// request runs.
		progress.setVisibility(View.VISIBLE);
		((ListView) findViewById(R.id.listv)).setAdapter(null);

		// search URL encode
		try {
			// Encodes the term for the query string, for example "star wars" becomes "star+wars";
			// if encoding fails the raw term is sent.
			search = URLEncoder.encode(search, "utf-8");
		} catch (Exception e) {
			Log.e(TAG, "unable to urlencode search string " + search);
		}

		String strURL = "http://catalog.example/movie/a102/shop2?search=" + search;

		StringRequest postRequest = new StringRequest(Request.Method.GET,
				strURL, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Hidden first so the spinner goes away even when parsing below fails.
						progress.setVisibility(View.GONE);
						try {
							JSONArray ary = new JSONArray(response);

							ArrayList<String> arrTitle = new ArrayList<String>();
							ArrayList<String> arrPoster = new ArrayList<String>();
							ArrayList<String> arrBlurb = new ArrayList<String>();
							ArrayList<String> arrBarcode = new ArrayList<String>();

							String name, poster, blurb, barcode;
							JSONObject obj;
							int cnt = 0;
							for (int i = 0; i < ary.length(); i++) {
								// Every object needs title, image_url, description and barcode. A
								// missing key throws, which skips the rest and leaves the list
								// with no adapter.
								obj = (JSONObject) ary.get(i);
								name = obj.getString("title");
								poster = obj.getString("image_url");
								blurb = obj.getString("description");
								barcode = obj.getString("barcode");
								arrTitle.add(name);
								arrPoster.add(poster);
								arrBlurb.add(blurb);
								arrBarcode.add(barcode);
								cnt++;
							}

							// if no matching movies found then explain this
							if (cnt == 0) {
								txtStatus.setText("No movies found matching: " + mSearch
										+ "\n\nTry a different search");
								txtStatus.setVisibility(View.VISIBLE);
							} else {
								txtStatus.setVisibility(View.GONE);
							}

							((ListView) findViewById(R.id.listv))
									.setAdapter(new SearchOnlineAltAdapter(mContext,
											mRowListener, arrTitle, arrPoster,
											arrBlurb, arrBarcode, mMode));

						} catch (Exception e) {
							Log.e(TAG, "problem parsing json from get backups"
									+ e.getMessage());
						}
					}
				}, new Response.ErrorListener() {

					//Callback for an error in the response
					@Override
					public void onErrorResponse(VolleyError e) {
						// Network or HTTP failures hide the spinner and show a retry message in
						// the status text; the list stays empty.
						Log.e(TAG, "error getting profile" + e.getMessage());
						VolleyLog.e(TAG, "Error: " + e.getMessage());
						progress.setVisibility(View.GONE);
						txtStatus.setText("Unable to connect to the server\n\nPlease try again later");
						txtStatus.setVisibility(View.VISIBLE);
					}

				}) {
		};

		// Adding request to request queue
		App.getInstance().addToRequestQueue(postRequest, "fetch_search_online_alt");

	}

	// for the tabs
	private void setListeners() {
		// tab clicks
		TextView txtTab = (TextView) findViewById(R.id.tab1);
		// All four tabs share onClickListener, which picks the destination by view id.
		txtTab.setOnClickListener(onClickListener);

		txtTab = (TextView) findViewById(R.id.tab2);
		txtTab.setOnClickListener(onClickListener);

		txtTab = (TextView) findViewById(R.id.tab3);
		txtTab.setOnClickListener(onClickListener);

		txtTab = (TextView) findViewById(R.id.tab4);
		txtTab.setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i;

			switch (v.getId()) {
			case R.id.tab1:
				i = new Intent(SearchOnlineAltActivity.this, Main.class);
				// setFlags replaces any earlier flags. addFlags then adds CLEAR_TOP, so an
				// existing Main in the task is brought forward and the screens above it are
				// closed.
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;

			case R.id.tab2:
				i = new Intent(SearchOnlineAltActivity.this, Search.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;

			case R.id.tab3:
				i = new Intent(SearchOnlineAltActivity.this, Dashboard.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;

			case R.id.tab4:
				i = new Intent(SearchOnlineAltActivity.this, Wishlist.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;

			default:
				break;
			}

		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the keys onOptionsItemSelected switches on, so the two must stay
		// in step.
		menu.add(Menu.NONE, 0, 0, "Home");
		menu.add(Menu.NONE, 1, 0, "Settings");
		menu.add(Menu.NONE, 2, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Intent intent = new Intent(this, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;

		case 1:
			Intent j = new Intent(this, Settings.class);
			j.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(j);
			return true;

		case 2:
			Intent k = new Intent(this, Main.class);
			k.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			k.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Starts Main with mode "exit" and then finishes this screen as well.
			k.putExtra("mode", "exit");
			startActivity(k);
			finish();
			return true;
		}
		// Unknown ids return false so other handlers may process the item.
		return false;
	}

}
