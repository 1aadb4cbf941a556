/*
 * Lets the user search TV show titles through TMDB's online search endpoint and lists the matches,
 * with tab and options-menu links to other screens. onCreate reads the optional "search" and
 * "mode" extras and wires the search field, the search button and the clear-on-touch handler. If a
 * term arrived, onCreate searches at once. searchTMDB sends a Volley GET request whose callbacks
 * run later. They parse the results into four parallel lists and hand them to SearchOnlineAdapter
 * together with mRowListener and mMode. mRowListener turns a click on a row button into an
 * edit-screen launch or a result returned to the caller.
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

public class SearchTVActivity extends Activity {

    /**
     * Set to this activity in onCreate and used by the anonymous listeners for toasts, intents and
     * the adapter, where `this` would name the listener instead.
     */
    private Context mContext;
    private static final String TAG = SearchTVActivity.class.getName();
    private TextView txtStatus;
    private ProgressBar progress;
    /**
     * Holds the last trimmed search term and feeds the no-results message; searchTMDB encodes only
     * its own parameter copy, so this keeps the unencoded text.
     */
    private String mSearch = "";
    /**
     * Stays "add" unless the "mode" extra overrides it, and is passed unchanged to each new
     * SearchOnlineAdapter.
     */
    private String mMode = "add";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        // Attaches this class name under the key "activity" to crash reports.
        Crashlytics.setString("activity", TAG);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The layout must be set before any findViewById, including the ones inside setListeners.
        setContentView(R.layout.activity_search_online);
        RelativeLayout baselayout = (RelativeLayout) findViewById(R.id.baselayout);
        App.getTheme(this, baselayout);
        setListeners();
        mContext = this;

        progress = (ProgressBar) findViewById(R.id.progressBar1);
        txtStatus = (TextView) findViewById(R.id.status);

        mSearch = "";

        // Both extras are optional: a missing or null value keeps the defaults, and any exception
        // while reading them is only logged, so the screen still opens.
        if (getIntent().getExtras() != null) {
            try {
                if (getIntent().getExtras().getString("search") != null) {
                    mSearch = getIntent().getExtras().getString("search");
                }
                if (getIntent().getExtras().getString("mode") != null) {
                    mMode = getIntent().getExtras().getString("mode");
                }
            }
            catch (Exception ex) {
                Log.e(TAG, " error getting extra" + ex.getLocalizedMessage());
            }
        }

        final EditText txtSearch = (EditText) findViewById(R.id.search); // takes input on which to filter.
        txtSearch.setText(mSearch);

        // perform the search when the Search key is pressed.
        txtSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Search action is consumed; returning false for other actions
                // lets the EditText handle them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Utils.hideKeyboard(SearchTVActivity.this);
                    // An entry of only spaces trims to empty and shows a toast instead of sending
                    // a request.
                    mSearch = txtSearch.getText().toString().trim();
                    if (mSearch.equals(""))
                        Toast.makeText(mContext, "Please enter a TV Show title to search for", Toast.LENGTH_LONG).show();
                    else
                        searchTMDB(mSearch);
                    return true;
                }
                return false;
            }
        });

        ImageButton btnStartSearch = (ImageButton) findViewById(R.id.btnSearch);
        btnStartSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(SearchTVActivity.this);
                mSearch = txtSearch.getText().toString().trim();
                if (mSearch.equals(""))
                    Toast.makeText(mContext, "Please enter a movie title to search for", Toast.LENGTH_LONG).show();
                else
                    searchTMDB(mSearch);
            }
        });
        txtSearch.setOnTouchListener(new View.OnTouchListener() {
            // Index 2 of getCompoundDrawables is the right-hand drawable, since the array order is
            // left, top, right, bottom.
            final int DRAWABLE_RIGHT = 2;        // this is basically my clear field button.
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_UP) {
                    // your action for drawable click event
                    if (event.getRawX() >= (txtSearch.getRight() - txtSearch.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        txtSearch.setText("");
                    }
                }
                // Returning false lets the EditText still process the touch, so cursor placement
                // and focus keep working.
                return false;
            }
        });

        // A term passed in the "search" extra is searched right away without user action;
        // otherwise a prompt toast is shown.
        if (mSearch.equals(""))
            Toast.makeText(mContext, "Enter a movie title to search", Toast.LENGTH_LONG).show();
        else
            searchTMDB(mSearch);
    }

    /**
     * search tmdb only online
     * @param search
     */
    private void searchTMDB(String search) {
        // The spinner is shown and the old adapter removed before the request, so earlier results
        // vanish while it runs; both callbacks hide the spinner again.
        progress.setVisibility(View.VISIBLE);
        final ListView lv = (ListView) findViewById(R.id.listv);
        lv.setAdapter(null);
        try {
            // Form encoding makes the term a valid query value, e.g. "Breaking Bad" becomes
            // "Breaking+Bad"; if encoding fails, the raw term is used and only a log line records
            // it.
            search = URLEncoder.encode(search, "utf-8");
        }
        catch (Exception ex) {
            Log.e(TAG, "unable to urlencode search string " + search);
        }
        // Requests only the first page of results, in English, with adult entries excluded.
        String url = "https://api.themoviedb.org/3/search/tv?api_key=" + "YOUR_TMDB_API_KEY" + "&language=en-US&query=" + search + "&page=1&include_adult=false";

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The spinner is hidden before parsing, so it also disappears when the JSON turns
                // out to be malformed.
                progress.setVisibility(View.GONE);
                try {
                    JSONObject responseObject = new JSONObject(response);

                    // Parsing json array response
                    // loop through each json object
                    JSONArray outerarr = responseObject.getJSONArray("results");

                    // The four lists are parallel: index i in each one describes the same show, so
                    // every list must get exactly one entry per result.
                    ArrayList<String> title = new ArrayList<String>();
                    ArrayList<String> imageUrl = new ArrayList<String>();
                    ArrayList<String> desc = new ArrayList<String>();
                    ArrayList<String> releaseDates = new ArrayList<String>();

                    int row = 0;
                    for (int i = 0; i < outerarr.length(); i++) {

                        JSONObject jsonObj = (JSONObject) outerarr.get(i);

                        // add each one to the list of titles and images.
                        String t = jsonObj.getString("name");
                        // A missing key makes getString throw, which ends the whole parse rather
                        // than skipping one row.
                        String i_url = jsonObj.getString("poster_path");
                        String d = jsonObj.getString("overview");
                        title.add(t);
                        imageUrl.add(i_url);
                        desc.add(d);
                        // No release date is read for TV results, so an empty string keeps this
                        // list aligned with the others.
                        releaseDates.add("");
                        // After the loop row equals the number of results, so zero means the
                        // results array was empty.
                        row++;
                    }

                    // An empty result shows the search term in the status text; otherwise any
                    // earlier status message is hidden.
                    if (row == 0) {
                        txtStatus.setText("No TV Shows found matching: " + mSearch + "\n\nTry a different search");
                        txtStatus.setVisibility(View.VISIBLE);
                    }
                    else {
                        txtStatus.setVisibility(View.GONE);
                    }

                    // display list of TV shows returned by search
                    final ListView lv = (ListView) findViewById(R.id.listv);
                    // Even with zero rows, an adapter over empty lists replaces the null adapter
                    // set before the request.
                    SearchOnlineAdapter adapter = new SearchOnlineAdapter(mContext, mRowListener, title, imageUrl, desc, releaseDates, mMode);
                    lv.setAdapter(adapter);
                }
                catch(Exception ex) {
                    // A parse failure is only logged: the spinner is already hidden, the list
                    // stays empty and the status text is left as it was.
                    Log.e(TAG, "problem parsing json from search TV: " + ex.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The list stays cleared, the spinner is hidden and a message says so.
                Log.e(TAG, "error getting profile" + error.getMessage());
                VolleyLog.e(TAG, "Error: " + error.getMessage());
                progress.setVisibility(View.GONE);
                txtStatus.setText("Unable to connect to the server\n\nPlease try again later");
                txtStatus.setVisibility(View.VISIBLE);
            }

        }) {
        };

        // Adding request to volley request queue
        App.getInstance().addToRequestQueue(strReq, "fetch_search_tv");
    }

    /**
     * One listener serves every row: the clicked view's id picks the action, and the view's tag
     * supplies the text passed on.
     */
    private View.OnClickListener mRowListener = new View.OnClickListener() {
        public void onClick(View v) {
            final String search = v.getTag().toString();   // the name of the item
            // addCollection and addWishlist open their edit screens with the tag text under the
            // "onlineSearch" extra; any other id besides fromEditScreen does nothing.
            if (v.getId() == R.id.addCollection) {
                Intent intent = new Intent(mContext, ItemEdit.class);
                Bundle bundle = new Bundle();
                bundle.putString("onlineSearch", search);
                intent.putExtras(bundle);startActivity(intent);
            }
            else if (v.getId() == R.id.addWishlist) {
                Intent intent = new Intent(mContext, WishEdit.class);
                Bundle bundle = new Bundle();
                bundle.putString("onlineSearch", search);
                intent.putExtras(bundle);startActivity(intent);
            }
            else if (v.getId() == R.id.fromEditScreen) {
                // fromEditScreen hands the tag text back as the result's data URI with RESULT_OK
                // and closes this screen; the result reaches a caller only if this screen was
                // started for a result.
                Intent intent = new Intent();
                intent.setData(Uri.parse(search));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * For the bottom tabs, tab1 returns to Main with CLEAR_TOP, which removes screens stacked
     * above an existing Main; the other tabs start their screen on top without clearing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab1:
                    Intent i1 = new Intent(SearchTVActivity.this, Main.class);
                    // setFlags replaces every flag, so it must come before addFlags, or CLEAR_TOP
                    // would be lost.
                    i1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i1);
                    break;
                case R.id.tab2:
                    Intent i2 = new Intent(SearchTVActivity.this, Search.class);
                    i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i2);
                    break;
                case R.id.tab3:
                    Intent i3 = new Intent(SearchTVActivity.this, Dashboard.class);
                    i3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i3);
                    break;
                case R.id.tab4:
                    Intent i4 = new Intent(SearchTVActivity.this, Wishlist.class);
                    i4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i4);
                    break;
            }
        }
    };

    /**
     * Needs the layout in place; onCreate calls it right after setContentView.
     */
    private void setListeners() {
        TextView tab1 = (TextView) findViewById(R.id.tab1);
        tab1.setOnClickListener(onClickListener);
        TextView tab2 = (TextView) findViewById(R.id.tab2);
        tab2.setOnClickListener(onClickListener);
        TextView tab3 = (TextView) findViewById(R.id.tab3);
        tab3.setOnClickListener(onClickListener);
        TextView tab4 = (TextView) findViewById(R.id.tab4);
        tab4.setOnClickListener(onClickListener);
    }

    /**
     * Item ids 0, 1 and 2 are the values onOptionsItemSelected switches on, so the two methods
     * must stay in step.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0 /* Menu.NONE*/, 0, 0, "Home");
        menu.add(0 /* Menu.NONE*/, 1, 0, "Settings");
        menu.add(0 /* Menu.NONE*/, 2, 0, "Exit");
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case 0:
                Intent i1 = new Intent(this, Main.class);
                i1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i1);
                return true;
            case 1:
                Intent i2 = new Intent(this, Settings.class);
                i2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i2);
                return true;
            // Exit starts Main with CLEAR_TOP and the "mode" extra set to "exit", then finishes
            // this screen so it does not stay on the stack.
            case 2:
                Intent i3 = new Intent(this, Main.class);
                i3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i3.putExtra("mode", "exit");
                startActivity(i3);
                finish(); // close the current activity
                return true;
        }

        // Unmatched ids return false so the platform can handle them.
        return false;
    }
}
