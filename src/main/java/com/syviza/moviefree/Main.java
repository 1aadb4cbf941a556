/*
 * Shows the user's movie collection as a list read from the local database. Each row has a title,
 * a detail line, a rating and either a poster or a format icon, and a count header sits above the
 * rows. fillData rebuilds six parallel lists (titles, details, ratings, icon codes, poster URIs,
 * row IDs) that IconicAdapter reads by the same index. It runs in onCreate and again whenever a
 * child activity returns. The ListView header shifts click positions by one, so onListItemClick
 * subtracts one before indexing IDs, and onResume restores the saved position. An empty database
 * yields one intro row and no IDs, which routes any tap to the add screen.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class Main extends AppCompatActivity {
	/**
	 * Request codes for the add and view screens; onActivityResult ignores them and reloads the
	 * list after either one.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int ACTIVITY_VIEW = 2;
	private static final String TAG = "Main";
	/**
	 * Replaced in onCreate by the package versionName, and left as "notset" if that lookup throws.
	 */
	public static String VERSION = "notset";//start value
	/**
	 * True only while the list holds the single intro row; getView then hides every rating bar.
	 */
	private boolean bIntro=false;
	private boolean showAd=false;
	private boolean hasShown=false;
	public static final String ACRA_URL="http://app-host.example/crash/";
    public static final String SERVER_URL="http://app-host.example/movie/a102/";
    public static final String THUMBNAIL_URL="http://thumbs-host.example/movie/";
    String strWithinApp=null;
    /**
     * Titles, one per row; the adapter is built on this same list object. arrDetails, arrPoster,
     * arrRatings and arrIcons are filled in step with it, so index i describes the same movie in
     * each.
     */
    ArrayList<String> matches;
    ArrayList<String> arrDetails;
    ArrayList<String> arrPoster;
    ArrayList<Float> arrRatings;
    ArrayList<Integer> arrIcons;
    private ListView mListView;
    private SharedPreferences prefs;
    String strPassword;
    int intSelected;
    /**
     * Sort mode read from the "sort" preference (default 5) and passed unchanged to
     * DbAdapter.getItemsSorted.
     */
    int intSort;
	int randomInterstitial=1;
    TextView selection;
	/**
	 * Row IDs as strings, in the same order as matches. The intro row adds none, so an empty list
	 * here marks an empty collection.
	 */
	ArrayList<String> arrIDs;
    private FirebaseAnalytics mFirebaseAnalytics;
	ArrayList<String> arrCompleted;
	private AdView mAdView;
	TextView statView;
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	Fabric.with(this, new Crashlytics());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        
        try {
        	VERSION=this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
    	  setContentView(R.layout.main);
	      mListView = (ListView) findViewById(R.id.listv);
	      RelativeLayout rlBase=(RelativeLayout)findViewById(R.id.baselayout);
	      App.getListTheme(this, rlBase);
	      App.getListDivider(this, mListView);
	      mListView.setDividerHeight(1);
	      // finish() only schedules the close, so the rest of onCreate still runs when the mode
	      // extra is "exit".
	      Bundle extras = getIntent().getExtras();
		  if(extras!=null)
		  	 if(extras.getString("mode")!=null)
		  		if(extras.getString("mode").equals("exit")) {
		  			finish();//finish
		  		}
	      matches = new ArrayList<String>();
	      arrDetails = new ArrayList<String>();
	      arrRatings = new ArrayList<Float>();
	      arrIcons = new ArrayList<Integer>();
		      arrPoster = new ArrayList<String>();
	      prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	      // Read once here; a changed sort preference only takes effect when the activity is
	      // created again.
	      intSort=(prefs.getInt("sort", 5));
	      ImageView ivIntro=(ImageView)findViewById(R.id.header);
	      statView=new TextView(this);
	      statView.setGravity(Gravity.CENTER);
	      int darkgray = getResources().getColor(R.color.darkgray);
	      statView.setTextColor(darkgray);
	      // The header becomes ListView position 0, so data rows start at position 1 in click
	      // callbacks. It is added before fillData calls setAdapter, an order older Android
	      // versions require.
	      mListView.addHeaderView(statView);
	      fillData();
			// Ad setup errors are swallowed so that the list and listeners below are still set up.
			try {
				MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
				mAdView = (AdView) findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			} catch(Exception e) {
			}
			
			ivIntro.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					  createNote();
				}
			});
	      setListeners();
	      mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		            onListItemClick(mListView, view, position, id);
		        }
		  });
		  FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		  fab.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View view) {
				  createNote();
			  }
		  });
	  }

	class IconicAdapter extends ArrayAdapter<String> {
		Activity context;

		/**
		 * Backing the adapter with matches makes the row count equal matches.size(), so each
		 * parallel list must be at least that long.
		 */
		IconicAdapter(Activity context) {
		      super(context, R.layout.row, matches);
		      this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater inflater = context.getLayoutInflater();
	        View row = inflater.inflate(R.layout.row, null);
			TextView label = (TextView) row.findViewById(R.id.label);
			TextView tvDetails=(TextView) row.findViewById(R.id.details);
			RatingBar rb=(RatingBar) row.findViewById(R.id.list_ratingbar);
			SimpleDraweeView icon = (SimpleDraweeView) row.findViewById(R.id.icon);
			// INVISIBLE keeps the bar's space so the row layout does not shift.
			if(bIntro)
				rb.setVisibility(View.INVISIBLE);
			label.setText(matches.get(position));
			tvDetails.setText(arrDetails.get(position).trim());
			// A stored rating of -1 means none, and the bar is hidden instead of showing zero
			// stars.
			if(arrRatings.get(position)==-1)
				rb.setVisibility(View.INVISIBLE);
			else
				rb.setRating(arrRatings.get(position));
			Display display = getWindowManager().getDefaultDisplay(); 
			// A poster counts as missing when it is null, empty or the literal text "null". The
			// bundled icon is then used.
			if(arrPoster.get(position)==null || arrPoster.get(position).equals("") || arrPoster.get(position).equals("null")) {
				try {
					// Sizes the icon at one eleventh of the screen; on a 1080x1920 display that is
					// 98x174 pixels.
					int px=display.getWidth()/11;
					int py=display.getHeight()/11;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, py);
						params.setMargins(25, 20, 10, 0);
						icon.setLayoutParams(params);
				} catch(Exception e) {
				}
				// Codes 1 to 6, 8 to 14 and 16 use their own drawable. Code 15 reuses icon 13, 17
				// reuses icon 9, and 18 and 19 reuse icon 12. Any other code, including 0 and 7,
				// falls to the generic list drawable.
				Uri uri;
				// pick the bundled format icon
				if(arrIcons.get(position)==6)
		   			 uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon6).build().getSourceUri();
		   		else if(arrIcons.get(position)==5)
		   			 uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon5).build().getSourceUri();
		   		else if(arrIcons.get(position)==4)
		   			 uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon4).build().getSourceUri();
		   		else if(arrIcons.get(position)==3)
		   			 uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon3).build().getSourceUri();
			     else if(arrIcons.get(position)==2)
		   			 uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon2).build().getSourceUri();
         		else if(arrIcons.get(position)==1)
	   			 	 uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon1).build().getSourceUri();
	   			 else if(arrIcons.get(position)==8)
	   				uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon8).build().getSourceUri();
		   		else if(arrIcons.get(position)==9)
		   			uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon9).build().getSourceUri();
		   		else if(arrIcons.get(position)==10)
		   			uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon10).build().getSourceUri();
		   		else if(arrIcons.get(position)==11)
	   			 	uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon11).build().getSourceUri();
		   		else if(arrIcons.get(position)==12)
	   			 	uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon12).build().getSourceUri(); 
		   		else if(arrIcons.get(position)==13)
		   			uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon13).build().getSourceUri();
		   		else if(arrIcons.get(position)==14)
		   			uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon14).build().getSourceUri();
		   		else if(arrIcons.get(position)==15)
		   			uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon13).build().getSourceUri();
		   		else if(arrIcons.get(position)==16)
		   			uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon16).build().getSourceUri();
		   		else if(arrIcons.get(position)==17)
		   			uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon9).build().getSourceUri();
		   		else if(arrIcons.get(position)==18)
		   			uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon12).build().getSourceUri();
		   		else if(arrIcons.get(position)==19)
		   			uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list_icon12).build().getSourceUri();

		   		else
		       	 	uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.list).build().getSourceUri();
				icon.setImageURI(uri);
			} else {
				try {
					// Posters get a slightly larger box, one tenth of the screen: 108x192 on a
					// 1080x1920 display.
					int px=display.getWidth()/10;
					int py=display.getHeight()/10;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, py);
					params.setMargins(25, 20, 10, 0);
					icon.setLayoutParams(params);
				} catch(Exception e) {
				}
				// A URI that fails to load is logged, and the row keeps an empty icon instead of
				// failing the whole list.
				try {
		           	icon.setImageURI((Uri.parse(arrPoster.get(position))));
		        } catch (Exception e) {
		        	Log.e("Main", "error loading remote image:"+e.getMessage());
		        }
			}
	        // Rows whose ID is a single space show a blank image, overriding the icon chosen
	        // above; row 0 is never checked.
	        if(position>0)
	          if(arrIDs.get(position).equals(" ")) {
				  Uri uri = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.blank).build().getSourceUri();
				  icon.setImageURI(uri);
			  }
		    return row;
		}
	}//end class iconic adapter

	/**
	 * The add screen's result comes back through onActivityResult, which reloads the list so the
	 * new movie appears.
	 */
	private void createNote() {
    	Intent i = new Intent(this, ItemEdit.class);
    	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, ACTIVITY_CREATE);
    }
    
    public void onListItemClick(ListView l, View v, int position, long id) {
    	  // No IDs means only the intro row is showing, so any tap, including on the header, opens
    	  // the add screen.
    	  if((arrIDs.size())==0)//first load
    	    	 createNote();
    	  else {
	    	  if((position)==0) {//tapped header
	          	startActivity(new Intent(this, Stats.class));
	    	  } else {
	    		  // Converts the ListView position to an arrIDs index by removing the header. For
	    		  // example, a tap at position 3 reads arrIDs[2].
	    		  final int finalPosition=position-1;
	    		  SharedPreferences.Editor editor = prefs.edit();//save this values for the BACK key
	    	      // Saves the ListView position, header included, which is the form onResume
	    	      // passes to setSelection.
	    	      editor.putInt("selectedmain", finalPosition+1);
	    	      editor.commit();	
			      String rowId=arrIDs.get(finalPosition);
		      	// Rows with a space as their ID open nothing.
		      	if(!rowId.equals(" ")) {
		      		long itemId=Long.parseLong(rowId);
			    	Intent i = new Intent(this, ItemView.class);
			    	i.putExtra("_id", itemId);
		            startActivityForResult(i, ACTIVITY_VIEW);
			  	}//endif not blank item
			  }
		  }
    }

    /**
     * tab1 gets the shared listener too, but that listener has no case for it, so a tap on it does
     * nothing.
     */
    private void setListeners() {
		TextView text1;
		 text1=(TextView)findViewById(R.id.tab1);
		 text1.setOnClickListener(onClickListener);
	     text1=(TextView)findViewById(R.id.tab2);
	     text1.setOnClickListener(onClickListener);
	     text1=(TextView)findViewById(R.id.tab3);
	     text1.setOnClickListener(onClickListener);
	     text1=(TextView)findViewById(R.id.tab4);
	     text1.setOnClickListener(onClickListener);
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i;
			switch(v.getId()) {
			case R.id.tab2:
				i = new Intent(Main.this, Search.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			case R.id.tab4:
				i = new Intent(Main.this, Wishlist.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			case R.id.tab3:
				i = new Intent(Main.this, Dashboard.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);
				break;
			}
		}
		};
		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	      // Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
	      menu.add(0,0, 0, "Home");
	      menu.add(0,1, 0, "Settings");
	      menu.add(0,2, 0, "Exit");
	      return true;
	}
  @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent i;
      switch (item.getItemId()) {
      // Home is already this screen; returning true marks the selection as handled without any
      // action.
      case 0:
    	  break;
      case 1:
    	  i = new Intent(Main.this, Settings.class);
    	  i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	  startActivity( i );
    	  break;
      case 2:
    	  // CLEAR_TOP clears back to the existing Main, which is recreated and finishes on mode
    	  // "exit".
    	  i = new Intent(Main.this, Main.class);
    	  i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	  i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	  i.putExtra("mode", "exit");
    	  startActivity( i );
    	  break;	 
	     default:
	    	 return false;
      }//switch
      return true;
   }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    	fillData();
    }
    /**
     * Clears and refills every parallel list from the database, then attaches a new adapter.
     * Calling it again is safe because each list starts empty.
     */
    private void fillData() {
		bIntro=false;
		matches.clear();
		arrDetails.clear();
		arrRatings.clear();
		arrIcons.clear();
		arrPoster.clear();
	    arrIDs=new ArrayList<String>();	
  	    DbAdapter db=new DbAdapter(this);
  	    db.open();
  	    // Each row of the count cursor overwrites the header text, so the last row wins. A count
  	    // of 1 gives "1 movie" and 3 gives "3 movies".
  	    Cursor cursorCount=db.getCount();
  	    if (cursorCount.moveToFirst()) {
  	       do {
  	    	int intAll=cursorCount.getInt(0);
  	    	if(intAll==1)
  	    		statView.setText(intAll+" movie");//FUTURE: abstract
  	    	else
  	    		statView.setText(intAll+" movies");//FUTURE: abstract
           } while (cursorCount.moveToNext());
      	}
      	cursorCount.close();
    	// Columns are read by fixed index: 0 id, 1 title, 3 category, 4 rating, 7 notes, 8 times
    	// watched, 10 loaned to, 11 length, 12 icon/format, 15 location, 16 poster.
    	Cursor curItems=db.getItemsSorted(intSort);
        if (curItems.moveToFirst()) {
            do {
               String details;
               String strLabel=curItems.getString(1);
               int intCategory=curItems.getInt(3);
               int intCompleted=curItems.getInt(8);
               String strNotes=curItems.getString(7);
   	           float fltRating=curItems.getFloat(4);
   	           String strLoaned=curItems.getString(10);
   	           int intLength=curItems.getInt(11);
               int intIcon=curItems.getInt(12);
               String strLocation=curItems.getString(15);
               String strPosterURL=curItems.getString(16);
	           String[] arrFormats=getResources().getStringArray(R.array.formats);
			   String[] arrCategories=getResources().getStringArray(R.array.categories);
	           matches.add(strLabel);
	           arrRatings.add(fltRating);
               // Category -1 adds no text. An index past the array or pointing to an empty name
               // adds nothing either, so only valid categories appear.
               if(intCategory>-1) {
                   try {
                       if(intCategory<arrCategories.length && !arrCategories[intCategory].equals(""))
                           details=arrCategories[intCategory]+". ";
                       else
                           details="";
                   } catch(Exception e) {
                       details="";
                   }
               } else
                   details="";
               // The icon code is also used as an index into the formats array. Code 0 adds
               // nothing, and an index past the array is skipped by the catch.
               if(intIcon!=0)
                   try {
                       details=details+arrFormats[intIcon]+". ";
                   } catch(Exception e) {
                   }
               arrPoster.add(strPosterURL);
               
                // A length of -1 means unknown and is left out. For 120 the text gets "120
                // minutes. ".
                if(intLength!=-1)
            	  details=details+intLength+" minutes. ";
                if(strLoaned!=null)
                	if(!strLoaned.equals("")) 
		           	    details=details+"Loaned to "+strLoaned+". ";
                if(strLocation!=null)
                	if(!strLocation.equals("")) 
		           	    details=details+"Location: "+strLocation+". ";

  	            // 0 and -1 both mean never watched. 1 gets the singular wording, and 3 gives
  	            // "Watched 3 times. ".
  	            if(intCompleted!=-1 && intCompleted!=0) {
  	            	if(intCompleted==1)
  	            		details=details+"Watched 1 time.";
  	            	else
  	            		details=details+"Watched "+intCompleted+" times. ";
  	            }
	            // Notes longer than 46 characters are cut to the first 45, trimmed and marked with
	            // "..". A 46-character note is kept whole.
	            if(strNotes.length()>46)
	                strNotes=strNotes.substring(0,45).trim()+"..";
	            // Notes go on their own line below the other details, or stand alone when there
	            // are no other details.
	            if(!strNotes.equals(""))
            	  if(details.equals(""))
            		  details=details+strNotes;
	        	  else  
            		  details=details+"\n"+strNotes;
	            try {
	            	arrDetails.add(details);
	            } catch (Exception e) {
	            	arrDetails.add("");
	            }
	            arrIcons.add(intIcon);
            	arrIDs.add(curItems.getString(0));
			} while (curItems.moveToNext());
        }//if has results
	    curItems.close();
	    db.close();
	    // With no movies, one intro row is added to every list except arrIDs. That empty arrIDs is
	    // how taps are sent to the add screen, and the count header is cleared.
	    if(matches.size()==0) {//show intro
	    	  bIntro=true;
	          matches.add("Track your Blu-ray and DVD collection along with your personal ratings and notes.\n\nUse the Tools tab on the bottom to access Stats, Bulk Scan and other features.\n\nTap the Plus button to add your first movie.\n\n\n\n\n\n\n\n\n\n\n\n\n");
	          arrDetails.add("");
	          arrRatings.add((float)0);
	          arrIcons.add(0);
	          arrPoster.add("");
	          statView.setText("");
	    }
		// A new adapter is built each time so the list view rebinds to the refilled data.
		mListView.setAdapter(new IconicAdapter(this));
	}
	@Override
	protected void onResume() {
		super.onResume();
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	// Position saved by onListItemClick, defaulting to the top.
    	intSelected=prefs.getInt("selectedmain",0);
	  	if(mListView!=null)
	  		if(intSelected<mListView.getCount())
	  			mListView.setSelection(intSelected);
	}

}
