/*
 * Builds a single HTML summary of the movie collection and shows it in one TextView. It runs a
 * fixed series of queries: one on WishDb and the rest on one DbAdapter that stays open throughout.
 * Each query adds a section to the `stats` string, and a section is added only if at least one of
 * its rows passes its filter. The result goes through Html.fromHtml. If any step throws, the text
 * built so far is shown together with the exception text. The same screen also wires a four-tab
 * bar and a Home/Settings/Exit options menu to other activities.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;

public class Stats extends Activity
{
	private static final String TAG = "Stats";
	private FirebaseAnalytics mFirebaseAnalytics;
	private AdView mAdView;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView below, because Android rejects
		// requestFeature once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Crash reporting is started before the layout and database work so that failures in those
		// steps can be reported.
		Fabric.with(this, new Crashlytics());
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);	

		setContentView(R.layout.stats);
			
		// The root layout found by id is handed to App.getTheme, so the layout must define
		// baselayout.
		RelativeLayout currentLayout = (RelativeLayout) findViewById(R.id.baselayout);
		App.getTheme(this,currentLayout);

		// This must follow setContentView, because setListeners looks up the tab views by id.
		setListeners();	

		TextView lblStats = (TextView) findViewById(R.id.lblStats);		
		// Declared outside the try so the catch block can still show every section appended before
		// a failure.
		String stats = "";

		// Initialize the Mobile Ads SDK
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

		// Load the banner ad.
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		// The banner request is sent before the database work, so the ad loads even when the stats
		// fail.
		mAdView.loadAd(adRequest);
		
		try {			
			DbAdapter dbHelper = new DbAdapter(this);
			dbHelper.open();

			Cursor countCursor = dbHelper.getCount();
			
			// Each row of the count cursor appends its own sentence, with a singular form for
			// exactly one: a count of 1 gives "1 movie in your collection" and a count of 0 gives
			// "0 movies in your collection".
			if (countCursor.moveToFirst())
			{
				do {
					int count = countCursor.getInt(0);
					
					if (count == 1)
						stats += count + " movie in your collection";
					else
						stats += count + " movies in your collection";
				} while (countCursor.moveToNext());
			}
			
			countCursor.close();
			
			// get wishlist count
			WishDb wishDb = new WishDb(this);
			wishDb.open();
			
			Cursor wishCursor = wishDb.getCount();
			
			// Assigned rather than appended, so only the last row with a positive count is kept,
			// and a count of 0 adds nothing; a count of 3 gives "<br/><br/>3 movies in your wish
			// list".
			String wishCount = "";
			if (wishCursor.moveToFirst())
			{
				do {
					int count = wishCursor.getInt(0);
					if (count > 0)
					{
						if (count == 1)
							wishCount = "<br/><br/>" + count + " movie in your wish list";
						else
							wishCount = "<br/><br/>" + count + " movies in your wish list";
					}
						
				}
				while(wishCursor.moveToNext());	
			}
			
			stats += wishCount;
										
			wishCursor.close();
			// WishDb is opened and closed around this one query, while dbHelper stays open for the
			// queries that follow.
			wishDb.close();
			
			Cursor averageCursor = dbHelper.getAverage();
			
			if (averageCursor.moveToFirst())
			{
				do {
					float average = averageCursor.getFloat(0);
					// "#.00" always prints two decimals and drops a leading zero, so 3.5 becomes
					// "3.50" and 0.25 becomes ".25".
					DecimalFormat df = new DecimalFormat("#.00");				
					stats += "<br/><br/>Average rating: " + df.format(average) + " stars";
				} while (averageCursor.moveToNext());
				
			}
			
			averageCursor.close();
			
			// Column 0 is read as the title and column 1 as the borrower; both are HTML-escaped
			// because the text is later parsed by Html.fromHtml.
			Cursor loanedCursor = dbHelper.getLoaned();
			int count = 0;
			String loanedMovies = "";
			if (loanedCursor.moveToFirst())
			{
				do {
					String movie = TextUtils.htmlEncode(loanedCursor.getString(0));
					String loanedTo = TextUtils.htmlEncode(loanedCursor.getString(1).trim());
					// Rows whose borrower is blank after trimming are neither listed nor counted,
					// so `count` matches the number of lines shown.
					if (!loanedTo.equals(""))
					{
						// Non-breaking spaces indent each entry under its bold heading; plain
						// spaces would collapse when the HTML is rendered.
						loanedMovies += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + movie + " loaned to " + loanedTo;
						count++;
					}
				} while (loanedCursor.moveToNext());
			}
			
			loanedCursor.close();
			
			// The heading appears only when at least one movie is listed; two listed movies give
			// "<b>2 movies loaned out</b>" followed by two indented lines.
			if (!loanedMovies.equals(""))
			{
				if (count == 1)
					stats += "<br/><br/><b>" + count + " movie loaned out</b>";
				else
					stats += "<br/><br/><b>" + count + " movies loaned out</b>";
				
				stats += loanedMovies;
			}

			Cursor watchedCursor = dbHelper.getWatched();
			String watchedMovies = "";
			if (watchedCursor.moveToFirst())
			{
				do {
					String movie = TextUtils.htmlEncode(watchedCursor.getString(0));
					int timesWatched = watchedCursor.getInt(1);
					// Only movies watched at least once are listed; rows with a count of zero are
					// skipped.
					if (timesWatched > 0)
					{
						if (timesWatched == 1)
							watchedMovies += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + movie + ": watched " + timesWatched + " time";
						else
							watchedMovies += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + movie + ": watched " + timesWatched + " times";
					}
				} while (watchedCursor.moveToNext());
			}
			
			watchedCursor.close();
			if (!watchedMovies.equals(""))
			{
				stats += "<br/><br/><b>Most Watched</b>";
				stats += watchedMovies;
			}
			
			// Column 0 of each row is used as an index into this resource array, except that 0 is
			// labelled "Uncategorized" in code.
			String [] categories = getResources().getStringArray(R.array.categories);			
			Cursor categoryCursor = dbHelper.getTop();			
			String categoryStats = "";
			
			if (categoryCursor.moveToFirst())
			{
				do {
					int category = categoryCursor.getInt(0);
					int categoryCount = categoryCursor.getInt(1);
			
					if (category == 0)
					{
						if (categoryCount == 1)
							categoryStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Uncategorized: " + categoryCount + " movie";
						else
							categoryStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Uncategorized: " + categoryCount + " movies";
					}
					else
					{
						try
						{
						    if (categoryCount == 1)
							    categoryStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + categories[category] + ": " + categoryCount + " movie";
						    else
					    	    categoryStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + categories[category] + ": " + categoryCount + " movies";
						}
						catch (Exception e)
						{
							// Reached when the index is outside the categories array, so such a
							// row still shows up under "Unknown".
							categoryStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unknown: " + categoryCount  + " movies";
						}
					}				
				} while (categoryCursor.moveToNext());
			}

			categoryCursor.close();
					
			if (!categoryStats.equals(""))
			{
				stats += "<br/><br/><b>Movies by Category</b>";
				stats += categoryStats;
			}	
			
			Cursor categoryAverageCursor = dbHelper.getCategoryAverage();
			String categoryAverageStats = "";
			// One formatter is shared by every row of the category-average section.
			DecimalFormat df = new DecimalFormat("#.00");
			if (categoryAverageCursor.moveToFirst())
			{
				do {
					float average = categoryAverageCursor.getFloat(0);
					int category = categoryAverageCursor.getInt(1);
			
					// Uncategorized rows (category 0) and rows with no positive average are left
					// out of this section.
					if (average > 0 && category > 0)
					{
						try
						{
							categoryAverageStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + categories[category] + ": " + df.format(average) + " stars";								
						}
						catch (Exception e)
						{
							// An index outside the array is labelled "??" instead of being
							// dropped.
							categoryAverageStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;??: " + df.format(average) + " stars";
						}
					}				
				} while (categoryAverageCursor.moveToNext());
			}

			categoryAverageCursor.close();
					
			if (!categoryAverageStats.equals(""))
			{
				stats += "<br/><br/><b>Average Rating by Category</b>";
				stats += categoryAverageStats;
			}				
			
			String [] formats = getResources().getStringArray(R.array.formats);			
			Cursor formatCursor = dbHelper.getFormat();			
			String formatStats = "";
			if (formatCursor.moveToFirst())
			{
				do {
					int format = formatCursor.getInt(0);
					int formatCount = formatCursor.getInt(1);
			
					// Format code 0 gets a built-in "Unspecified" label, -1 is skipped, and any
					// other code is used directly as an index into the formats array.
					if (format == 0)
					{
						if (formatCount == 1)
							formatStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unspecified: " + formatCount + " movie";
						else
							formatStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unspecified: " + formatCount + " movies";
					}
					else if (format == -1)
					{
						// ignore
					}
					else 
					{	
					    if (formatCount == 1)
						    formatStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + formats[format] + ": " + formatCount + " movie";
					    else
				    	    formatStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + formats[format] + ": " + formatCount + " movies";
					}				
				} while (formatCursor.moveToNext());
			}

			formatCursor.close();
					
			if (!formatStats.equals(""))
			{
				stats += "<br/><br/><b>Movies by Format</b>";
				stats += formatStats;
			}
			
			Cursor locationCursor = dbHelper.getLocation();
			String locationStats = "";
			
			if (locationCursor.moveToFirst())
			{
				do {
					String location = TextUtils.htmlEncode(locationCursor.getString(0));
					int locationCount = locationCursor.getInt(1);
			
					// Rows whose escaped location is empty are skipped, so movies without a
					// location add nothing here.
					if (!location.equals(""))
					{
						if (locationCount == 1)
							locationStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + location + ": " + locationCount + " movie";
						else
							locationStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + location + ": " + locationCount + " movies";
					}				
				} while (locationCursor.moveToNext());
			}

			locationCursor.close();
					
			if (!locationStats.equals(""))
			{
				stats += "<br/><br/><b>Movies by Location</b>";
				stats += locationStats;
			}
			
			String [] ratings = getResources().getStringArray(R.array.ratings);			
			Cursor ratingCursor = dbHelper.getRating();			
			String ratingStats = "";
			
			if (ratingCursor.moveToFirst())
			{
				do {
					int rating = ratingCursor.getInt(0);
					int ratingCount = ratingCursor.getInt(1);
			
					// Rating 0 is labelled "Unspecified" and -1 is skipped; any other code is used
					// only when it is below ratings.length, so larger codes are silently left out.
					if (rating == 0)
					{
						if (ratingCount == 1)
							ratingStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unspecified: " + ratingCount + " movie";
						else
							ratingStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;Unspecified: " + ratingCount + " movies";
					}
					else if (rating == -1)
					{
						// ignore
					}
					else if (rating < ratings.length)
					{	
					    if (ratingCount == 1)
						    ratingStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + ratings[rating] + ": " + ratingCount + " movie";
					    else
				    	    ratingStats += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + ratings[rating] + ": " + ratingCount + " movies";
					}				
				} while (ratingCursor.moveToNext());
			}

			ratingCursor.close();
					
			if (!ratingStats.equals(""))
			{
				stats += "<br/><br/><b>Movies by Rating</b>";
				stats += ratingStats;
			}			
			
			// The last query is done here; every cursor was already closed right after its own
			// section.
			dbHelper.close();
	    	
	    	stats = "<html><body>" + stats + "</body></html>";
	    	// Html.fromHtml turns the <br/>, <b> and &nbsp; markup into styled text for the label.
	    	lblStats.setText(Html.fromHtml(stats));						
		}
		catch (Exception e)
		{
			// The user sees every section built before the failure, followed by the exception
			// text.
			lblStats.setText(Html.fromHtml(stats + "<br/><br/>Error loading stats: " + e.toString()));
		}
		
		try
		{
			// Keep the scroll view clear of the tab bar
			android.content.res.Resources res = getResources();
			// The intrinsic height of the tab image is used as the scroll view's bottom margin, so
			// the scrolled text ends above the tab bar.
			int height = res.getDrawable(R.drawable.tab3off).getIntrinsicHeight();

			ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
			// The margin is set on the existing layout params object; any exception here is
			// swallowed, so this layout tweak never stops the screen from opening.
			params.setMargins(0, 0, 0, height);
		}
		catch (Exception e) {}
	}
	
	@Override
	public void onDestroy() {
		// The null check covers the case where onCreate never reached the ad view assignment; the
		// ad view is destroyed before the activity's own teardown.
		if (mAdView != null) {
	    	mAdView.destroy();
	  	}
	  	super.onDestroy();
    }
	
    /**
     * One listener serves all four tabs and dispatches on the id of the clicked view.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{													
			switch (v.getId())
			{
				case R.id.tab1:
					Intent tab1Intent = new Intent(Stats.this, Main.class);
					// setFlags replaces all flags and addFlags adds to them, so this order keeps
					// both NO_ANIMATION and CLEAR_TOP.
					tab1Intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// CLEAR_TOP returns to an existing Main and removes the activities above it,
					// while the other tabs stack a new screen.
					tab1Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(tab1Intent);
					break;
					
				case R.id.tab2:
					Intent tab2Intent = new Intent(Stats.this, Search.class);
					tab2Intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(tab2Intent);
				    break;
					
				case R.id.tab3:					
					Intent tab3Intent = new Intent(Stats.this, Dashboard.class);
					tab3Intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(tab3Intent);					
					break;
					
				case R.id.tab4:					
					Intent tab4Intent = new Intent(Stats.this, Wishlist.class);
					tab4Intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(tab4Intent);					
					break;
			}
		}
	};

    private void setListeners()
    {
        TextView tab1 = (TextView) findViewById(R.id.tab1);
    	tab1.setOnClickListener(onClickListener);    	

    	TextView tab2 = (TextView) findViewById(R.id.tab2);
    	tab2.setOnClickListener(onClickListener);

    	TextView tab3 = (TextView) findViewById(R.id.tab3);
    	tab3.setOnClickListener(onClickListener);    	
        
    	TextView tab4 = (TextView) findViewById(R.id.tab4);
    	tab4.setOnClickListener(onClickListener);    	
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item ids 0, 1 and 2 given here are the cases matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;	
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case 0:
			{
				Intent i = new Intent(this, Main.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);	
	        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(i);			
				return true;				
			}
			case 1:
			{
				Intent i = new Intent(this, Settings.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);	
	        	startActivity(i);			
				return true;
			}
			case 2:
			{
				Intent i = new Intent(this, Main.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);	
	        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	// Main is brought forward with the extra mode=exit, and this screen finishes
	        	// itself.
	        	i.putExtra("mode", "exit");
	        	startActivity(i);
	        	finish();
				return true;
			}
		}
		// Returning false for any other id leaves the item to default menu handling.
		return false;
	}	
}
