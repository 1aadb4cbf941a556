/*
 * Shows the user's movie wish list and lets them add or open entries. onCreate builds the screen,
 * wires a bottom tab bar and loads a banner ad, then fillData copies rows from WishDb into
 * parallel lists that the inner IconicAdapter turns into list rows. All those lists are filled in
 * step, so one index refers to the same movie in each of them. Tapping the header image or the
 * floating button opens WishEdit for a new entry, and tapping a movie row opens WishEdit with that
 * row's id. Whenever WishEdit returns, onActivityResult calls fillData again, so the list is
 * rebuilt from the database after every visit.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class Wishlist extends AppCompatActivity {

    private ListView mListView;
    /**
     * Request code used when opening an existing entry; onActivityResult ignores request codes and
     * refreshes in every case.
     */
    private static final int ACTIVITY_VIEW = 2;
    /**
     * Row titles, and also the adapter's backing list, so its size sets the row count; the other
     * parallel lists are read at the same positions and must be at least as long.
     */
    ArrayList<String>  matches;
    ArrayList<String>  arrDetails;
    ArrayList<Float>  arrRatings;
    ArrayList<Integer>  arrIcons;
    ArrayList<String>  arrPoster;
    String strPassword;
    ArrayList<String> arrIDs;
    ArrayList<String> arrCompleted;
    /**
     * Static, so it is shared by every instance of this activity; this class only ever clears it,
     * in onPause.
     */
    static boolean bMatch;
    TextView statView;
    /**
     * True when the database returned no movies and the list shows a single help row instead; the
     * adapter then hides the rating bar.
     */
    private boolean bIntro = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    int intSelected;
    int intSort;
    private AdView mAdView;

    /**
     * Handler shared by the four tab views that setListeners wires up; it dispatches on the
     * clicked view's id. Home adds CLEAR_TOP so that an existing Main is brought back instead of
     * stacked. The other tabs start a new activity, tab4 included, even though it targets this
     * same class.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener(){
        public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab1:
                // home
                Intent intent = new Intent(Wishlist.this,
                        Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.tab2:
                // search
                Intent intent2 = new Intent(Wishlist.this,
                        Search.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(intent2);
                break;

            case R.id.tab3:
                // dashboard
                Intent intent3 = new Intent(Wishlist.this,
                        Dashboard.class);
                intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(intent3);
                break;

            case R.id.tab4:
                // wish list
                Intent intent4 = new Intent(Wishlist.this,
                        Wishlist.class);
                intent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(intent4);
                break;

        }
    }};

    /**
     * Request code for creating a new entry through createNote.
     */
    private final static int ACTIVITY_CREATE = 0;
    private static final String TAG = "WishList" ;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Fabric.with(this, new Crashlytics());
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.wishlist);
        mListView = findViewById(R.id.listv);
        RelativeLayout conLayout = findViewById(R.id.baselayout);
        // App helpers apply the list theme to the base layout and set the list divider.
        App.getListTheme(this, conLayout);
        App.getListDivider(this, mListView);
        mListView.setDividerHeight(1);

        // A "mode" extra of "exit" makes the activity finish itself. finish only schedules the
        // close, so the rest of onCreate still runs.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String strExit = extras.getString("mode");
            if (strExit != null) {
                if (strExit.equals("exit")) {
                    finish();
                }
            }
        }

        // These lists must exist before fillData runs, because fillData only clears them; arrIDs
        // is instead re-created inside fillData.
        matches = new ArrayList<String>();
        arrDetails = new ArrayList<String>();
        arrRatings = new ArrayList<Float>();
        arrIcons = new ArrayList<Integer>();
        arrPoster = new ArrayList<String>();

        ImageView iv = findViewById(R.id.header);

        // The stats text is added as a list header, so list position 0 is this view and movie rows
        // begin at position 1. It is added before fillData sets the adapter.
        statView = new TextView(this);
        statView.setGravity(Gravity.CENTER);
        statView.setTextColor(getResources().getColor(R.color.darkgray));
        mListView.addHeaderView(statView);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                        .build();

        mAdView.loadAd(adRequest);

        // Depends on statView and the lists created above.
        fillData();

        setListeners();

        // Forwards the raw position, header included, to onListItemClick, which subtracts the
        // header itself.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(mListView, view, position, id);
            }
        });

        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createNote();
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNote();
            }
        });

    }

    /**
     * Rebuilds every parallel list from WishDb and installs a new adapter. It clears the lists,
     * sets the header from a count query, fills the lists from a sorted query, closes the cursors
     * and database, and substitutes a help row when nothing was found.
     */
    private void fillData() {
        // Stays 0 for every row. In the adapter, 0 matches none of the listed icon codes, so rows
        // without a poster get the default list drawable.
        int icon = 0;

        // reset arrays
        bIntro = false;
        matches.clear();
        arrDetails.clear();
        arrRatings.clear();
        arrIcons.clear();
        arrPoster.clear();

        // Replaced rather than cleared. The help row adds no id, so an empty arrIDs signals the
        // intro state to onListItemClick.
        arrIDs = new ArrayList<String>();

        WishDb db = new WishDb(this);
        db.open();

        // Column 0 of each row is formatted into the header, and the last row read wins; a count
        // of 1 gives "1 movie" and 3 gives "3 movies".
        Cursor mCount = db.getCount();

        if (mCount.moveToFirst()) {
            do {
               int intMovies =  mCount.getInt(0);
               if (intMovies==1) {
                   statView.setText(intMovies + " movie" );
               }  else {
                   statView.setText(intMovies + " movies" );
               }
            } while (mCount.moveToNext());
        }

        mCount.close();

        // Columns are read by index: 0 is the id, 1 the title, 3 the category, 4 the rating, 7 the
        // notes and 9 the poster.
        final Cursor c = db.getItemsSorted(0);

        if (c.moveToFirst()) {

            do {
                String movie = c.getString(1);
                int category = c.getInt(3);
                String notes = c.getString(7);
                float rating = c.getFloat(4);
                String poster = c.getString(9);
                String details;

                // The category number indexes the categories resource array; an index past its end
                // or an empty name gives no prefix. For example, category 2 named "Drama" gives
                // "Drama ".
                String[] strCats = getResources().getStringArray(R.array.categories);
                matches.add(movie );
                arrRatings.add(rating);
                if (category < strCats.length && !strCats[category].equals("")) {
                    details = strCats[category] + " ";
                } else {
                    details = "";
                }
                // A note longer than 46 characters keeps its first 45, trimmed, plus "..", so a
                // 60-character note shows at most 47 characters; a note of exactly 46 is kept
                // whole.
                if (notes.length()>46) {
                    notes = notes.substring(0,45).trim() + "..";
                }
                // The category goes on the first line and the notes on the next; without a
                // category the notes stand alone. The category's trailing space is removed later
                // by the adapter's trim.
                if (!notes.equals("")) {
                    if (details.equals("")) {
                        details = details + notes;
                    } else {
                        details = details + "\n" + notes;
                    }
                }

               arrPoster.add(poster);

                arrDetails.add(details);
                arrIcons.add(icon);
                arrIDs.add(c.getString(0));
            } while(c.moveToNext());

        }

        // Both cursors and the database are closed before the adapter is built, because the
        // adapter reads only the in-memory lists.
        c.close();
        db.close();


        // With no movies, a single help row is added. Its rating is 0, its poster is empty so the
        // default icon path is taken, and the header text is cleared; arrIDs stays empty.
        if (matches.size()==0) {
            bIntro = true;
            matches.add("Keep track of your wish list of movies to add to your collection.\n\nTap the Plus button to add a movie to your wish list.\n\n\n" +
                    "\n\n\n\n\n\n\n\n\n\n");
            arrDetails.add("");
            arrRatings.add(0f);
            arrIcons.add(icon);
            arrPoster.add("");
            statView.setText("");
        }


        // A fresh adapter over the same matches list is installed on every refresh.
        IconicAdapter adapter = new IconicAdapter(this);

        mListView.setAdapter(adapter);
    }

    /**
     * Opens WishEdit without an id, as a new entry; its return triggers fillData through
     * onActivityResult.
     */
    private void createNote() {
        Intent i = new Intent(this, WishEdit.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, ACTIVITY_CREATE);

    }

    /**
     * Maps a tapped list position to a database row and opens it in WishEdit.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
       int intID = 0;
        int intIDInc = 1;

        // In the intro state there are no ids, so any tap, even on the help row, starts a new
        // entry.
        if (arrIDs.size()==0) {
            createNote();
        } else {
            // Position 0 is the stats header and does nothing.
            if (position == 0) {
                // stats header
            } else {
                // Removes the header offset; for example, position 3 becomes index 2 of arrIDs.
                intID = position - intIDInc;
                // Ids consisting of a single space are skipped; the others are parsed to a long
                // and passed as the "_id" extra.
                if (!arrIDs.get(intID).equals(" ")) {
                    long rowId = Long.parseLong(arrIDs.get(intID));
                    Intent intent = new Intent(Wishlist.this, WishEdit.class);
                    intent.putExtra("_id", rowId);
                    startActivityForResult(intent, ACTIVITY_VIEW);
                }
            }
        }

    }

    /**
     * Builds each row from the parallel lists at the adapter position, inflating a new row view on
     * every call.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        Activity context;

        IconicAdapter(Activity context) {
            super(context, R.layout.row, matches);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = context.getLayoutInflater().inflate(R.layout.row, null);
            TextView label = row.findViewById(R.id.label);
            TextView details = row.findViewById(R.id.details);
            RatingBar rating = row.findViewById(R.id.list_ratingbar);
            ImageView icon = row.findViewById(R.id.icon);

            // The help row never shows a rating.
            if(bIntro) {
                rating.setVisibility(View.INVISIBLE);
            }

            label.setText(matches.get(position));
            details.setText(arrDetails.get(position).trim());
            // A rating of -1 hides the bar; any other value is displayed.
            if (arrRatings.get(position)==-1) {
                rating.setVisibility(View.INVISIBLE);
            }  else {
                rating.setRating(arrRatings.get(position));
            }

            // Icon size derives from the display. Rows without a poster use 1/11 of the width and
            // height, and poster rows use 1/10. On a 1080x1920 display these are 98x174 and
            // 108x192 pixels.
            Display display = getWindowManager().getDefaultDisplay();

            if (arrPoster.get(position)==null || arrPoster.get(position).equals("")) {
                try {

                    int width = (display.getWidth() / 11);
                    int height = (display.getHeight() / 11);

                    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, height);

                    // Margins here are in pixels.
                    parms.setMargins(25, 20, 10, 0);
                    icon.setLayoutParams(parms);

                } catch (Exception e) {
                }
                // Maps the stored icon code to a drawable resource URI. Any code not listed,
                // including the 0 that fillData stores, falls through to R.drawable.list.
                Uri imageUri = arrIcons.get(position) == 6 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon6)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 5 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon5)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 4 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon4)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 3 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon3)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 2 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon2)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 1 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon1)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 8 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon8)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 9 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon9)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 10 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon10)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 11 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon11)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 12 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon12)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 13 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon13)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 14 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon14)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 15 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon13)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 16 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon16)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 17 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon9)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 18 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon12)
                                .build().getSourceUri()
                        : arrIcons.get(position) == 19 ?
                        ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon12)
                                .build().getSourceUri()
                        : ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list)
                        .build().getSourceUri();

                icon.setImageURI(imageUri);


            } else {

                try {

                    int width = (display.getWidth() / 10);
                    int height = (display.getHeight() / 10);

                    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, height);

                    parms.setMargins(25, 20, 10, 0);
                    icon.setLayoutParams(parms);

                } catch (Exception e) {
                }

                try {
                    // The poster string is parsed as a URI. A failure is only logged, and the row
                    // still shows without an image.
                    icon.setImageURI(Uri.parse(arrPoster.get(position)));
                } catch (Exception e) {
                    Log.e("WishList", "error loading remote image:" + e.getMessage() );
                }
            }

            // For positions past the first, an id entry of a single space replaces the icon with
            // the blank drawable.
            if (position > 0) {
                if (arrIDs.get(position).equals(" ")) {

                   Uri imageUri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.blank)
                            .build().getSourceUri();

                    icon.setImageURI(imageUri);

                }
            }

            return (row);
        }
    }


    /**
     * Attaches the shared tab handler to the four tab views; the layout must already be set.
     */
    private void setListeners() {
        TextView tab1 = findViewById(R.id.tab1);
        TextView tab2 = findViewById(R.id.tab2);
        TextView tab3 = findViewById(R.id.tab3);
        TextView tab4 = findViewById(R.id.tab4);

        tab1.setOnClickListener(onClickListener);
        tab2.setOnClickListener(onClickListener);
        tab3.setOnClickListener(onClickListener);
        tab4.setOnClickListener(onClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item ids 0, 1 and 2 match the cases in onOptionsItemSelected.
        menu.add(0,0,0,"Home");
        menu.add(0,1,0,"Settings");
        menu.add(0,2,0,"Exit");
        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // go home
                Intent intent = new Intent(this, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            case 1:
                // open settings
                Intent intent2 = new Intent(this, Settings.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(intent2);
                return true;
            // Starts Main with CLEAR_TOP and the "exit" mode extra, then finishes this activity.
            // This class handles that same extra in onCreate by finishing.
            case 2:
                // exit
                Intent intent3 = new Intent(this, Main.class);
                intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent3.putExtra("mode", "exit");

                startActivity(intent3);
                finish();

                return true;

            default:
                return false;
        }
    }

    /**
     * Refreshes whatever the request or result code, so a cancelled edit also reloads the list.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        fillData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Resets the shared static flag whenever this screen leaves the foreground.
        bMatch = false;


    }



}
