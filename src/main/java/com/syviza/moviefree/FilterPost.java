/*
 * Lists the movies matching the filter chosen in Filter. The "type" extra picks a DbAdapter query:
 * loaned, by location, duplicates, or by category and format. fillData turns each row into
 * parallel lists of titles, detail lines, ratings, format numbers and ids. IconicAdapter draws row
 * i from index i of those lists. A header view above the list shows the filter and a movie count,
 * so clicked positions are shifted by one. When nothing matches, a single message row is shown,
 * and an empty arrIDs marks it as not clickable.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class FilterPost extends AppCompatActivity
{
    	 @SuppressWarnings("unused")
	 private static final String TAG = "FilterPost";
  	 private FirebaseAnalytics mFirebaseAnalytics;
	 private ListView mListView;
	 TextView selection;
	 ArrayList<String> matches; 
	 ArrayList<String> arrDetails;
	 ArrayList<String> arrIDs;
	 ArrayList<String> arrCompleted;
	 ArrayList<Float> arrRatings;
	 ArrayList<Integer> arrIcons;
	 String[] arrCategories;
	 String[] arrFormats;
	 String strPassword;
	 static boolean bMatch;
	 int intSort;

	/**
	 * Set once a query returns no rows. getView then hides the rating bar on the message row.
	 */
	private boolean bIntro = false;
	/**
	 * Defaults used when the intent carries no matching extra. With none at all, category "0"
	 * routes fillData to getItemsFormat("0").
	 */
	String strType = "category";
	private String category = "0";
	private String format = "0";
	private String location = "";

     @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       Fabric.with(this, new Crashlytics());
	// Obtain the FirebaseAnalytics instance.
	 mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
       setContentView(R.layout.filterpost); 
       
       mListView = (ListView)findViewById(R.id.listv);
       
       RelativeLayout layout = (RelativeLayout)findViewById(R.id.baselayout);  	// Load theme background
	   App.getListTheme(this, layout);
	  
 	   App.getListDivider(this, mListView);	// Show list item divider
 	   mListView.setDividerHeight(1);
            
        // These lists are created once and cleared by each fillData. IconicAdapter uses matches as
        // its backing list, so its row count follows matches.
        matches = new ArrayList<String>(); // Create arrays
        arrDetails = new ArrayList<String>();
        arrRatings = new ArrayList<Float>();            
        arrIcons = new ArrayList<Integer>();   
        
        arrCategories=getResources().getStringArray(R.array.categories);
        arrFormats=getResources().getStringArray(R.array.formats);
        
        // Each extra overrides its default only when present. Filter's location button can send a
        // null location.
        Bundle extras = this.getIntent().getExtras();  // From intent 
        if (extras!=null) 
        {	if (extras.getString("type") != null)
        		strType = extras.getString("type");          
            if (extras.getString("format") != null)
            	format = extras.getString("format");
            if (extras.getString("category") != null)
            	category = extras.getString("category");  
            if (extras.getString("location") != null)
            	location = extras.getString("location");
         }
        
        fillData();
        setListeners();  
   }
     
    private void fillData()
    {
        matches.clear();            
        arrDetails.clear();
        arrRatings.clear();            
        arrIcons.clear(); 
        
        arrIDs = new ArrayList<String>();       
        String strTemp1 = "";
        int iCount = 0;
        int iCategory = 0;  		// 0=unselected
        int iFormat = 0;			// 0=unselected
        
        Cursor cur = null;       

		DbAdapter db = new DbAdapter(this);
		db.open();

	    // The type is checked first. For the category type, category "0" selects format-only
	    // filtering (even when format is also "0"), format "0" selects category-only filtering,
	    // and otherwise both are applied.
	    if (strType.equals("loaned"))
	    {
	    	cur = db.getItemsLoaned();
	    }
	    else if (strType.equals("bylocation"))
	    {
	    	cur = db.getItemsLocation(location);
	    }
	    else if (strType.equals("duplicates"))
	    {
	    	cur = db.getDuplicates();
	    }
	    else if (category.equals("0"))
	    {
    		cur = db.getItemsFormat(format);
    	}	    	
	    else if (format.equals("0"))
	    {
    		cur = db.getItemsCategory(category);
    	}	    	
	    else
	    {
    		cur = db.getItemsCategoryFormat(category, format);
    	}	
		
		
		// Columns are read by position: 0 id, 1 title, 3 category, 4 rating, 7 note, 8
		// watch count, 10 loaned to, 12 format, 15 location. Every query above must return columns
		// in this order.
		if (cur.moveToFirst()) 
		{        
			do 
			{           	
		    	strTemp1 = cur.getString(1);  					// Title
		    	int iItemCategory = cur.getInt(3);
		    	int iWatched = cur.getInt(8);
		    	String strNote = cur.getString(7);
		    	Float fltRating = cur.getFloat(4);				// For list item rating bar	
		    	String strLoanedto = cur.getString(10);
		    	int iItemFormat = cur.getInt(12);
		    	String strLocation =  cur.getString(15);
		    		    	
 		    	matches.add(strTemp1);   
  		    	arrRatings.add(fltRating);        
  
  		    	// A category of -1 means none. An index that arrCategories does not hold is caught
  		    	// and gives an empty prefix.
  		    	if (iItemCategory!=-1)
  		    	{
  		    		try {if(!arrCategories[iItemCategory].equals(""))
		    		strTemp1 =  arrCategories[iItemCategory] + " ";
		    		else strTemp1 = ""; } catch (Exception e) {strTemp1 = "";}
  		    	}
  		    	else strTemp1 = "";
		    	if (iItemFormat!=-1) if(!arrFormats[iItemFormat].equals(""))
		    		strTemp1 = strTemp1 + arrFormats[iItemFormat] + " ";		  
		    	if (strLoanedto!=null) if(!strLoanedto.equals(""))
		    		strTemp1 = strTemp1 + "Loaned to " + strLoanedto + ". ";
		    	if (strLocation!=null) if(!strLocation.equals(""))
		    		strTemp1 = strTemp1 + "Location: " + strLocation + ". ";
		    	// A watch count of -1 means no count is shown. With a count, the note gets less
		    	// room: a note over 16 chars is cut to its first 15, trimmed, plus "..". Without a
		    	// count, a note over 26 chars is cut to 25. For example, a 20-char note becomes 15
		    	// chars plus ".." when a count is shown, and stays whole when it is not.
		    	if (iWatched!=-1) 
		    	{
		    		if (iWatched==1) strTemp1 = strTemp1 + "Watched 1 time.";
		    		else strTemp1 = strTemp1 + "Watched " + iWatched + " times. ";
		    		if(strNote.length()>16)
		   			strNote = strNote.substring(0, 15).trim() + "..";	// Truncate note
		    	} 	
		    	else 
		    	{
			    	if(strNote.length()>26)
			   			strNote = strNote.substring(0, 25).trim() + "..";	// Truncate note
			    }	
		    	strTemp1 = strTemp1 + strNote;
		    	arrDetails.add(strTemp1);
		    	// The raw format number is kept so getView can pick the row icon from it.
		    	arrIcons.add(iItemFormat);	    	
		    	// Column 0 holds the row id as text, which onListItemClick parses back to a long.
		    	strTemp1 = cur.getString(0);		    	
		    	arrIDs.add(strTemp1);
		    	// iCount counts only real rows, so the header can still report 0 after a
		    	// placeholder row is added.
		    	iCount++;

			} while (cur.moveToNext());

		}               
		cur.close();
		db.close(); 
    
        // When nothing matches, one placeholder entry goes into every list except arrIDs. An empty
        // arrIDs is how getView and onListItemClick recognise this state.
        if (matches.size()==0)	
        {    
        	bIntro = true;
        	
			if (strType.equals("loaned"))
				strTemp1 = "No movies loaned out";
			else if (strType.equals("bylocation"))
				strTemp1 = "No movies at location: "+ location;
			else if (strType.equals("duplicates"))
				strTemp1 = "No duplicates found";
			else strTemp1 = "No movies found matching this category/format"; 
			
        	matches.add(strTemp1);
        	arrDetails.add("");
        	arrRatings.add((float) 0.00);                      
            arrIcons.add(0);
        }                  
 
   	    // The header text is built from the filter values, not from the rows.
   	    TextView myTextView = new TextView(this);                
        myTextView.setGravity(Gravity.CENTER);
            
        	// Either parse failure leaves iCategory 0. iFormat keeps its parsed value, or stays 0
        	// when format itself failed to parse.
        	try// Dynamic header containing category, format and count of movies
        	{
        		iFormat = Integer.parseInt(format.trim());
        		iCategory = Integer.parseInt(category.trim());        		
        	}	
        	catch (NumberFormatException nfe) {
        		Log.i(TAG , "NumberFormatException: " + nfe.getMessage());
        		iCategory = 0;
        		}

       	if (strType.equals("loaned"))  
       		strTemp1 = "Loaned";
       	else if (strType.equals("bylocation"))
       	{
       		if (location.equals(""))
       			strTemp1 = "Location=unspecified";
       		else strTemp1 = "Location=" + location;
       	}
       	else if (strType.equals("duplicates"))
       		strTemp1 = "Show Duplicates";
       	else 
       	{
    		strTemp1 = "";
    		// For example, category "2" with format "0" gives "Category=" plus entry 2 of the
    		// categories array. A format-only filter starts with a space before "Format=".
    		if (iCategory!=0) try{strTemp1 = "Category=" +  arrCategories[iCategory];}catch(Exception e){ }
    		if (iFormat!=0) strTemp1 = strTemp1 + " Format=" + arrFormats[iFormat];
    		if ((iCategory==0) && (iFormat==0)) strTemp1 = "Unspecified category and format";  
    	}
    		    		   		
    		// For example, 1 row gives ": 1 movie", while 0 or 3 rows give ": 0 movies" or ": 3
    		// movies".
    		if (iCount==1) strTemp1 = strTemp1 + ": " + iCount + " movie";  // include movie count
    		else strTemp1 = strTemp1 + ": " + iCount + " movies";
		
        myTextView.setText(strTemp1);                
        myTextView.setTextColor(getResources().getColor(R.color.gray));
        
        // The header is added before setAdapter below. Any exception from adding it is ignored,
        // and the list then shows without a header.
        try {
        mListView.addHeaderView(myTextView);
        }
        catch(Exception e){ } 

 		// The raw position includes the header row, and onListItemClick subtracts one to reach the
 		// data lists.
 		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
 		{             
    	    @Override
    	    public void onItemClick(AdapterView<?> a, View v, int position, long id) 
 	    	{                 
    	    	onListItemClick(mListView, v, position, id);
    		}
   		});  
    	
	    mListView.setAdapter(new IconicAdapter(this));
    }
    
    /**
     * Backed by matches. getView inflates a fresh row on each call instead of reusing convertView,
     * then reads every parallel list at the same position.
     */
    class IconicAdapter extends ArrayAdapter<String> 
    {
        Activity context;        
        IconicAdapter(Activity context) 
        {
            super(context, R.layout.row, matches);
            this.context = context;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	View row = context.getLayoutInflater().inflate(R.layout.row, null);
        	TextView label = (TextView)row.findViewById(R.id.label);
        	TextView details = (TextView)row.findViewById(R.id.details);
        	RatingBar ratingBar = (RatingBar)row.findViewById(R.id.list_ratingbar); 
    	    ImageView icon = (ImageView)row.findViewById(R.id.icon);
    	    
    	    
    	    // INVISIBLE hides the rating bar but keeps its space.
    	    if (bIntro) ratingBar.setVisibility(View.INVISIBLE);
    	    label.setText(matches.get(position));
    	    details.setText(arrDetails.get(position)); 
    	    ratingBar.setRating(arrRatings.get(position));
    	 
    	    // With no ids, the placeholder row gets a blank image. Otherwise the format number
    	    // picks the drawable. Some numbers share one: 15 uses icon13, 17 uses icon9, and 18
    	    // and 19 use icon12. Numbers not listed, such as 0 or 7, fall to the generic list
    	    // image.
    	    if (arrIDs.size()==0)				// intro image
    	    	icon.setImageResource(R.drawable.blank);    	
    	    else if (arrIcons.get(position)==6)
           	icon.setImageResource(R.drawable.list_icon6);
    	    else if (arrIcons.get(position)==5)	 
               	icon.setImageResource(R.drawable.list_icon5);
    	    else if (arrIcons.get(position)==4)	
               	icon.setImageResource(R.drawable.list_icon4);
    	    else if (arrIcons.get(position)==3)	
               	icon.setImageResource(R.drawable.list_icon3);
    	    else if (arrIcons.get(position)==2) 
               	icon.setImageResource(R.drawable.list_icon2);
    	    else if (arrIcons.get(position)==1)
               	icon.setImageResource(R.drawable.list_icon1);
    	    else if (arrIcons.get(position)==8) 
               	icon.setImageResource(R.drawable.list_icon8);
    	    else if (arrIcons.get(position)==9) 
               	icon.setImageResource(R.drawable.list_icon9);
    	    else if (arrIcons.get(position)==10) 
               	icon.setImageResource(R.drawable.list_icon10);
    	    else if (arrIcons.get(position)==11) 
               	icon.setImageResource(R.drawable.list_icon11);
    	    else if (arrIcons.get(position)==12)  
               	icon.setImageResource(R.drawable.list_icon12);
    	    else if (arrIcons.get(position)==13) 
               	icon.setImageResource(R.drawable.list_icon13);
    	    else if (arrIcons.get(position)==14)
               	icon.setImageResource(R.drawable.list_icon14);
    	    else if (arrIcons.get(position)==15)
               	icon.setImageResource(R.drawable.list_icon13);		              	       	    
    	    else if (arrIcons.get(position)==16) 
               	icon.setImageResource(R.drawable.list_icon16);
    	    else if (arrIcons.get(position)==17)
               	icon.setImageResource(R.drawable.list_icon9);
    	    else if (arrIcons.get(position)==18)
           		icon.setImageResource(R.drawable.list_icon12);
    	    else if (arrIcons.get(position)==19)
           		icon.setImageResource(R.drawable.list_icon12);
    	    
    	    else
               	icon.setImageResource(R.drawable.list);    	    
            return(row);
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		  super.onActivityResult(requestCode, resultCode, data);
		  // Reloads the lists from the database when a started activity returns a result.
		  fillData();	
	}
	
     /* Item was selected */   
    public void onListItemClick(ListView l, View v, int position, long id) 
    {    
		// The placeholder row has no id, and position 0 is the header, so both are ignored.
		if (arrIDs.size()==0) return;
		if (position==0) return;
		
		// For example, position 3 maps to arrIDs index 2, the third movie.
		String strTemp = arrIDs.get(position-1);
		if (strTemp.equals(" ")) return;					
		long lID = Long.parseLong(strTemp);
    
        // The long row id is passed as "_id" for ItemView to load the movie.
        Intent a = new Intent(this, ItemView.class);
	    a.putExtra("_id", lID);

	    startActivity(a);
    }
 	      
    private void setListeners()
    {
    	TextView tab1 = (TextView)findViewById(R.id.tab1);
	    tab1.setOnClickListener(onClickListener);
    	TextView tab2 = (TextView)findViewById(R.id.tab2);
	    tab2.setOnClickListener(onClickListener);
	    TextView tab3 = (TextView)findViewById(R.id.tab3);
	    tab3.setOnClickListener(onClickListener);	
	    TextView tab4 = (TextView)findViewById(R.id.tab4);
	    tab4.setOnClickListener(onClickListener);		    
    }        
    /**
     * Same tab routing as in Filter: only tab1 clears the activities above Main.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()  
    {
     	@Override
    	public void onClick(View v)
    	{
    		switch(v.getId())
    		{
    	    case R.id.tab1:
    	     			Intent a = new Intent(FilterPost.this, Main.class);
    	     			a.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	     			a.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	     			FilterPost.this.startActivity(a);
       		break;
    	    case R.id.tab2:
    	     			a = new Intent(FilterPost.this, Search.class);
    	     			a.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	     			FilterPost.this.startActivity(a);
       		break;
    	    case R.id.tab3:
     		        	a = new Intent(FilterPost.this, Dashboard.class);
     		        	a.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
     		        	FilterPost.this.startActivity(a);
  	    break;
		    case R.id.tab4:
  			        	a = new Intent(FilterPost.this, Wishlist.class);
  			        	a.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
  			        	FilterPost.this.startActivity(a);
  			break;
    		}	
    	}  	 
    }; 
     
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Item ids 0, 1 and 2 are the values matched in onOptionsItemSelected.
        menu.add(0, 0, 0, "Home");		
        menu.add(0, 1, 0, "Settings");
        menu.add(0, 2, 0, "Exit");
        
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        Intent a;
        
    	switch (item.getItemId())
    	{
    	case 0:
    		a = new Intent(FilterPost.this, Main.class);
			a.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			a.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(a);    		
    	return true;    	    	
    	case 1:
	     	a = new Intent(FilterPost.this, Settings.class);
	     	a.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	     	startActivity(a);
    	return true;
    	case 2:       
    		// Exit reuses the Home intent with the extra "mode" = "exit", then finishes this
    		// activity.
    		a = new Intent(FilterPost.this, Main.class);		
    		a.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			a.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    a.putExtra("mode","exit");
    		startActivity(a);
			finish();									// Remove from stack
    		return true;    		   
        }        
    	// Unknown item ids return false so the framework can handle them.
    	return false;
    }
}
