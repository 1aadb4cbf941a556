/*
 * Builds a filter screen with three spinners and four buttons, each button starting FilterPost
 * with a "type" extra ("category", "loaned", "bylocation" or "duplicates") plus the values that
 * type needs. The category and format spinners read string-array resources, and the location
 * spinner reads a database cursor. Category and format are sent as the text of the spinner
 * positions, and FilterPost treats "0" as unselected. The location cursor is held in cur2 until
 * onDestroy. A tab bar and an options menu lead to the app's other screens.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

public class Filter extends Activity
{
        @SuppressWarnings("unused")
        private static final String TAG = "Filter";
  	private FirebaseAnalytics mFirebaseAnalytics;
	private Cursor cur2;
	private DbAdapter db2;
    	private AlertDialog myAlertDialog = null;
	private SimpleCursorAdapter adapterLocation;
    	private Spinner chcCategory;
    	private Spinner chcFormat;
    	private Spinner chcLocation;
	protected static RadioGroup mRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView below, or Android throws when the
        // window is set up.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Fabric.with(this, new Crashlytics());
   	Fabric.with(this, new Answers());
        // The "activity" key tags crash reports raised while this screen is in use.
        Crashlytics.setString("activity", "Filter");     	
       	// Obtain the FirebaseAnalytics instance.
    	mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);        

        setContentView(R.layout.filter); 

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.baselayout);  	// Load theme background
        App.getTheme(this, layout);
        
    	// Set divider color
    	int color = App.getDivider(this);
    	findViewById(R.id.divider).setBackgroundColor(color);
    	findViewById(R.id.divider2).setBackgroundColor(color); 
    	findViewById(R.id.divider3).setBackgroundColor(color);
   	    	
    	// Spinner
    	
    	chcCategory = (Spinner) findViewById(R.id.category);
    	// Spinner positions line up with the indexes of R.array.categories, so the position sent
    	// by clickSearch can be used by FilterPost as an index into the same array.
    	ArrayAdapter <?> adapter = ArrayAdapter.createFromResource(
        	this, R.array.categories, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	chcCategory.setAdapter(adapter);

    	chcFormat = (Spinner) findViewById(R.id.format);
    	ArrayAdapter <?> adapter2 = ArrayAdapter.createFromResource(
        	this, R.array.formats, android.R.layout.simple_spinner_item);
    	adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	chcFormat.setAdapter(adapter2);

    	chcLocation = (Spinner) findViewById(R.id.location);
    	// The database is opened only to run the locations query and is closed again once the
    	// adapter is built.
    	db2 = new DbAdapter(this);
		db2.open();
        cur2 = db2.getLocations();
        
    	// The "location" column fills android.R.id.text1 in each row. A CursorAdapter also needs
    	// an "_id" column, so getLocations must return one.
    	String strFrom[] = {"location"};       
        int[] strTo = {android.R.id.text1};
        
        adapterLocation = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item,
				 cur2, strFrom, strTo);

        adapterLocation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chcLocation.setAdapter(adapterLocation);
		// cur2 is not closed here because the adapter reads rows from it whenever the spinner
		// draws. It is closed in onDestroy.
		db2.close();
    		    	
    	// Wires the four tab views to the shared onClickListener.
    	setListeners();

    	Button btnSearch = (Button)findViewById(R.id.btnSearch);
    	Button btnLoaned = (Button)findViewById(R.id.btnLoaned);
    	Button btnLocation = (Button)findViewById(R.id.btnLocation);
    	Button btnDuplicates = (Button)findViewById(R.id.btnDuplicates);

        btnSearch.setOnClickListener(new Button.OnClickListener()
        {
        	public void onClick(View v) 
    		{
        		clickSearch();
			}
		});
    	btnLoaned.setOnClickListener(new Button.OnClickListener()
    	{
    		public void onClick(View v) 
    		{
    			clickLoaned();
    		}
    	});
    	btnLocation.setOnClickListener(new Button.OnClickListener()
    	{
    		public void onClick(View v) 
    		{
    			clickLocation();
    		}
    	});
    	btnDuplicates.setOnClickListener(new Button.OnClickListener()
    	{
    		public void onClick(View v) 
    		{
    			clickDuplicates();
    		}
    	});
    	
    }  
    
    private void clickSearch()
    {    	
	    // Both values are zero-based positions; position 0 is the first array entry, which
	    // FilterPost reads as "no filter on this field".
	    int iCategory = chcCategory.getSelectedItemPosition();
	    int iFormat = chcFormat.getSelectedItemPosition();
	    
	    Intent i = new Intent(this, FilterPost.class);
		i.putExtra("type", "category" );
    	// The positions are passed as strings because FilterPost compares them with "0" and later
    	// parses them with Integer.parseInt.
    	i.putExtra("category", Integer.toString(iCategory));
    	i.putExtra("format", Integer.toString(iFormat));
	    startActivity(i);
    }
    
    private void clickLoaned()
    {	    
		Intent i = new Intent(this, FilterPost.class);
		i.putExtra("type", "loaned" );	    	
	    startActivity(i);
    }
    
    private void clickLocation()
	{
		String strLocation = null;

		// With a SimpleCursorAdapter, the selected item is the cursor moved to the chosen row. It
		// is null when the location table has no rows.
		Cursor row = (Cursor)chcLocation.getSelectedItem();

		if (row != null) {
		strLocation = row.getString(row.getColumnIndex("location"));
		}
	   
	    // If no location was selected, the extra is null, and FilterPost then keeps its default of
	    // "" for the location.
	    Intent i = new Intent(this, FilterPost.class);
		i.putExtra("type", "bylocation" );	    	
    	i.putExtra("location", strLocation);	    	
	    startActivity(i);
	}
	
    private void clickDuplicates()
    {
		Intent i = new Intent(this, FilterPost.class);
		i.putExtra("type", "duplicates" );	    	
	    startActivity(i);	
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
     * Only tab1 adds CLEAR_TOP, which returns to an existing Main and drops the activities above
     * it. The other tabs push a new activity on top. setFlags replaces any earlier flags, and
     * addFlags adds to them.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()  
    {
     	@Override
    	public void onClick(View v)
    	{
    		switch(v.getId())
    		{
    	    case R.id.tab1:
    	     			Intent a = new Intent(Filter.this, Main.class);
    	     			a.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	     			a.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	     			Filter.this.startActivity(a);
       		break;
    	    case R.id.tab2:
    	     			a = new Intent(Filter.this, Search.class);
    	     			a.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	     			Filter.this.startActivity(a);
       		break;
    	    case R.id.tab3:
     		        	a = new Intent(Filter.this, Dashboard.class);
     		        	a.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
     		        	Filter.this.startActivity(a);
  	    break;
		    case R.id.tab4:
  			        	a = new Intent(Filter.this, Wishlist.class);
  			        	a.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
  			        	Filter.this.startActivity(a);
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
    		a = new Intent(Filter.this, Main.class);
			a.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			a.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(a);    		
    	return true;    	    	
    	case 1:
	     	a = new Intent(Filter.this, Settings.class);
	     	a.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	     	startActivity(a);
    	return true;
    	case 2:               		   
    		// Exit reuses the Home intent and adds the extra "mode" = "exit" for Main to read,
    		// then finishes this activity.
    		a = new Intent(Filter.this, Main.class);		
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
    @Override
    protected void onPause() 		// Dismiss any open dialog
    {
        super.onPause();
        if(myAlertDialog != null && myAlertDialog.isShowing()) myAlertDialog.dismiss();        
    }
    @Override
    public void onDestroy()		// Clean up cursor, database and dialog
    {
    	// The spinner cursor is closed before its database.
    	if (cur2 != null) cur2.close();
  		if (db2 != null) db2.close();
  		
        if(myAlertDialog != null && myAlertDialog.isShowing()) myAlertDialog.dismiss();      
        
        super.onDestroy(); 
    }
}
