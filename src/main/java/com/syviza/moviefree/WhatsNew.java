/*
 * Shows a fixed list of release notes in two text views, one for the latest changes and one for
 * earlier ones. A rate button opens the app's own store page. The same four-tab bar and
 * Home/Settings/Exit menu as the other screens send the user to other activities. Everything is
 * set up in onCreate, and no state is kept after it returns.
 */
package com.syviza.moviefree;

import android.app.Activity;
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
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class WhatsNew extends Activity 
{
	private static final String TAG = "WhatsNew";
	private FirebaseAnalytics mFirebaseAnalytics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// This must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Crash reporting is started before the layout is inflated, so failures during setup can
		// be reported.
		Fabric.with(this, new Crashlytics());
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);	

		setContentView(R.layout.whatsnew);
		
		RelativeLayout currentLayout = (RelativeLayout) findViewById(R.id.baselayout);
		// The root layout found by id is handed to App.getTheme, so the whatsnew layout must
		// define baselayout.
		App.getTheme(this,currentLayout);
		
		// This follows setContentView because the tab views are looked up by id.
		setListeners();
		
		TextView txtNew = (TextView) findViewById(R.id.txt_new);
		TextView txtOld = (TextView) findViewById(R.id.txt_old);
		
		// The text is set as plain text, not HTML, so the "\n" characters break lines directly and
		// the " - " prefixes show as written.
		String TIP_NEW = "LATEST UPDATE\n";
		TIP_NEW += " - Added Blu-ray/Digital and YouTube to available formats\n";
		TIP_NEW += " - Added German Ratings\n";
		TIP_NEW += " - Added links to Rotten Tomatoes and IMDB\n";
		TIP_NEW += " - Added Suggested Movies\n";
		TIP_NEW += " - Fixed more Tablet Crashes\n";
		TIP_NEW += " - Changed default sort to alphabetical\n";
		TIP_NEW += " - Added Ratings to Stats\n";
		TIP_NEW += " - Added Blu-ray 3D/Blu-ray/Digital and Blu-ray 3D/UltraViolet Combos\n";
		// The double newline leaves a blank line after the latest group.
		TIP_NEW += " - Added PS3 icon\n\n";
										
		String TIP_OLD = "PREVIOUS UPDATES\n";
		TIP_OLD += " - Added Import CSV\n";
		TIP_OLD += " - Removed READ_PHONE_STATE permission\n";
		TIP_OLD += " - Removed some ad networks\n";
		TIP_OLD += " - Fixed numerous tablet bugs\n";
		// Lines of "=" separate groups of changes inside the earlier-updates block.
		TIP_OLD += "==================\n";
		TIP_OLD += " - Fixed a bug where too many ads were being shown\n";
		TIP_OLD += " - Fix for missing Tabs for Galaxy Note (SGH-I717 and GT-N7000). Email me if you're still missing the Tools tab\n";
		TIP_OLD += "==================\n";
		TIP_OLD += " - Added Blu-ray/DVD/Digital,PS3 and UMD to Formats\n";
		TIP_OLD += " - Improved Tablet UI\n";
		TIP_OLD += " - Added Average rating by category to Stats\n";
		TIP_OLD += "==================\n";
		TIP_OLD += " - Fixed crash in Wishlist edit screen\n";
		TIP_OLD += " - Fixed barcode search\n";
		TIP_OLD += " - Backup to Server confirmation email is now optional\n";
		TIP_OLD += " - Added TV Show Ratings\n";
		TIP_OLD += "==================\n";
		TIP_OLD += " - Put back Bulk Scan (sorry!)\n";
		TIP_OLD += " - Banner ads are back, video ads are gone\n";
		TIP_OLD += " - (FINALLY) Restore/Import should now update a movie if the import is newer instead of always adding for those synching between different devices like tablets!\n";
		TIP_OLD += " - Fixed barcode scanning bug\n";
		TIP_OLD += " - Added UltraViolet, 'Blu-ray 3D' and 'Blu-ray 3D/DVD Combo' as additional formats\n";
		TIP_OLD += " - Added 'Show movies by location' and 'Show loaned movies' in Tool=>Filters\n";
		TIP_OLD += " - Can now type in barcode instead of just scanning with camera\n";
		TIP_OLD += " - Added Deals tab\n";
		TIP_OLD += " - Remember email in Restore screen\n";
		TIP_OLD += " - Added Wish List to Bulk Delete\n";
		TIP_OLD += " - Set your default Movie Format now under Tools=>Settings. (Adding new movies will always default to DVD or Blu-ray format if this is set)\n";
		TIP_OLD += "  - New field for location (i.e. Carousel 4 or Family Room shelf)\n";
		TIP_OLD += " - Added Ability to add barcode to database if not found\n";
		TIP_OLD += " - Fixed sort to ignore 'The' or 'A' and case sensitivity\n";
		TIP_OLD += " - Fixed Post to Facebook\n";
		TIP_OLD += " - Improved Random Pick\n";
		TIP_OLD += " - fixes for Tablet UI\n";
		TIP_OLD += " - Fix crash in Bulk Delete\n";
		TIP_OLD += " - Added Home Movie, Martial Arts, and Silent Categories\n";
		TIP_OLD += " - Added UK film ratings (U, 12, 15, 18)\n";
		TIP_OLD += "- Fixed ratings not getting saved\n";
		// A lone newline leaves a blank line between groups here, instead of a separator line.
		TIP_OLD += "\n";
		TIP_OLD += "- (app2sd) Can now 'Move to SD Card'\n";
		TIP_OLD += "- Quickly increment Times Watched from View screen\n";
		TIP_OLD += "- Added Pick a Random Movie\n";
		TIP_OLD += "- Added Movie Rating field\n";
		TIP_OLD += "- Added Watched+1 button on Movie View screen\n";
		TIP_OLD += "- Share movie review via Facebook, Twitter, Email\n";
		TIP_OLD += "- Fixed import bug with spaces in names\n";
		TIP_OLD += "- Format Search for blu-ray or DVD now includes blu-ray/dvd combo\n";
		TIP_OLD += "- Added Combo, PSP movie formats\n";
		TIP_OLD += "- Added more Categories\n";
		TIP_OLD += "- Export to Server includes wish list\n";
		TIP_OLD += "- Changed Movie synopsis to darker text\n";
		TIP_OLD += "- Add to wish list option on Others screen\n";
		// The last entry has no trailing newline, so the text view ends without an empty line.
		TIP_OLD += "- Wish List count shows up in Stats";
				
		txtNew.setText(TIP_NEW);
		txtOld.setText(TIP_OLD);

        Button btnRate = (Button) findViewById(R.id.btn_rate);
        // The click opens an ACTION_VIEW intent on a market-scheme URI that names the app's own
        // package, so the system hands it to an app that can show the store listing.
        btnRate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syviza.moviefree"));        
                // NO_ANIMATION skips the usual transition when the store screen opens.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);			
            }    
        });
        
	}
	    
    /**
     * A single listener handles all four tabs and chooses the target activity by the clicked
     * view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{													
			switch (v.getId())
			{
				case R.id.tab1:
					Intent tab1Intent = new Intent(WhatsNew.this, Main.class);
					// setFlags comes first because it replaces every flag, then addFlags adds
					// CLEAR_TOP without losing NO_ANIMATION.
					tab1Intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// CLEAR_TOP brings back an existing Main and drops the activities above it,
					// while the other three tabs push a new screen onto the stack.
					tab1Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(tab1Intent);                    
					break;
					
				case R.id.tab2:
					Intent tab2Intent = new Intent(WhatsNew.this, Search.class);
					tab2Intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(tab2Intent);
				    break;
					
				case R.id.tab3:					
					Intent tab3Intent = new Intent(WhatsNew.this, Dashboard.class);
					tab3Intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(tab3Intent);					
					break;
					
				case R.id.tab4:					
					Intent tab4Intent = new Intent(WhatsNew.this, Wishlist.class);
					tab4Intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(tab4Intent);					
					break;
			}
		}
	};

    /**
     * Each of the four tab views gets the shared listener; a missing id in the layout would fail
     * here with a null view.
     */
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

	/**
	 * The ids 0, 1 and 2 used here are the values that onOptionsItemSelected switches on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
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
				// Home goes back to Main with CLEAR_TOP, in the same way as the first tab.
				Intent i = new Intent(this, Main.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);	
	        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(i);			
				return true;				
			}
			case 1:
			{
				// Settings is started on top of this screen, and this screen stays in the stack.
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
	        	// Exit sends Main the extra mode=exit with CLEAR_TOP and then finishes this
	        	// activity itself.
	        	i.putExtra("mode", "exit");
	        	startActivity(i);
	        	finish();
				return true;
			}
		}
		// Any other item id returns false so that default menu handling can take it.
		return false;
	}			
}
