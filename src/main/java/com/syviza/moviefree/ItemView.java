/*
 * Shows one stored movie record on a detail screen and lets the user step to neighbouring records,
 * edit the record, or add one to its watch count. onCreate resolves the row id from saved state or
 * intent extras. populateFields then creates and opens the database adapter and formats the row
 * into title, body, rating and footer. It also picks the cover and blurb source, either stored
 * fields or remote lookups keyed by the barcode. getPrevNext walks the list in the saved sort
 * order to find the ids behind the arrow buttons, wrapping at both ends. The background downloads
 * run on plain threads and post their results back through a Handler, and mDbHelper, strBarcode
 * and intWatched are filled by populateFields before the other methods read them.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ItemView extends Activity {

	/**
	 * Created in populateFields, so plusOne and getPrevNext can only reach the database after
	 * populateFields has run with a non-null row id.
	 */
	private DbAdapter mDbHelper;
	private FirebaseAnalytics mFirebaseAnalytics;
			
	/**
	 * Written by the download thread in showThumbnail and read by the Runnable posted to the UI
	 * thread, so its value crosses threads.
	 */
	private Bitmap bm=null;
	
	/**
	 * Set from the row's barcode column in populateFields, and used to build the remote cover and
	 * blurb URLs.
	 */
	private String strBarcode = "";
	private String strBlurb = "";
	/**
	 * Copy of the row's watched count. plusOne reads it to store the next value.
	 */
	private int intWatched = 0;
	/**
	 * Read from the "hide" preference. When it equals 1, the remote cover and blurb lookups by
	 * barcode are skipped.
	 */
	private int intHide = 0;

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 200;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Ids of the neighbouring rows, filled by getPrevNext. A value of 0 means not found yet.
     */
    private long mPrev = 0;
    private long mNext = 0;
	
	private static final String TAG = "ItemView";
	
	private TextView txtBlurb;
	private RatingBar view_ratingbar;
	
	/**
	 * Boxed so that null can mean no row was given. Bundle.getLong returns 0 for a missing key, so
	 * a present bundle always yields a non-null value.
	 */
	private Long mRowId;
	/**
	 * Request code passed to startActivityForResult in editNote and matched in onActivityResult.
	 */
	private static final int ACTIVITY_EDIT = 3;

	private AdView mAdView;
	
	/**
	 * Lower-cased, trimmed and passed through AdMediator.doCensor in populateFields. Example: "
	 * The Movie " becomes "the movie" before censoring.
	 */
	String strKeywords = "";
	private String strName = "";
    private String urlRottenTomatoes = "";
    private String urlImdb = "";

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		Fabric.with(this, new Crashlytics());

		Fabric.with(this, new Answers());
		Crashlytics.setString("activity", "ItemView");        

		//Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	
		
		try{
			// Any inflation failure is swallowed, and the findViewById calls below then return
			// null.
			setContentView(R.layout.item_view);
		} catch (Exception ex) {
		}
		
		App.getTheme(ItemView.this,(RelativeLayout) this.findViewById(R.id.baselayout));
		setListeners();
		
		view_ratingbar=(RatingBar)findViewById(R.id.view_ratingbar);
		
		// Read before populateFields, which consults intHide to decide whether to fetch remote
		// content.
		intHide = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("hide", 0);
		
		// A saved id from a recreated activity wins over the intent extra, and the extra is
		// checked only when no saved state exists.
		mRowId = (savedInstanceState == null) ? null :
            savedInstanceState.getLong("_id");
		if (mRowId == null) {
		Bundle extras = getIntent().getExtras();
		mRowId = extras != null ? extras.getLong("_id")
								: null;
		}
			        
        // Must run before getPrevNext, because it creates mDbHelper, which getPrevNext opens.
        populateFields();

        ImageView edit = (ImageView)findViewById(R.id.edit);
        ImageView plus = (ImageView)findViewById(R.id.plus);
	    TextView titleTV = (TextView) this.findViewById(R.id.view_title);
	    SimpleDraweeView thumbnailIV = (SimpleDraweeView) this.findViewById(R.id.thumbnail);
	            
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	editNote();
            }
            
        });

        
        plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	plusOne();
            }
            
        });
        
        titleTV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	editNote();
            }
            
        });   
        
        
        thumbnailIV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	editNote();
            }
            
        });                    
	    
	    // Needs mRowId and the adapter set up above, and fills mPrev and mNext for the arrow
	    // listeners below.
	    getPrevNext();
	    
	    ImageView left_arrow = (ImageView)findViewById(R.id.left_arrow);
	    ImageView right_arrow = (ImageView)findViewById(R.id.right_arrow);

        // Opens a fresh ItemView for the previous id without finishing this one, so each step adds
        // an entry to the back stack.
        left_arrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intentItem = new Intent();
       	        intentItem.setClass(getBaseContext(), ItemView.class);
            	intentItem.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);   
           		 intentItem.putExtra("_id", mPrev);
           		startActivity(intentItem);
            }    
        });


        right_arrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intentItem = new Intent();
       	        intentItem.setClass(getBaseContext(), ItemView.class);
            	intentItem.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);   
           		 intentItem.putExtra("_id", mNext);
           		startActivity(intentItem);
            }    
        });
        
        // Ads are initialized before the banner request is built and loaded.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mAdView = (AdView)findViewById(R.id.adView);
        
        
        AdRequest adRequest;
        adRequest = new AdRequest.Builder().build();
        
 	   mAdView.loadAd(adRequest);
        
	}
	
	/**
	 * Treats a watched value of -1 like 0 and stores one more than the current count. Example: -1
	 * stores 1, and 2 stores 3. The screen closes afterwards whether or not the update succeeded.
	 */
	private void plusOne(){
		
		try{
			if(intWatched==-1){
				intWatched=0;
			}
			
			mDbHelper.open();
			mDbHelper.updateWatched(mRowId,intWatched+1);
			mDbHelper.close();
		} catch (Exception ex){
			Log.e(TAG, "plusOne error" + ex.getMessage());
		}
		
		finish();
		
	}
	
    /**
     * Finds the rows before and after mRowId in the list order given by the "sort" preference
     * (default 5). Example: with ids 4, 7, 9 and current 7, mPrev becomes 4 and mNext becomes 9.
     * With current 4, mPrev stays 0 in the loop and then wraps to 9. Any exception is swallowed,
     * leaving whatever values were set up to that point.
     */
    private void getPrevNext(){

    	try{
      	  
    		
        int sort = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("sort", 5);
      	  
        mDbHelper.open();

  		Cursor cursor = mDbHelper.getItemsSorted(sort);
  		
  		long last = 0;
  		long first = 0;
  		
  		if (cursor.moveToFirst()) {
  			
  	         do { 
  	        long id = cursor.getLong(0);
  	        // An id of 0 cannot be told apart from "unset", so the first non-zero id is kept.
  	        if(first == 0){
  	        	first = id;
  	        }
  	        // The row right after the current one, detected because the previous id equals mRowId.
  	        if(last == mRowId && mNext == 0){
  	        	mNext = id;
  	        }
  	        // Once mPrev is set, the next row visited also becomes mNext.
  	        if(mPrev != 0 && mNext == 0){
  	        	mNext = id;
  	        }
  	        // last still holds the preceding id here, or 0 when the current row is first in the
  	        // list.
  	        if(id == mRowId){
  	        	mPrev = last;
  	        } 
  	        // After the loop, last holds the final id, which is used for wrapping below.
  	        last = cursor.getLong(0);
  	         } while(cursor.moveToNext()); 
  			
  		}
  		
  		// Wrap around at both ends of the list
  		if(mNext == 0){
  			mNext = first;
  		}
  		
  		if(mPrev == 0){
  			mPrev = last;
  		}
  		
          cursor.close();
          
          mDbHelper.close();

    	} catch (Exception ex){
    	
    	}
      	
        }
    
	
