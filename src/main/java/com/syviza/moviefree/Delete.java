/*
 * Lists every movie from the My Movies database (DbAdapter) and the Wish List database (WishDb) as
 * checkboxes in two layouts, and deletes the checked rows after a confirmation dialog. showItems
 * builds each checkbox with its row id as view id, its puid as tag and its name as text.
 * clickDelete or clickDeleteWish then gathers the checked boxes into three parallel lists and a
 * count. The matching confirm dialog reads those lists, deletes row by row on OK and reloads both
 * layouts through showItems; Cancel only clears the lists. Because showItems adds to intCount and
 * intCountWish without zeroing them, callers reset both counters before calling it again.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

// Bulk delete

public class Delete extends Activity {
	
	private static final String TAG = "Delete";

	private DbAdapter mDbHelper;
	private WishDb mWishDb;

	/**
	 * Running totals that showItems increments once per checkbox it adds; they feed the status
	 * texts and must be zeroed before every reload, or a second load of 10 movies would report 20.
	 */
	int intCount = 0;
	int intCountWish = 0;
	LinearLayout layout;
	LinearLayout layoutWish;
	
	/**
	 * Most recent confirmation dialog, kept so the OK handler, onPause and onDestroy can dismiss
	 * it; stays null until the first confirm call.
	 */
	private AlertDialog myAlertDialog = null;
	
	/**
	 * Parallel lists: index i in each refers to the same checked checkbox, filled in checkbox
	 * order by the click handlers and cleared after OK or Cancel.
	 */
	ArrayList<String> arrNames;
	ArrayList<Integer> arrIds;
	ArrayList<String> arrPuids;

	/**
	 * Number of checked boxes collected by the last click handler; always equals arrIds.size()
	 * once collection ends.
	 */
	int intDeleteCount = 0;
	
	private FirebaseAnalytics mFirebaseAnalytics;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Must come before setContentView, since window features can't be requested after content
    	// is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	Fabric.with(this, new Crashlytics());
    	mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);		
        setContentView(R.layout.delete);
        
        App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));
        View sepView = findViewById(R.id.divider);
        sepView.setBackgroundColor(App.getDivider(this));
                        
        setListeners();
        
        // Created before any click can happen, because each click handler starts by clearing them.
        arrNames = new ArrayList<String>();
        arrIds = new ArrayList<Integer>();
        arrPuids = new ArrayList<String>();

        mDbHelper = new DbAdapter(this);
        mWishDb   = new WishDb(this);
        // Both layouts must be found before showItems runs, since it empties them first; if either
        // were null the whole load would end in its catch block.
        layout = (LinearLayout) findViewById(R.id.view_empty);
        layoutWish = (LinearLayout) findViewById(R.id.view_wish);

        Button btnDelete = (Button) findViewById(R.id.btn_delete);   
        Button btnCheckall = (Button) findViewById(R.id.btn_checkall);   
        Button btnUncheckall = (Button) findViewById(R.id.btn_uncheckall);   

        // The second My Movies button set calls the same three methods as the first, so both sets
        // behave identically.
        Button btnDelete2 = (Button) findViewById(R.id.btn_delete2);   
        Button btnCheckall2 = (Button) findViewById(R.id.btn_checkall2);   
        Button btnUncheckall2 = (Button) findViewById(R.id.btn_uncheckall2);           

        Button btnDeleteWish = (Button) findViewById(R.id.btn_delete_wish);   
        Button btnCheckallWish = (Button) findViewById(R.id.btn_checkall_wish);   
        Button btnUncheckallWish = (Button) findViewById(R.id.btn_uncheckall_wish);           
        
        // Fills both layouts and the status texts; the counters are still 0 here, so the counts
        // start fresh.
        showItems();
                         
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {   clickDelete(); }
        });
        btnDelete2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {   clickDelete(); }
        });
        
        btnCheckall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {  checkAll(); }
        });
        btnUncheckall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {  uncheckAll(); }
        });
        
        btnCheckall2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {  checkAll(); }
        });
        btnUncheckall2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {  uncheckAll(); }
        });

        btnDeleteWish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {   clickDeleteWish(); }
        });
        btnCheckallWish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {  checkAllWish(); }
        });
        btnUncheckallWish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {  uncheckAllWish(); }
        });
        
    }

    /**
     * Casts every child to CheckBox, which holds because showItems adds nothing else to this
     * layout.
     */
    private void checkAll() {

        for(int i = 0; i < layout.getChildCount(); i++) {
            CheckBox cb = (CheckBox) layout.getChildAt(i);
            cb.setChecked(true);
        }
    	
    }

    private void uncheckAll() {

        for(int i = 0; i < layout.getChildCount(); i++) {
            CheckBox cb = (CheckBox) layout.getChildAt(i);
            cb.setChecked(false);
        }
    	
    }
    
    private void checkAllWish() {

        for(int i = 0; i < layoutWish.getChildCount(); i++) {
            CheckBox cb = (CheckBox) layoutWish.getChildAt(i);
            cb.setChecked(true);
        }
    }

    private void uncheckAllWish() {

        for(int i = 0; i < layoutWish.getChildCount(); i++) {
            CheckBox cb = (CheckBox) layoutWish.getChildAt(i);
            cb.setChecked(false);
        }
    }

    /**
     * Rebuilds the selection from scratch on each click. Example: three boxes with only the second
     * and third checked give intDeleteCount 2, arrIds holding their two row ids and arrNames their
     * two names, in layout order.
     */
    private void clickDelete() {
    	
        StringBuilder builder = new StringBuilder("");
        arrNames.clear();
        arrIds.clear();
        arrPuids.clear();
        intDeleteCount = 0;
        
        for(int i = 0; i < layout.getChildCount(); i++) {

            CheckBox cb = (CheckBox) layout.getChildAt(i);
            if ( cb.isChecked() ) {
                 builder.append("name=" + cb.getText() );
                 builder.append("tag=" + cb.getTag() );
                 builder.append("id=" + cb.getId() );
                 builder.append("\n");                    	
                 
                 arrNames.add( cb.getText().toString() );
                 arrIds.add( Integer.valueOf( cb.getId() ) );
                 arrPuids.add( cb.getTag().toString() );
                 
                 intDeleteCount++;
            }
        }
        
        // With nothing checked the builder is still empty, so the toast shows only the prompt and
        // no dialog opens.
        if ( intDeleteCount == 0 ) {
        	Toast toast = Toast.makeText(this, builder.append("Please check a movie to delete") , Toast.LENGTH_LONG);
        	// Keeps the default vertical offset but halves the default horizontal one.
        	toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
        	toast.show();
            return;
        }
        else {
        	
        	confirmDelete();
        	
        	
        }
    	
    	
    	
    }

    /**
     * Shows a dialog naming every selected movie; it only reads the lists, and deletion happens in
     * the OK handler. Any exception while building or showing it is logged and no dialog appears.
     */
    private void confirmDelete() {
    	
        try {
        	
        	myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Confirm Bulk Delete");
            String strMsg ="Are you sure you want to delete the following movies from My Movies?";
            // For two checked movies this gives the question, then "(2 checked)", a blank line and
            // one name per line.
            strMsg += "\n(" + intDeleteCount + " checked)\n";
            for ( int i = 0; i < arrIds.size(); i++ )
             	strMsg += "\n" + arrNames.get(i);
            myAlertDialog.setMessage(strMsg);
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                	// Opens and closes the adapter around each delete; the id passed is the
                	// checkbox id, which showItems took from cursor column 0.
                	for ( int i = 0; i < arrIds.size(); i++ ) {
                        mDbHelper.open();
                        mDbHelper.deleteNote( arrIds.get(i) );
                        mDbHelper.close();
                	}
     				if(myAlertDialog.isShowing()) 
    		        	try { myAlertDialog.dismiss(); } catch ( Exception e ) {}
     				

     	        	Toast toast = Toast.makeText(Delete.this,intDeleteCount + " movies deleted from My Movies", Toast.LENGTH_LONG);
     	        	toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
     	        	toast.show();
     				
     	    		// Both counters are zeroed because showItems reloads and recounts both lists,
     	    		// not just My Movies.
     	    		intCount = 0;
     	    		intCountWish = 0;
     	    		layout.removeAllViews();
     	        	
     	        	// Clears the selection so a later dialog can't reuse ids that are already
     	        	// deleted.
     	        	arrNames.clear();
     	        	arrIds.clear();
     	        	arrPuids.clear();
     	        	intDeleteCount = 0;
     	        	    	        	
     	        	showItems();
                	
                	
                }
    		});            		
            
            myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// Cancel deletes nothing and leaves the checkboxes as they were; only the
                	// collected selection is dropped.
                	arrNames.clear();
                	arrIds.clear();
                	arrPuids.clear();
                	intDeleteCount = 0;
                }
    		});	
            
            myAlertDialog.show();
        	
        }
        catch(Exception e) {
        	Log.i(TAG,e.getMessage());
        }		
    	
    }

    /**
     * Same collection as clickDelete, but over the Wish List layout, and a child is considered
     * only if isClickable() reports true before it is cast and read.
     */
    private void clickDeleteWish() {
    	
        StringBuilder builder = new StringBuilder("");
        arrNames.clear();
        arrIds.clear();
        arrPuids.clear();
        intDeleteCount = 0;
        
        for(int i = 0; i < layoutWish.getChildCount(); i++) {
            
        	if ( layoutWish.getChildAt(i).isClickable() ) {
	            CheckBox cb = (CheckBox) layoutWish.getChildAt(i);
	            if ( cb.isChecked() ) {
	                 builder.append("name=" + cb.getText() );
	                 builder.append("tag=" + cb.getTag() );
	                 builder.append("id=" + cb.getId() );
	                 builder.append("\n");                    	
	                 
	                 arrNames.add( cb.getText().toString() );
	                 arrIds.add( Integer.valueOf( cb.getId() ) );
	                 arrPuids.add( cb.getTag().toString() );
	                 
	                 intDeleteCount++;
	            }
        	}
        }
        
        // Empty builder again means the toast carries only the prompt and the method returns
        // without a dialog.
        if ( intDeleteCount == 0 ) {
        	Toast toast = Toast.makeText(this, builder.append("Please check a movie to delete") , Toast.LENGTH_LONG);
        	toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
        	toast.show();
            return;
        }
        else
        	confirmDeleteWish();
        
    }

    /**
     * Mirrors confirmDelete but deletes through mWishDb; after OK, showItems rebuilds both
     * layouts, since it empties layoutWish as well as layout.
     */
    private void confirmDeleteWish() {
    	
        try {
        	
        	myAlertDialog = new AlertDialog.Builder(this).create();
            myAlertDialog.setIcon(R.drawable.dialog);
            myAlertDialog.setTitle("Confirm Bulk Delete");
            String strMsg ="Are you sure you want to delete the following movies from the Wish List?";
            strMsg += "\n(" + intDeleteCount + " checked)\n";
            for ( int i = 0; i < arrIds.size(); i++ )
             	strMsg += "\n" + arrNames.get(i);
            myAlertDialog.setMessage(strMsg);
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                	// Each row is deleted in its own open/close cycle of the Wish List database,
                	// using the checkbox id as row id.
                	for ( int i = 0; i < arrIds.size(); i++ ) {
                        mWishDb.open();
                        mWishDb.deleteNote( arrIds.get(i) );
                        mWishDb.close();
                	}
                	
     				if(myAlertDialog.isShowing()) 
    		        	myAlertDialog.dismiss();
     				
     	        	Toast toast = Toast.makeText(Delete.this,intDeleteCount + " movies deleted from Wish List", Toast.LENGTH_LONG);
     	        	toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset());
     	        	toast.show();
     				
     	    		// Zeroed for the same reason as after a My Movies delete: showItems only adds
     	    		// to them.
     	    		intCount = 0;
     	    		intCountWish = 0;
     	    		layout.removeAllViews();
     	    		
    				arrNames.clear();
    	        	arrIds.clear();
    	        	arrPuids.clear();
    	        	intDeleteCount = 0;
     	        	
     	        	showItems();
                	
                }
    		});            		
            
            myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	arrNames.clear();
                	arrIds.clear();
                	arrPuids.clear();
                	intDeleteCount = 0;
                }
    		});	
            
            myAlertDialog.show();
        	
        }
        catch(Exception e) {
        	Log.i(TAG,e.getMessage());
        }		
    	
    }

	
    /**
     * Empties both layouts and refills them from each database's getItemsAsc cursor, reading
     * column 0 as row id, 1 as name and 2 as puid. One try block covers both lists, so an
     * exception while loading My Movies also leaves the Wish List empty.
     */
    private void showItems() {

    	try {
    		
        	layout.removeAllViews();
        	layoutWish.removeAllViews();
        	
	        DbAdapter mDb = new DbAdapter(this);
	        mDb.open();
	        Cursor mCursor = mDb.getItemsAsc();
	        if ( mCursor.moveToFirst() ) {
	    		do {
	    			int intId = mCursor.getInt(0);
	    			String name = mCursor.getString(1);
	    			String puid = mCursor.getString(2);
	    			CheckBox newcb = new CheckBox(this);
	                newcb.setText(name);
	                newcb.setTag(puid); 
	                // The row id is stored as the view id so the click handlers can recover it
	                // with getId() without another query.
	                newcb.setId(intId);  
	                layout.addView(newcb);
	    			intCount++;
	    		} while ( mCursor.moveToNext() );
	    	}
	        mCursor.close();
	        mDb.close();

	        TextView mStatus = (TextView) findViewById(R.id.status);
            String strMsg = "" + intCount + " movies in My Movies";
            mStatus.setText(strMsg);

            // The top button row appears only above 15 movies: 16 shows it, 15 hides it.
            if ( intCount > 15 )
            	((LinearLayout) findViewById(R.id.top_buttons)).setVisibility(View.VISIBLE);
            else
            	((LinearLayout) findViewById(R.id.top_buttons)).setVisibility(View.GONE);
	
	        // A local WishDb is used for the load, separate from the mWishDb field used for
	        // deleting.
	        WishDb mWishDb = new WishDb(this);
	        mWishDb.open();
	    	mWishDb.getCount();
	        Cursor mCursorW = mWishDb.getItemsAsc();
	        if ( mCursorW.moveToFirst() ) {
	    		do {
	    			int intId = mCursorW.getInt(0);
	    			String name = mCursorW.getString(1);
	    			String puid = mCursorW.getString(2);
	    			CheckBox newcb = new CheckBox(this);
	                newcb.setText(name);
	                newcb.setTag(puid); 
	                newcb.setId(intId);  
	                layoutWish.addView(newcb);
	    			intCountWish++;
	    		} while ( mCursorW.moveToNext() );
	    	}
	        mCursorW.close();
	        mWishDb.close();

            // Same TextView variable reused for the Wish List count text.
            mStatus = (TextView) findViewById(R.id.status_wish);
            strMsg = "" + intCountWish + " movies in Wish List";
            mStatus.setText(strMsg);

    	} catch ( Exception e ) {
    		Log.e(TAG,"error=" + e.toString() );
    	}

    }

    
    /**
     * All four tab TextViews share one listener, which tells them apart by view id.
     */
    private void setListeners() {
		
    	((TextView) findViewById(R.id.tab1)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab2)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab3)).setOnClickListener(onClickListener);
		((TextView) findViewById(R.id.tab4)).setOnClickListener(onClickListener);
		
		
	}  

	/**
	 * setFlags replaces every flag set before it, so for Main only FLAG_ACTIVITY_CLEAR_TOP is in
	 * effect, while the other tabs use FLAG_ACTIVITY_REORDER_TO_FRONT.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			switch(v.getId()) {
			
			case R.id.tab1:
				Intent myIntent1 = new Intent(Delete.this, Main.class);
				myIntent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				myIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent1);
				break;
			case R.id.tab2:
                Intent myIntent2 = new Intent(Delete.this, Search.class);
                myIntent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(myIntent2);
				break;
			case R.id.tab3:
                Intent myIntent3 = new Intent(Delete.this, Dashboard.class);
                myIntent3.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(myIntent3);
				break;
			case R.id.tab4:
                Intent myIntent4 = new Intent(Delete.this, Wishlist.class);
                myIntent4.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(myIntent4);
				break;

			}
			
		}
	};
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	
		 // Item ids 0, 1 and 2 are the values onOptionsItemSelected switches on.
		 menu.add(0, 0, 0, "Home");
		 menu.add(0, 1, 0, "Settings");
		 menu.add(0, 2, 0, "Exit");
	        
		 return true;
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) { 
	
		 switch (item.getItemId()) { 
  
		 case 0:
			 Intent myIntent0 = new Intent(Delete.this, Main.class);
		     myIntent0.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		     myIntent0.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		     startActivity(myIntent0);
			 return true;          
		
		 case 1:
			 Intent myIntent1 = new Intent(Delete.this, Settings.class);
		     myIntent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		     startActivity(myIntent1);
			 return true;          
	        
		 // Exit goes to Main with the extra mode=exit and finishes this activity.
		 case 2:
			 Intent myIntentExit = new Intent(Delete.this, Main.class);
			 myIntentExit.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			 myIntentExit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	         myIntentExit.putExtra("mode", "exit");
	         startActivity(myIntentExit);
	         finish();
			return true;
	
		 }
		 
		 // Unknown item ids return false so default menu handling still runs.
		 return false;
	} 	

	/**
	 * Dismissing does not fire the Cancel listener, so the selection lists keep their contents
	 * until the next click handler clears them; errors from dismiss are ignored.
	 */
	@Override
	protected void onPause() {
		super.onPause();
				
		if ( myAlertDialog != null ) 
			if(myAlertDialog.isShowing()) 
	        	try { myAlertDialog.dismiss(); } catch ( Exception e ) {}
	}

    /**
     * Dismisses a showing dialog before the activity is torn down.
     */
    public void onDestroy() {	
    	
    	if ( myAlertDialog != null ) 
    		if(myAlertDialog.isShowing()) 
    			try { myAlertDialog.dismiss(); } catch ( Exception e ) {}		

    	super.onDestroy();
    }
    
}
