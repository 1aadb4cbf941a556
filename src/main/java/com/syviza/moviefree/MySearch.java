/*
 * Lists the items from the local database that match a search text or barcode passed in the
 * starting intent, and opens the item view for a tapped row. fillData rebuilds parallel lists of
 * titles, detail lines, ratings, icon indexes, posters and IDs, so index i in each list describes
 * the same row, and the inner adapter draws each row from them. fillData runs on create and again
 * whenever the opened item view returns, so the list shows any edits. A tapped position is saved
 * in the default shared preferences, and onResume reads it back to scroll to that row. Four tabs
 * and an options menu move to other screens.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Locale;

public class MySearch extends AppCompatActivity {
    private static final String TAG = "MySearch";
    private FirebaseAnalytics mFirebaseAnalytics;
    private SharedPreferences prefs;
    String strPassword;
    /**
     * Parallel per-row lists, all indexed by list position; matches is also the adapter's backing
     * list. arrIDs is made anew in each fillData and stays empty when nothing matched, which is
     * how the click handler and the adapter recognise the placeholder row.
     */
    ArrayList<String> matches, arrIDs, arrCompleted, arrDetails, arrPoster;
    ArrayList<Float> arrRatings;
    ArrayList<Integer> arrIcons;
    /**
     * Set when the no-match placeholder is shown; the adapter then hides every rating bar.
     */
    private boolean bIntro = false;
    int intSort, intSelected;
    private String strSearch = "";
    private String strBarcode="";
    private int randomAd =1;
    private AdView mAdView;
    TextView selection;

    private ListView mListView;
    /**
     * Request code for the item view; onActivityResult refreshes the list whatever code comes
     * back.
     */
    private static final int ACTIVITY_VIEW = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the framework rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        Crashlytics.setString("activity","MySearch");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        // The layout must be set before any findViewById call, and mListView must exist before
        // fillData sets its adapter.
        setContentView(R.layout.mysearch);
        mListView = (ListView) findViewById(R.id.listv);
        App.getListTheme(this, (RelativeLayout) findViewById(R.id.baselayout));


        // These lists are created once here because fillData only clears them; arrIDs alone is
        // recreated inside fillData.
        matches = new ArrayList<String>();
        arrDetails = new ArrayList<String>();
        arrRatings=new ArrayList<Float>();
        arrIcons=new ArrayList<Integer>();
        arrPoster=new ArrayList<String>();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.getString("search")!=null) {
                strSearch = extras.getString("search");
                AdMediator.doCensor(strSearch.toLowerCase(Locale.ENGLISH).trim()).trim();
            }
            if(extras.getString("barcode")!=null) {
                strBarcode = extras.getString("barcode");
            }



        }

        // Runs after the extras are read, so the query uses the passed search text or barcode.
        fillData();
        setListeners();

        // Delegates to onListItemClick, which holds the row-opening logic.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(mListView, view, position, id);
            }
        });



        // Ads are initialised before the banner is looked up and asked to load.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);






    }

    /**
     * Queries by barcode or search text, then turns each cursor row into one entry in every
     * parallel list, building the details line from category, minutes, loan, location, watch count
     * and notes. It ends by setting a new adapter, so the list view always shows the latest lists.
     */
    private void fillData() {
        matches.clear();
        arrDetails.clear();
        arrRatings.clear();
        arrIcons.clear();
        arrPoster.clear();
        // A fresh ID list per fill; it is not filled for the placeholder row.
        arrIDs=new ArrayList<String>();


        String strExt="";
        // Reassigned from each row; -1 marks an unknown running time.
        int intMinutes=-1;

        // The helper is opened and closed within this call.
        DbAdapter mDbHelper = new DbAdapter(this);
        mDbHelper.open();

        Cursor cursor=null;
        String[] catArray = getResources().getStringArray(R.array.categories);
        // A non-empty barcode extra takes precedence over the search text.
        if(strBarcode.equals(""))
            cursor = mDbHelper.getItemsSearch(strSearch);
        else
            cursor = mDbHelper.getItemsBarcode(strBarcode);
        if (cursor != null)
            if (cursor.moveToFirst()) {
                do {
                    // Columns are read by position, so these indexes must match the column order
                    // of both query methods: 0 is the ID, 1 the title, 3 the category index and 4
                    // the rating.
                    String mov = cursor.getString(1);
                    int cat = cursor.getInt(3);



                    float rating = cursor.getFloat(4);
                    String strNotes = cursor.getString(7);
                    int iWatched=cursor.getInt(8);
                    String strLoan=cursor.getString(10);
                    intMinutes=cursor.getInt(11);
                    int intIcon=cursor.getInt(12);
                    String location=cursor.getString(15);
                    String poster=cursor.getString(16);


                    matches.add(mov);
                    arrPoster.add(poster);
                    arrRatings.add(rating);

                    // The category index picks a name from the categories array; an index out of
                    // range, or any other failure, gives no prefix. For example, cat 2 with a name
                    // "DVD" at index 2 starts the details with "DVD ".
                    try {

                        if(!catArray[cat].equals(""))
                            strExt=catArray[cat]+" ";
                        else
                            strExt="";

                    }
                    catch (Exception e)
                    {
                        strExt="";
                    }



                    // A running time of -1 is left out; 120 adds "120 minutes. ".
                    if(intMinutes!=-1)
                        strExt+= intMinutes+" minutes. ";

                    if(strLoan!=null&&!strLoan.equals("")) {
                        strExt += "Loaned to "+strLoan+". ";
                    }

                    // The literal text "null" is treated like an empty location.
                    if(location!=null&&!location.equals("")&&!location.equals("null")) {
                        strExt += "Location: "+location+". ";
                    }

                    // A count of -1 is left out; 3 gives "Watched 3 times. ".
                    if(iWatched!=-1) {
                        if(iWatched==1)
                            strExt +="Watched 1 time.";
                        else
                            strExt += "Watched "+iWatched + " times. ";

                    }

                    // Notes longer than 46 characters keep their first 45, trimmed, plus "..": a
                    // 50-character note shows at most 47 characters. A note of exactly 46 is kept
                    // whole.
                    if(strNotes.length()>46)
                        strNotes = strNotes.substring(0, 45).trim()+"..";
                    // Notes go on their own line only when some details text comes before them.
                    if(!strNotes.equals("")) {
                        if(strExt.equals(""))
                            strExt+=strNotes;
                        else
                            strExt += "\n"+strNotes;
                    }


                    // The details and icon are added in the same pass as the title, poster and
                    // rating, which keeps every list the same length.
                    arrDetails.add(strExt);
                    arrIcons.add(intIcon);
                    // Cleared so the next row starts with no leftover details.
                    strExt="";

                    arrIDs.add(cursor.getString(0));

                } while (cursor.moveToNext());
            }

        cursor.close();
        mDbHelper.close();

        // The placeholder adds one entry to every list except arrIDs, so the adapter can still
        // read position 0 from each list.
        if (matches.size() == 0) {
            bIntro = true;
            matches.add("No matches found.  Please try a different search.");
            arrDetails.add("");
            arrRatings.add(0f);
            arrIcons.add(0);
            arrPoster.add("");
        }

        mListView.setAdapter(new IconicAdapter(this));
    }


    /**
     * Opens the item view for the tapped row. An empty arrIDs means the placeholder is showing, so
     * the tap does nothing.
     */
    public void onListItemClick(ListView lv, View v, int position, long id) {
        if(arrIDs.size()!=0) {
            String strID = arrIDs.get(position);
            if (!strID.equals(" ")) {

                SharedPreferences.Editor editor = prefs.edit();
                // The list has no header, so the clicked position is stored as is. onResume passes
                // it unchanged to setSelection.
                editor.putInt("selectedsearch", position);
                editor.commit();

                // IDs are read as text from column 0 and must hold a number here.
                long longID = Long.parseLong(strID);

                Intent intent = new Intent(this, ItemView.class);
                intent.putExtra("_id", longID);
                // Started for a result so that returning from the item view triggers a refresh
                // through onActivityResult.
                startActivityForResult(intent, ACTIVITY_VIEW);


            }
        }
    }

    /**
     * All four tabs share one listener, which tells them apart by view ID.
     */
    private void setListeners() {
        //tab1
        TextView tab = (TextView) findViewById(R.id.tab1);
        tab.setOnClickListener(onClickListener);
        //tab2
        tab = (TextView) findViewById(R.id.tab2);
        tab.setOnClickListener(onClickListener);
        //tab3
        tab = (TextView) findViewById(R.id.tab3);
        tab.setOnClickListener(onClickListener);
        //tab4
        tab = (TextView) findViewById(R.id.tab4);
        tab.setOnClickListener(onClickListener);


    }

    /**
     * tab1 goes back to the main screen; the other tabs start their screen on top of this one.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Intent intent;
            switch (v.getId()) {

                case R.id.tab1:

                    intent = new Intent(MySearch.this, Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // CLEAR_TOP returns to an existing main screen and removes the activities
                    // above it, this one included.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    break;
                case R.id.tab2:

                    intent = new Intent(MySearch.this, Search.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);

                    break;
                case R.id.tab3:

                    intent = new Intent(MySearch.this, Dashboard.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);

                    break;

                case R.id.tab4:

                    intent = new Intent(MySearch.this, Wishlist.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);

                    break;
            }
        }
    };


    /**
     * Item IDs 0 to 2 are the cases matched in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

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
                intent = new Intent(MySearch.this, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            case 1:
                intent=new Intent(this,Settings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return true;
            // Exit sends mode "exit" to the main screen and finishes this screen as well.
            case 2:
                intent = new Intent(MySearch.this, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("mode", "exit");
                startActivity(intent);
                finish();
                return true;

        }

        // Any other item is reported as not handled.
        return false;
    }

    /**
     * Reloads after any return from a started activity, whatever the result, so edited or deleted
     * items show correctly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        fillData();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // prefs is assigned here; onResume runs before the user can tap a row, so the click
        // handler finds it set.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        intSelected=prefs.getInt("selectedsearch",0);
        // The saved position can come from an earlier, longer list, so it is used only when it is
        // below the current count: with 3 rows, a stored 5 is ignored.
        if(mListView!=null&&intSelected<mListView.getCount()) {
            mListView.setSelection(intSelected);
        }

    }



    /**
     * Backed by matches; getView reads the other lists at the same position.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        Activity context;


        IconicAdapter(Activity context) {
            super(context, R.layout.row, matches);
            this.context = context;

        }


        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View row = inflater.inflate(R.layout.row, parent, false);
            TextView label = (TextView) row.findViewById(R.id.label);
            TextView details = (TextView) row.findViewById(R.id.details);

            RatingBar ratingBar = (RatingBar)row.findViewById(R.id.list_ratingbar);

            SimpleDraweeView icon=(SimpleDraweeView)row.findViewById(R.id.icon);

            // Only the placeholder hides the rating bar.
            if(bIntro)
                ratingBar.setVisibility(View.INVISIBLE);

            Display display=null;

            // Any failure while filling a row is caught, and the row is still returned as far as
            // it was filled.
            try {



                label.setText(matches.get(position));
                details.setText(arrDetails.get(position));
                ratingBar.setRating(arrRatings.get(position));

                // An empty ID list means the placeholder row, which gets a blank image.
                if(arrIDs.size()==0)
                    icon.setImageResource(R.drawable.blank);
                else {

                    display = MySearch.this.getWindowManager().getDefaultDisplay();

                    if (arrPoster.get(position) != null && !arrPoster.get(position).equals("")) {
                        try {
                            // Posters are sized at a tenth of the screen: 1080 by 1920 gives 108
                            // by 192.
                            int width = (display.getWidth() / 10);
                            int height = (display.getHeight() / 10);
                            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, height);
                            parms.setMargins(25, 20, 10, 0);
                            icon.setLayoutParams(parms);
                        } catch (Exception e) {

                        }

                        try {
                            icon.setImageURI(Uri.parse(arrPoster.get(position)));

                        } catch (Exception e2) {
                            try {
                                // Logged only; the row keeps whatever image it already had.
                                Log.e(TAG, "error loading remote image:" + e2.getMessage());
                            } catch (Exception e) {

                            }
                        }

                    } else {
                        try {
                            // Built-in icons are sized at an eleventh of the screen: 1080 by 1920
                            // gives 98 by 174.
                            int width = (display.getWidth() / 11);
                            int height = (display.getHeight() / 11);
                            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, height);
                            parms.setMargins(25, 20, 10, 0);
                            icon.setLayoutParams(parms);
                        } catch (Exception e) {

                        }

                        // no poster: pick a bundled icon by its stored index
                        ImageRequest imageRequest;

                        // Indexes 1 to 6 and 8 to 19 each have a branch; any other value, such as
                        // 0 or 7, falls through to the generic list drawable.
                        if(arrIcons.get(position)==6)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon6).build();
                        else if(arrIcons.get(position)==5)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon5).build();
                        else if(arrIcons.get(position)==4)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon4).build();
                        else if(arrIcons.get(position)==3)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon3).build();
                        else if(arrIcons.get(position)==2)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon2).build();
                        else if(arrIcons.get(position)==1)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon1).build();

                        else if(arrIcons.get(position)==8)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon8).build();
                        else if(arrIcons.get(position)==9)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon9).build();
                        else if(arrIcons.get(position)==10)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon10).build();
                        else if(arrIcons.get(position)==11)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon11).build();
                        else if(arrIcons.get(position)==12)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon12).build();
                        else if(arrIcons.get(position)==13)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon13).build();
                        else if(arrIcons.get(position)==14)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon14).build();
                        else if(arrIcons.get(position)==15)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon13).build();
                        else if(arrIcons.get(position)==16)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon16).build();

                        else if(arrIcons.get(position)==17)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon9).build();
                        else if(arrIcons.get(position)==18)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon12).build();
                        else if(arrIcons.get(position)==19)
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon12).build();

                        else
                            imageRequest = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list).build();


                        // The resource request's source URI goes through the same image view call
                        // that poster URIs use.
                        icon.setImageURI(imageRequest.getSourceUri());

                    }
                }
            }
            catch(Exception e)
            {

            }

            return (row);
        }


    }





}