/**
 * Builds the cover URL from coverid plus ".jpg" and hands it to Fresco. Empty, null or the literal
 * "null" returns without touching the view.
 */
private void showRemoteImage(String coverid){
	
	try{
	
	//Now load the image cover
	
	if(coverid==null||coverid.equals("")||coverid.equals("null")){
		return;
	}
	
	String urlCover = "http://images.example/movie/thumbs/";
	urlCover += coverid+".jpg";
	
	final SimpleDraweeView thumbnailIV = (SimpleDraweeView) this.findViewById(R.id.thumbnail);
       	
	 ControllerListener controllerListener = 
			 new BaseControllerListener<ImageInfo>() {
			 
			 @Override
			 public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
		 
		     // A loaded image with height 1 or less is hidden rather than shown.
		     if (imageInfo.getHeight()>1){
		    	 thumbnailIV.setVisibility(View.VISIBLE);;
		     } else {
		    	 thumbnailIV.setVisibility(View.GONE);
		     }  
	         
			 }
          
			 @Override
			 public void onFailure(String id, Throwable throwable) {
				 // A failed load hides the thumbnail instead of leaving an empty slot.
				 thumbnailIV.setVisibility(View.GONE);
			 }
	 };	
	   
    Uri uri = Uri.parse(urlCover);
    
    DraweeController controller = Fresco.newDraweeControllerBuilder()
    								    .setUri(uri)
    								    .setControllerListener(controllerListener)
    								    .build();
    
    thumbnailIV.setController(controller);
    
	} catch (Exception ex){
    	Log.e(TAG, "error loading local image:" + ex.getMessage());
    }	
}
    
    
    /**
     * Downloads the barcode cover on a new thread and decodes it into bm, then posts a Runnable
     * that shows it. The Handler binds to the calling thread's looper, so this must be called from
     * the UI thread.
     */
    private void showThumbnail(){
    	
    if(strBarcode.equals("")){
    	return;
    }
    
	final Handler handler = new Handler();
	final Runnable r = new Runnable()
	{
	    public void run() 
	    {   
	    	try{
	    	ImageView imgCover = (ImageView)findViewById(R.id.thumbnail);	
	    	imgCover.setVisibility(View.VISIBLE);
	    	// After a failed download bm may still be null or hold an earlier bitmap, and any view
	    	// error is ignored.
	    	imgCover.setImageBitmap(bm);
	    	} catch (Exception ex){
	    	}
	    }
	};    	
	
	new Thread() {
	    public void run() {
	        try {
	        	
	            String urlCover = "http://images.example/movie/thumbs/"+strBarcode+".jpg";	            
	            
	            URL url = new URL(urlCover);
		    	URLConnection conn = url.openConnection();
		    	conn.connect();
		    	InputStream is = conn.getInputStream();
		    	BufferedInputStream bis = new BufferedInputStream(is, 8192);
		    	bm = BitmapFactory.decodeStream(bis);
		    	bis.close();
		    	is.close();
			    	
				} catch (MalformedURLException e) {
					Log.i("ItemEdit", "malformedexception="+e.getMessage());
				} catch (IOException e) {
				}

	     // Posted even after an IOException, so the display step always runs once the thread
	     // finishes.
	     handler.post(r);
	            
					
	    }

	}.start();	    	

    }
    
    /**
     * Fetches the blurb text for strBarcode on a background thread, then posts an update that
     * shows it in the blurb view. An empty barcode or the literal "null" returns before any
     * request is made.
     */
    private void showBlurb(){
    	
    if(strBarcode.equals("")||strBarcode.equals("null")){
    	return;
    }
    
	final Handler handler = new Handler();
	final Runnable r = new Runnable()
	{
	    public void run() 
	    {   
	    	txtBlurb = (TextView)findViewById(R.id.blurb);	
	    	txtBlurb.setVisibility(View.VISIBLE);
	    	txtBlurb.setText(strBlurb);
	    }
	};    	
	
	new Thread() {
	    public void run() {
	        try {
	        	
	            // The request carries Main.VERSION, the barcode and a fixed source value as query
	            // parameters.
	            String urlBlurb = "http://api.example/movie/a102/blurb?v=" + Main.VERSION + "&code=" + strBarcode + "&source=android";	            
	            
	            URL url = new URL(urlBlurb);
          
	            BufferedReader in = new BufferedReader(
	            new InputStreamReader(url.openStream()), 512);

	            String inputLine;
	            // Cleared before reading, so a failed request posts an empty blurb.
	            strBlurb = "";

	            // Lines are joined without separators. Example: a response of "A" and "B" on two
	            // lines becomes "AB".
	            while ((inputLine = in.readLine()) != null)
	               strBlurb += inputLine;
	            in.close();	            
			    	
				} catch (MalformedURLException e) {
					Log.i("ItemEdit", "malformedexception=" + e.getMessage());
				} catch (IOException e) {
				}

	     handler.post(r);
	            
					
	    }

	}.start();	    	

    }    
    
    /**
     * Opens ItemEdit for this row for a result, so onActivityResult can reload the fields when the
     * edit returns RESULT_OK.
     */
    private void editNote() {
        Intent i = new Intent(this, ItemEdit.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("_id", mRowId);
        startActivityForResult(i, ACTIVITY_EDIT);
    }    
            
    /**
     * Opens the adapter, reads the row for mRowId and writes the formatted text into the title,
     * body, rating bar and footer. It also starts the cover and blurb loads. Any exception,
     * including an array index outside the categories or formats resource, ends in the error
     * toast. Nothing happens when mRowId is null.
     */
    private void populateFields() {
    	
        if (mRowId != null) {
            try{
        	mDbHelper=new DbAdapter(ItemView.this);
        	mDbHelper.open();
            Cursor note = null;
            
            TextView titleTV = (TextView) this.findViewById(R.id.view_title);
    		TextView mainTV = (TextView) this.findViewById(R.id.view_main);
    		TextView footerTV = (TextView) this.findViewById(R.id.view_footer);
    		
    		String[] mCategories = getResources().getStringArray(R.array.categories);
    		String[] mFormats= getResources().getStringArray(R.array.formats);
    		String[] mRatings = getResources().getStringArray(R.array.ratings);
    		
            String name = "";
            int watched = 0;
    		float rating= 0;
    		String note2="";
    		String loaned="";
    		int itemint1=0;
    		int itemint2=0;
    		int itemint3=0; 
    		String text1=""; 
    		String text2=""; 
    		String text3=""; 
    		String text4=""; 
    		long dateCreated=0;
    		long lastUpdate=0;
    		
            note = mDbHelper.fetchNote(mRowId); 	
            
            String itemTitle = "";
            String itemBody = "";
            int category = 0;

            // fetchNote is keyed by a single id, so the loop body runs once per returned row, and
            // the last row's values stay on screen.
            if (note.moveToFirst()) {
            	
            	do { 
            		
            		name = note.getString(note.getColumnIndexOrThrow("name"));
            		category=note.getInt(note.getColumnIndexOrThrow("category"));
            		watched=note.getInt(note.getColumnIndexOrThrow("watched"));
            		rating=note.getFloat(note.getColumnIndexOrThrow("rating"));
            		note2=note.getString(note.getColumnIndexOrThrow("note"));
            		
            		strBarcode=note.getString(note.getColumnIndexOrThrow("barcode"));
            		loaned=note.getString(note.getColumnIndexOrThrow("loaned"));
            		itemint1=note.getInt(note.getColumnIndexOrThrow("int1"));
            		dateCreated=note.getInt(note.getColumnIndexOrThrow("date_created"));
            		lastUpdate=note.getInt(note.getColumnIndexOrThrow("last_update"));
            		itemint2=note.getInt(note.getColumnIndexOrThrow("int2"));
            		text1=note.getString(note.getColumnIndexOrThrow("text1"));
            		itemint3=note.getInt(note.getColumnIndexOrThrow("int3"));
            		
            		text2=note.getString(note.getColumnIndexOrThrow("text2"));
            		text3=note.getString(note.getColumnIndexOrThrow("text3"));
            		text4=note.getString(note.getColumnIndexOrThrow("text4"));            		                		
            		
          	
            		intWatched = watched;

            		itemTitle += name.trim();
            		strName = name;
            		
                        // Categories whose label is an empty string add no line to the body.
                        if(mCategories[category].equals("")){
                
                        } else {
                        	itemBody += "\nCategory: " + mCategories[category];
                        }

                        strKeywords = strName;                        
                        
                        strKeywords = strKeywords.toLowerCase(Locale.ENGLISH).trim();
                        
                     	strKeywords = AdMediator.doCensor(strKeywords);
                     	
                    	strKeywords = strKeywords.trim();
                      
                      // Index 0 of formats and ratings means unset and adds no line.
                      if(itemint2>0){
                      itemBody += "\n"+mFormats[itemint2];
                      }
                      
                      if(itemint3>0){
                    	  // An unknown rating index is skipped
                    	  try{
                    		  itemBody += "\nRated "+mRatings[itemint3];
                    	  } catch (Exception ex){
                    	  }
                      }

                    	  
                 		// A stored cover URL in text3 wins over the barcode lookup. The remote
                 		// image is fetched only when the "hide" preference is not 1.
                 		// Empty strings and the literal text "null" count as missing.
                 		if(!(text3==null||text3.equals("")||text3.equals("null"))){
                			showCover(text3);
                 		} else if(!(strBarcode==null||strBarcode.equals(""))&&!(intHide==1)){
                 			showRemoteImage(strBarcode);
                 		}
                 		
                		// A stored blurb in text4 is shown directly. Otherwise, like the cover, it
                		// falls back to a remote fetch by barcode unless hidden.
                		if(!(text4==null||text4.equals(""))&&!(text4.equals("null"))){
                			txtBlurb = (TextView)findViewById(R.id.blurb);	
                	    	txtBlurb.setVisibility(View.VISIBLE);
                	    	txtBlurb.setText(text4);                			
                 		} else if(!(strBarcode==null||strBarcode.equals(""))&&!(intHide==1)){
                 			showBlurb();
                 		}                		                      
                      
                    	  //Watched
                    	  if(watched == -1||watched==0){
    	                         
    	                      } else {
    	                     		 
    	                     	 // Example: 1 gives "Watched 1 time" and 3 gives "Watched 3
    	                     	 // times". Values 0 and -1 add nothing.
    	                     	 if(watched == 1){
    	                     		itemBody += "\nWatched 1 time"; 
    	                     	 } else {
    	                   		itemBody += "\nWatched " + watched + " times"; 
    	                     	 }                    
    	                      
    	                      }	                      
	                      
		                      if(!(loaned==null||loaned.equals(""))){
		                      itemBody += "\nLoaned to: " + loaned;
		                      }  
		                      
		                      if(itemint1>0){
		                    	  itemBody += "\nRunning Time: "+itemint1+" minutes";
		                      } 
	                    	  
                    		  if(!(text1==null||text1.equals(""))){
		                        itemBody += "\nRegion: " + text1;
		                        } 
	                    	  
		                      if(!(text2==null||text2.equals(""))){
		                        // The literal text "null" is treated as no location.
		                        if(!(text2.equals("null")))
		                        itemBody += "\nLocation: " + text2;
		                      }		                      
                      
                      if(note2.equals("")){
                        
                        } else {
                        	itemBody += "\n\n" + note2;
                        }
                      
                      // Underline prefix kept even when no dates follow, so the footer is never
                      // empty.
                      String strFooter = "_________________________________________\n";
                      
                      if(dateCreated>0){
                    
                    		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mma",Locale.US);
                    		Calendar cal=Calendar.getInstance();
                    		// Stored timestamps are in seconds and are scaled to milliseconds.
                    		// Example: 1000 seconds becomes 1000000 ms.
                    		cal.setTimeInMillis(dateCreated*1000);
                    		strFooter = "_________________________________________\nCreated on " + sdf.format(cal.getTime());          		
                    	}    
                    
                     if(lastUpdate>0){
    	                    	
                    		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mma",Locale.US);
                    		Calendar cal=Calendar.getInstance();
                    		cal.setTimeInMillis(lastUpdate*1000);
                    		// Appended to whatever footer exists, so an update date can appear
                    		// without a created date.
                    		strFooter+="\nLast updated "+sdf.format(cal.getTime());
                    						
	            	} 
                    
                     titleTV.setText(itemTitle); 
                     view_ratingbar.setRating(rating);
                     mainTV.setText(itemBody);        
                     footerTV.setText(strFooter);
                
            } while (note.moveToNext());
            
        } 
            // Closed after the loop and still inside the try, so an exception thrown earlier skips
            // closing the cursor and the adapter.
            note.close();
            mDbHelper.close();
            } catch (Exception ex){
            	Toast toast=Toast.makeText(ItemView.this,"Error loading Movie",Toast.LENGTH_LONG);
            	toast.setGravity(Gravity.CENTER,toast.getXOffset()/2,toast.getYOffset()/2);
            	toast.show();    	
            }
        }
    }

	
	/**
	 * Must run after setContentView, because the tab views are looked up from the inflated layout.
	 */
	private void setListeners(){
		
		//Main page tabs. 		
		TextView tab1=(TextView)this.findViewById(R.id.tab1);
		TextView tab2=(TextView)this.findViewById(R.id.tab2);
		TextView tab3=(TextView)this.findViewById(R.id.tab3);		
		TextView tab4=(TextView)this.findViewById(R.id.tab4);
		
		
		tab1.setOnClickListener(onClickListener);
		tab2.setOnClickListener(onClickListener);
		tab3.setOnClickListener(onClickListener);
		tab4.setOnClickListener(onClickListener);
		
	}	
	
	  private View.OnClickListener onClickListener = new View.OnClickListener() {
		    @Override
		    public void onClick(View v)
		    {
		      Intent intent;
		      
		      switch(v.getId())
		      {
		                
		        case R.id.tab1:
		        	intent = new Intent(ItemView.this, Main.class);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        	// CLEAR_TOP returns to an existing Main and removes the activities above it,
		        	// while the other tabs stack a new screen.
		        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	    startActivity(intent); 
		    	    break;		        
		                
		        case R.id.tab2:
		        	intent = new Intent(ItemView.this, Search.class);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	    startActivity(intent); 
		    	    break;		            		        


		        case R.id.tab3:
		        	intent = new Intent(ItemView.this, Dashboard.class);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	    startActivity(intent); 
		    	    break;
		    	    
		        case R.id.tab4:
		        	intent = new Intent(ItemView.this, Wishlist.class);
		        	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	    startActivity(intent); 
		    	    break;		        
		      }
		      
		    }
		  };	


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
            // Item ids 0, 1 and 2 are the cases matched in onOptionsItemSelected.
            menu.add(0, 0, 0, "Home");
            menu.add(0, 1, 0, "Settings");
            menu.add(0, 2, 0, "Exit");     
            return true;
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
    
            case 0:
        		 Intent intent = new Intent(ItemView.this, Main.class);
            	 intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            	 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	 startActivity(intent);
            	 return true;   
            	 
    		case 1:
    			Intent intentS = new Intent(ItemView.this, Settings.class);
    			intentS.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	    	startActivity(intentS);     		
    			return true;  
            	 
    		case 2:
	    		 Intent mainExit = new Intent(ItemView.this, Main.class);
	          	 mainExit.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	          	 mainExit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	          	 // Main is brought to the front with a "mode" extra of "exit", and this screen is
	          	 // finished as well.
	          	 mainExit.putExtra("mode", "exit");
	          	 startActivity(mainExit);	          	 
	          	 finish();		          	 
     			return true; 
            	 
            
            }
            // Unmatched item ids report the selection as unhandled.
            return false;    
    }    
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) {
        case ACTIVITY_EDIT:
          if (resultCode == RESULT_OK) {
            // Reloads the row so edits show without recreating the activity. A cancelled edit
            // leaves the screen as it was.
            populateFields();
            }
        	
          break;
        default:
    		break;
        }        
    }	  
	
    
    @Override
    public void onDestroy(){
   		//Cleanup AdView
        if(mAdView != null)
    	mAdView.destroy();
   		// The ad view is destroyed before the activity tears down.
   		super.onDestroy();
    }    
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try{
        // Unboxing a null mRowId throws, and the catch then leaves no id in the saved state.
        outState.putLong("_id", mRowId);
        } catch (Exception ex){
        }
    }    	
    
    
    
    /**
     * Loads the stored cover URL straight into the drawee view and shows the R.id.tmdb logo view.
     * Any error is only logged.
     */
    private void showCover(String url){
    	
    try {       
        	SimpleDraweeView thumbnailIV = (SimpleDraweeView)findViewById(R.id.thumbnail);
        	thumbnailIV.setImageURI(Uri.parse(url));
        	thumbnailIV.setVisibility(View.VISIBLE);
        	
        	//Show the logo.
        	ImageView tmdb = (ImageView)findViewById(R.id.tmdb);
            tmdb.setVisibility(View.VISIBLE);  
            
    } catch (Exception io) {
            Log.e(TAG, "error loading image:" + io.getMessage());
    }

    }     
    
}
