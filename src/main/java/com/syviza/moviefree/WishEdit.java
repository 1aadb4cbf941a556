/*
 * Shows one wish-list movie for adding or editing, stores it through WishDb, and can move it into
 * the main collection through DbAdapter. onCreate decides whether the screen is for a new or an
 * existing entry from the saved-state or intent "_id". It prefills widgets from the "name",
 * "onlineSearch" and "upc" extras, then populateFields loads any stored row and the buttons are
 * wired. Saving always runs saveState and then adjustNew. Barcode scans and cover searches come
 * back through onActivityResult, and the barcode, blurb and image lookups run off the UI thread,
 * with results posted back through Handlers. mRowId, upc, puid and strCoverUrl are shared by
 * nearly every method, so the order in which they are set matters.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.UUID;

public class WishEdit extends Activity {
private static final String TAG = "WishEdit";
/**
 * Request code passed to startActivityForResult in launchCover and matched in onActivityResult; it
 * must differ from IntentIntegrator.REQUEST_CODE, or the switch there would route scan results to
 * the cover branch.
 */
private static final int FIND_COVER = 384;

private EditText txtName; private EditText txtNote; private EditText txtCoverUrl; private EditText txtSummary;
private TextView txtStatus; private TextView txtStatus2; private String strCoverUrl; private String strSummary;
private RatingBar ratingbar; private Spinner chcCategory; private String strName; private String strNote; private float fltRating;
/**
 * mRowId null or 0 means no stored row yet; saveState inserts one and sets it, after which later
 * saves update that row instead of inserting again.
 */
private int intCategory; private Long mRowId; private WishDb mDbHelper; private TextView txtBlurb; private String strBlurb = "";
private ProgressDialog myProgressDialog = null; private String Android_ID = ""; private String upc = "";
private String strReturn = ""; private Bitmap bm = null; private TextView status; private AlertDialog myAlertDialog = null;
/**
 * bNew is fixed in onCreate and controls both the share button ("Done" versus bought) and whether
 * adjustNew stays on screen; intHide equal to 1 suppresses every remote image and blurb lookup;
 * puid is a fresh UUID for new entries or the stored value for existing ones.
 */
private boolean bNew = false; private String mode = ""; private String puid; private int intHide = 0; private FirebaseAnalytics mFirebaseAnalytics;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The title feature has to be requested before setContentView, which happens further down.
	requestWindowFeature(Window.FEATURE_NO_TITLE); 
	mDbHelper = new WishDb(this);

	Fabric.with(this, new Crashlytics()); 
	Fabric.with(this, new Answers()); 
	Crashlytics.setString("activity", "WishEdit");

	//initialize firebase analytics
	mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

	setContentView(R.layout.wish_edit);
	App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));

	txtStatus = (TextView) findViewById(R.id.status);
	txtStatus2 = (TextView) findViewById(R.id.status2);
	txtName = (EditText) findViewById(R.id.name); 
	txtNote = (EditText) findViewById(R.id.note);
	ratingbar = (RatingBar)findViewById(R.id.wine_ratingbar);
	txtCoverUrl = (EditText)findViewById(R.id.cover_url);	
	txtSummary = (EditText)findViewById(R.id.summary);	

	Button confirmButton = (Button) findViewById(R.id.confirm);
	Button confirmButton2 = (Button) findViewById(R.id.confirm2);	
	Button deleteButton = (Button) findViewById(R.id.delete);
	ImageButton imageButton = (ImageButton) findViewById(R.id.barcode); 
	Button shareButton = (Button) findViewById(R.id.share); 
    ImageButton btnCoverUrl = (ImageButton) findViewById(R.id.btnCoverUrl);
	
	SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	intHide = myPrefs.getInt("hide", 0);
	// Saved state is checked first so that, after a rotation, an entry created here keeps its row
	// id and is updated rather than inserted a second time; getLong yields 0 when the key is
	// missing, which falls through to the intent.
	mRowId = (savedInstanceState != null) ? Long.valueOf(savedInstanceState.getLong("_id")) : null;
	
	if(mRowId == null || mRowId == 0){
		Bundle extras = getIntent().getExtras();        	
		// Bundle.getLong also returns 0 for a missing "_id", so "no row" is always tested as null
		// or 0.
		mRowId = (extras != null) ? Long.valueOf(extras.getLong("_id")) : null;
		
		if(mRowId == null || mRowId == 0){
			bNew = true;
			// This UUID is written with the wish row and reused by confirmBought when the movie is
			// copied into the collection.
			puid = UUID.randomUUID().toString();
			shareButton.setText("Done");
		}		
		
		if(extras != null){
	  		 if(extras.getString("name") != null){
				txtName.setText(extras.getString("name"));
				mode = "search";
	  		 }
	  		 
	  		 if(extras.getString("onlineSearch") != null){
	  	    	//movie info returned from search
	  	    	try {
	  	    		 // The search result holds fields separated by the literal "|~|": name, cover
	  	    		 // URL, summary and an optional barcode; for example "Title|~|cover|~|Plot"
	  	    		 // gives three parts and leaves upc empty, while fewer than three parts
	  	    		 // throws, is logged, and keeps whatever was already set.
	  	    		 String[] separated = extras.getString("onlineSearch").split("\\|~\\|");
	  	    		 txtName.setText(separated[0]);	  	    		
	  	    		 strCoverUrl = separated[1]; txtCoverUrl.setText(strCoverUrl);
	  	    		 txtSummary.setText(separated[2]);
	  	    		 if(separated.length == 4) upc = separated[3]; //upc info in return
	  	    		 showCover();
	  	    	} catch(Exception e) { 
	  	    		 Log.e(TAG, "problem parsing movie info from onlineSearch: "+e.getMessage());
	  	    	}
	  	     }
	  		 
			// This runs after the onlineSearch block, so a non-empty "upc" extra replaces any
			// barcode taken from the search result.
			if(extras.getString("upc") != null && !extras.getString("upc").equals("")){
				mode = "search";
				
				upc = extras.getString("upc");
			
				// An empty value or "0" counts as no barcode, so no remote lookup is started.
				if(upc == null || upc.equals("") || upc.equals("0")){}else{
					if(intHide == 1){ //setting to not show remote images
					}else{			
						showRemoteImage(upc);
						showBlurb();
					}
				}
			}				  
		 }	 
	}
	
	//populate category spinner selector
	chcCategory = (Spinner) findViewById(R.id.category);
	// The category is stored as the spinner position (saveState reads getSelectedItemPosition,
	// populateFields calls setSelection), so the order of R.array.categories must stay stable for
	// stored entries to keep their category.
	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.categories, android.R.layout.simple_spinner_item);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	chcCategory.setAdapter(adapter);
	
	// Must follow setAdapter because populateFields calls setSelection on the spinner; for a new
	// entry it disables delete and share until the first save.
	populateFields();

	btnCoverUrl.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			launchCover();
		}			
	});

	imageButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			try {
			IntentIntegrator integrator = new IntentIntegrator(WishEdit.this);
			// The scan result comes back to onActivityResult under IntentIntegrator.REQUEST_CODE;
			// failures to start the scanner are shown in both status views.
			integrator.setTargetApplications(IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY);						
			  integrator.initiateScan();	    	
			} catch (Exception e) {
				txtStatus.setText("There was a problem initiating the barcode scan"); txtStatus2.setText("There was a problem initiating the barcode scan");
			}
		}	  
	});

	confirmButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// saveState rethrows on failure, so adjustNew is skipped and the movie is not
				// reported as added or closed.
				saveState();
				adjustNew();
			} catch (Exception e) {
				txtStatus.setText("There was a problem saving this movie"); txtStatus2.setText("There was a problem saving this movie");
			}
		}
	});

	confirmButton2.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			try{
				saveState();
				adjustNew();
			} catch(Exception e) {
				txtStatus.setText("There was a problem saving this movie"); txtStatus2.setText("There was a problem saving this movie");
			}
		}
	});

	deleteButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			confirmDelete();
		}
	});

	// For a new entry this button reads "Done" and returns to Wishlist; for an existing one it
	// asks to mark the movie as bought.
	shareButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			if(bNew){
				Intent intent = new Intent(WishEdit.this, Wishlist.class);
				intent.putExtra("WithinApp", "true"); 
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else{
				confirmBought();
			}
		}
	});

 
}

/**
 * Runs only after a save succeeded. A new entry stays on screen with "Added to Wish List" and the
 * delete button turned into "Add Another"; an edited entry closes and returns to Wishlist.
 */
private void adjustNew() {
	if(bNew) {
		Button shareButton = (Button) findViewById(R.id.share);
		shareButton.setVisibility(View.VISIBLE);
		shareButton.setEnabled(true);
		shareButton.setText("Done");			
		// The first status view's colour flips between green and blue on each save, so repeated
		// saves visibly change the status even though its text stays the same.
		if(txtStatus.getCurrentTextColor() == getResources().getColor(R.color.green)){
			txtStatus.setTextColor(getResources().getColor(R.color.blue));
			txtStatus2.setTextColor(getResources().getColor(R.color.blue));
		}else{
			txtStatus.setTextColor(getResources().getColor(R.color.green));
			txtStatus2.setTextColor(getResources().getColor(R.color.blue));
		}
		txtStatus.setText("Added to Wish List"); txtStatus2.setText("Added to Wish List");
		
		Button deleteButton = (Button) findViewById(R.id.delete);
		deleteButton.setEnabled(true);
		deleteButton.setText("Add Another");
		
		// Replaces the confirmDelete listener set in onCreate, so after an add this button opens a
		// blank entry instead of deleting.
		deleteButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	addAnother();
	        }
    	});
	} else {
	    // RESULT_OK is set before finishing; CLEAR_TOP brings an existing Wishlist forward instead
	    // of stacking another one on top.
	    setResult(RESULT_OK);
	    finish();
	    Intent intent = new Intent(WishEdit.this, Wishlist.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	switch(requestCode) {
		case FIND_COVER:
		    if (resultCode == RESULT_OK) {
		    	// The returned data string uses the same "|~|" layout as onlineSearch; the name is
		    	// filled only when the field is empty, while cover URL and summary are always
		    	// replaced.
		    	String strReturn = intent.getData().toString();
		    	try {
		    		String[] separated = strReturn.split("\\|~\\|");
		    		strName = txtName.getText().toString().trim();
		    		if(strName.equals("")) txtName.setText(separated[0]);
		    		strCoverUrl = separated[1]; txtCoverUrl.setText(strCoverUrl);
		    		txtSummary.setText(separated[2]);
		    		showCover(); //show the cover
		    	} catch(Exception e) { 
		   			 Log.e(TAG, "problem parsing movie info from onlineSearch: "+e.getMessage());		    		
		   		} 
		    }
		break;
		case IntentIntegrator.REQUEST_CODE:
			if(resultCode != RESULT_CANCELED){
			    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			    if(scanResult != null){
			    	upc = scanResult.getContents();

		    		boolean newMode = bNew;
		    		
				    myProgressDialog = new ProgressDialog(this);
					myProgressDialog.setIcon(R.drawable.barcode);
					myProgressDialog.setTitle("Looking up barcode");
					myProgressDialog.setMessage("Contacting Movie Server...");
					try{myProgressDialog.show();}catch(Exception e){}

					try{
						// ANDROID_ID is sent as the guid query parameter; if it cannot be read,
						// the text "ID_NOT_FOUND" is sent instead.
						Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
					}catch(Exception se){
						Android_ID = "ID_NOT_FOUND";
					}

				    // The Handler is created on the UI thread, so runInUIThread runs there when
				    // the worker posts it and may touch views.
				    final Handler uiThreadCallback = new Handler();
				    final Runnable runInUIThread = new Runnable() {
				         public void run() {
				        	 if(myProgressDialog != null){
				        		 if(myProgressDialog.isShowing()){
				        			 myProgressDialog.dismiss();
				        		 }
				        	 }
				        	 
				             TextView txtStatus = (TextView) findViewById(R.id.msg_barcode);
				        	 // strReturn is the field the worker filled: "nonetwork" comes from
				        	 // its IOException branch, "notfound" comes from the server, and any
				        	 // other text becomes the movie name; trim removes the trailing
				        	 // newline the reader loop appends.
				        	 strReturn = strReturn.trim();
				        	 
				        	 if(strReturn.equals("notfound")){
					        	 txtStatus.setText("Movie not found");
					         } else if(strReturn.equals("nonetwork")) {
					        	 txtStatus.setText("Unable to connect to server");
					         } else if(strReturn != null && !strReturn.equals("null")){
					        	 try {
					        		 txtStatus.setText("Movie found");
					        		 txtName = (EditText) findViewById(R.id.name);
					        		 txtName.setText(strReturn);
					        	 } catch(Exception ne){				        	                                        
					        		 txtStatus.setText("Movie not found");
					        	 }
				         	} else { txtStatus.setText("Movie not found"); }					         
				         }
				    };
				    
				    // The barcode lookup runs on its own thread because network access on the main
				    // thread throws NetworkOnMainThreadException.
				    Thread myThread = new Thread(){
				         public void run(){
				              try {
				            	  SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				      	      	  String nickname = myPrefs.getString("nickname", "");
				      	      	  // The nickname is URL-encoded for the query string; if encoding
				      	      	  // fails, it is sent as typed.
				      	      	  try { nickname = URLEncoder.encode(nickname, "UTF-8"); } catch (Exception e) { Log.e("ItemEdit", "decoding error"+nickname); }

				                  String myString = "http://api-server.example/movie/a102/barcode?guid="+Android_ID+"&v="+Main.VERSION+"&nickname="+nickname+"&code=" + upc + "&source=android";
				                  URL myURL = new URL(myString);
				                  BufferedReader in = new BufferedReader( new InputStreamReader(myURL.openStream()), 8192);
				                  strReturn = "";
				                  String sReadLine = null;
				                  while ((sReadLine = in.readLine()) != null) {
				                           // Every line gets a newline appended, so a two-line
				                           // body "A","B" becomes "A\nB\n", which is trimmed to
				                           // "A\nB" and placed whole in the name field.
				                           strReturn += (sReadLine +"\n");
				                  }
				                  in.close();
				              } catch (MalformedURLException me) { Log.i(TAG, "malformedexception="+me.getMessage());
				              } catch (IOException e) { Log.i(TAG, "ioexception="+e.getMessage()); strReturn = "nonetwork";}
				             
				              // Posted after both success and failure, so the progress dialog is
				              // always dismissed.
				              uiThreadCallback.post(runInUIThread); // this sends the result to the runInUIThread run method
				        }
				   };

				   myThread.start();
		  
				   // The thumbnail and blurb are fetched at the same time as the name lookup, all
				   // keyed on the scanned upc.
				   if(intHide == 1){ //setting to not show remote images
				   }else{			
					   showRemoteImage(upc);	  
					   showBlurb();
				   }
			    }
			}
	}
}

/**
 * Loads strCoverUrl into the thumbnail through Fresco and makes it visible; a null or unparsable
 * URL throws inside the try and is only logged.
 */
private void showCover(){
    try {
    	//Fresco approach
    	SimpleDraweeView thumbnail = (SimpleDraweeView) findViewById(R.id.thumbnail);
    	Uri uri = Uri.parse(strCoverUrl);
    	thumbnail.setImageURI(uri);
    	thumbnail.setVisibility(View.VISIBLE);
	} catch(Exception e) { Log.e(TAG, "error loading image:"+e.getMessage()); }
	 
}

private void showThumbnail() { //not used
		 if(upc.equals("")){ //not initialized, so return
		 }else{
			 final Handler uiThreadCallback2 = new Handler();
			 final Runnable runInUIThread2 = new Runnable() {
			   public void run() {
					try {
						ImageView view = (ImageView) findViewById(R.id.thumbnail);
						view.setVisibility(View.VISIBLE);
						view.setImageBitmap(bm);
					} catch(Exception e){}
			   }
			 };
		 
			 Thread myThread2 = new Thread(){
			   public void run(){
				   try {
					   URL url2 = new URL("http://image-server.example/movie/thumbs/" + upc + ".jpg");
				       URLConnection uc2 = url2.openConnection();
				       uc2.connect();
				       InputStream is2 = uc2.getInputStream();
				       BufferedInputStream bis2 = new BufferedInputStream(is2, 8196);
				  	   bm = BitmapFactory.decodeStream(bis2);
				       bis2.close();
				       is2.close();
				    } catch (MalformedURLException me) { Log.e(TAG, "malformedexception="+me.getMessage());
				    } catch (IOException ioe){
				    } catch (Exception e) { Log.e(TAG, "ioexception="+e.getMessage()); }	
				  		
				   uiThreadCallback2.post(runInUIThread2);
			   }
			 };
		
			 myThread2.start();
		 }
}

/**
 * strBlurb is reset first so text from an earlier barcode is not shown again. Lines are
 * concatenated without separators on a background thread. On any error strBlurb stays "", and the
 * blurb view is still made visible, with empty text.
 */
private void showBlurb() {
	//get blurb info from upc code
	strBlurb = "";
		if(upc.equals("") || upc.equals("null")){ //not initialized, so return
		}else{
		    final Handler uiThreadCallback3 = new Handler();
		    final Runnable runInUIThread3 = new Runnable() {
		         public void run() {
		             if(strBlurb != null){
			        	 txtBlurb = (TextView) findViewById(R.id.blurb);
			         	 txtBlurb.setVisibility(View.VISIBLE);
			        	 txtBlurb.setText(strBlurb);
			         }
		         }
		    };
		   
		   Thread myThread3 = new Thread(){ 
		         public void run() {
		             try {
		                   String myString = "http://api-server.example/movie/a102/blurb?v="+Main.VERSION+"&code="+upc+"&source=android";
		                   URL myURL = new URL(myString);
		                   BufferedReader in = new BufferedReader(new InputStreamReader(myURL.openStream()), 256);
		                   String sReadLine = null, blurb = "";
		                   while ((sReadLine = in.readLine()) != null) { blurb += sReadLine; }
		                   in.close();
		                   strBlurb = blurb;
		             } catch (Exception e3) { /* something is wrong */ }
		            
		             uiThreadCallback3.post(runInUIThread3);
		         }
		   };

		   myThread3.start();
		}
}

/**
 * Shows the OK or Cancel dialog for moving an existing entry from the wish list into the
 * collection.
 */
private void confirmBought(){
	try{
		myAlertDialog = new AlertDialog.Builder(this).create();
		myAlertDialog.setIcon(R.drawable.dialog);
		myAlertDialog.setTitle("Confirm Bought");
		myAlertDialog.setMessage("Add this movie to your movie collection and delete from your wish list?");
		myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Current edits are saved first; if that throws, nothing is copied or deleted.
				try { saveState(); } catch (Exception e) { return; }
				DbAdapter mDbHelper2 = new DbAdapter(WishEdit.this);
				mDbHelper2.open();
				// Uses the fields saveState just refreshed, so the collection copy matches what
				// was saved; the remaining DbAdapter columns get fixed defaults.
				mDbHelper2.createNote(strName, puid, intCategory, fltRating, strNote, -1, upc, "", -1, 0, "", 0, "", strCoverUrl, strSummary);
				mDbHelper2.close();
			  	// The wish row is deleted only after the copy, and then Main is brought forward
			  	// with CLEAR_TOP, so the deleted entry cannot be returned to with Back.
			  	mDbHelper.open(); mDbHelper.deleteNote(mRowId); mDbHelper.close();
		        Intent intent = new Intent(WishEdit.this, Main.class);
		        intent.putExtra("WithinApp", "true");
				//clears the activities above Main so the user can't go back
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);

				if(myAlertDialog.isShowing()){myAlertDialog.dismiss();}
			}
		});
		myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    // do nothing
			} 
		});
		myAlertDialog.show();
		
	}catch(Exception e){ Log.i(TAG, e.getMessage()); }	
}

/**
 * After confirmation, deletes the current row and returns to Wishlist.
 */
private void confirmDelete(){
	try{
		myAlertDialog = new AlertDialog.Builder(this).create();
		myAlertDialog.setIcon(R.drawable.dialog);
		myAlertDialog.setTitle("Confirm Delete");
		myAlertDialog.setMessage("Are you sure you want to delete this movie from your wish list?");
		myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mDbHelper.open();
				mDbHelper.deleteNote(mRowId);
				mDbHelper.close();

				Intent intent = new Intent(WishEdit.this, Wishlist.class);
				intent.putExtra("WithinApp", "true");
				//clears the activities above Wishlist so the user can't go back
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				if(myAlertDialog.isShowing()){try{myAlertDialog.dismiss();}catch(Exception e){}}
			}
		});
		myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			// do nothing
	        } 
		});
		myAlertDialog.show();
		
	}catch(Exception e){ Log.i(TAG, e.getMessage()); }	
}

/**
 * For a stored entry, changes the header, enables delete and copies each column into both the
 * fields and the widgets. Cover URL and summary live in columns "text3" and "text4". Any exception
 * is logged and leaves the form partly filled.
 */
private void populateFields() {
    try { 
    	if (mRowId != null && mRowId != 0) {
    		 TextView tv = (TextView) findViewById(R.id.header); 
    		 tv.setText("Edit Wish List Movie");
    		 
    		 Button deleteButton = (Button) findViewById(R.id.delete);
    		 deleteButton.setEnabled(true);

    		 mDbHelper.open();
    		 Cursor cursor = mDbHelper.fetchNote(mRowId);	 	             
    		 	             if (cursor.moveToFirst()) {
    		 	                  do {
	    		 	                    strName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
	    		 	                    puid = cursor.getString(cursor.getColumnIndexOrThrow("puid"));
	    		 	                    strNote = cursor.getString(cursor.getColumnIndexOrThrow("note"));
	    		 	                    intCategory = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
	    		 	                    fltRating = cursor.getFloat(cursor.getColumnIndexOrThrow("rating"));
	    		 	                   
	    		 	                    upc = cursor.getString(cursor.getColumnIndexOrThrow("barcode"));
	    		 	                    strCoverUrl = cursor.getString(cursor.getColumnIndexOrThrow("text3"));
    		 	                   		strSummary = cursor.getString(cursor.getColumnIndexOrThrow("text4"));
	
	    		 	                    // A stored literal "null" string is treated as empty.
	    		 	                    if (strCoverUrl != null && strCoverUrl.equals("null")) strCoverUrl = "";
	    		 	                    if (strSummary != null && strSummary.equals("null")) strSummary = "";
	    		 	                    
	    		 	                    // Remote image and blurb are requested only for a real
	    		 	                    // barcode and only when intHide is not 1.
	    		 	                    if(upc == null || upc.equals("") || upc.equals("0")){}else{
	    			 	                   if(intHide == 1){ //setting to not show remote images
	    			 	                   }else{			
	    			 	                	  showRemoteImage(upc);
	    			 	                	  showBlurb();
	    		 	                    }
	    		 	                    
	    		 	                   }
	    		 	                   if(strCoverUrl != null && !strCoverUrl.equals("") && !strCoverUrl.equals("null")){
	    		 	                	   showCover();	    		 	                   
	    		 	                	   txtCoverUrl.setText(strCoverUrl);
	    		 	                   }
    		 	                   
	    		 	                   if(strSummary != null && !strSummary.equals("") && !strSummary.equals("null")){
	    		 	                	   txtSummary.setText(strSummary);
	    		 	                   }
	    		 	                   
    		 	                    txtName.setText(strName);  
    		 	                    chcCategory.setSelection(intCategory);
    		 	                    txtNote.setText(strNote);
    		 	                    ratingbar.setRating(fltRating);
	    		 	                  } while (cursor.moveToNext());
    		 	             }
    		 	             cursor.close();
    		 mDbHelper.close();
    	
    		 } else {
    			 // New entries cannot be deleted or shared until adjustNew enables the share
    			 // button after the first save.
    			 Button deleteButton = (Button) findViewById(R.id.delete);
    			 deleteButton.setEnabled(false);
    			 Button shareButton = (Button) findViewById(R.id.share);
    			 shareButton.setEnabled(false);
    		 }									 
    } catch (Exception e) { Log.i(TAG, "error: "+e.getMessage()); }		
}

/**
 * Opens a fresh WishEdit with no "_id", so it starts as a new entry; this screen is not finished
 * and stays underneath it.
 */
private void addAnother(){
    Intent intent = new Intent(this, WishEdit.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    intent.putExtra("mode",mode);
    startActivity(intent);
}

/**
 * Copies every widget into its field, then updates the row when mRowId is set or inserts one
 * otherwise. upc is not taken from a widget but from the field set by extras, scans or the stored
 * row. Any failure shows an error and is rethrown.
 */
private void saveState(){
	try{	 
	    mDbHelper.open();
	    strName = txtName.getText().toString().trim();
	    strNote = txtNote.getText().toString().trim();
	    strCoverUrl = txtCoverUrl.getText().toString().trim();
	    strSummary = txtSummary.getText().toString().trim();
	    intCategory = chcCategory.getSelectedItemPosition();
	    fltRating = ratingbar.getRating();
	    
	    if(mRowId != null && mRowId != 0){	    	
	    	 mDbHelper.updateNote(mRowId, strName, intCategory, fltRating, strNote, upc, strCoverUrl, strSummary);
	    } else {
	    	 mDbHelper.getCount();   	 
	         long newId = mDbHelper.createNote(strName, puid, intCategory, fltRating, strNote, upc, strCoverUrl, strSummary);
	         // A non-positive id leaves mRowId unset, so the next save tries another insert.
	         if (newId > 0) {
	        	 mRowId = newId;
	         }
		}
		mDbHelper.close();
	} catch(Exception e) {
		txtStatus.setText("There was a problem saving this movie"); txtStatus2.setText("There was a problem saving this movie");
		// callers stop here rather than report the movie as saved
		throw new RuntimeException(e);
	}	
}

@Override
protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    try {
    	// Pairs with the restore in onCreate; without it a rotation after the first save would
    	// insert a duplicate row.
    	if(mRowId != null){
	        outState.putLong("_id", mRowId);
        }
    } catch(Exception e){}
}

/**
 * Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected.
 */
public boolean onCreateOptionsMenu (Menu menu) {
    menu.add(0, 0, 0, "Home");
    menu.add(0, 1, 0, "Settings");
    menu.add(0, 2, 0, "Exit");
    return true;
}

public boolean onOptionsItemSelected (MenuItem item) {
    switch (item.getItemId()) {
    case 0:
    	Intent intent = new Intent(this, Main.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    	return true;
    case 1:
    	Intent intent2 = new Intent(this, Settings.class);
    	intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	startActivity(intent2);
    	return true;
    case 2:
    	Intent intent3 = new Intent(this, Main.class);
    	intent3.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //clears the activities above Main
        // Exit clears the stack down to Main, passes mode "exit" to it, and also finishes this
        // screen.
        intent3.putExtra("mode","exit");
        startActivity(intent3);
        
        finish();
        return true;
    }
	return false;
} 

/**
 * Dialogs are dismissed when the screen leaves the foreground so they are not left attached to a
 * window that is going away.
 */
@Override
protected void onPause() {
	super.onPause();
	
	if(myAlertDialog != null) {
	    if(myAlertDialog.isShowing()) try{myAlertDialog.dismiss();} catch(Exception e){}
    }
    
	if(myProgressDialog != null) {
	    if(myProgressDialog.isShowing()) try{myProgressDialog.dismiss();} catch(Exception e){}
	}
}

@Override
public void onDestroy() {
	if(myAlertDialog != null){
		 if(myAlertDialog.isShowing()){
			 myAlertDialog.dismiss();
		 }
	}
	
	if(myProgressDialog != null){
		 if(myProgressDialog.isShowing()){
			 myProgressDialog.dismiss();
		 }
	}
	
	super.onDestroy();
}

/**
 * Searches online using the current name; the chosen result comes back to onActivityResult under
 * FIND_COVER.
 */
private void launchCover() {
	Intent intent = new Intent(this, SearchOnlineActivity.class);
	intent.putExtra("search", txtName.getText().toString().trim());
	intent.putExtra("mode","edit");
	startActivityForResult(intent, FIND_COVER);     		 
}

private void showRemoteImage(String remoteUPC) {
	try {		
		if(remoteUPC == null || remoteUPC.equals("") || remoteUPC.equals("null")){
		}else{
			// The thumbnail address is built from the barcode alone; a missing, empty or "null"
			// barcode loads nothing.
			String remoteImage = "http://image-server.example/movie/thumbs/"+remoteUPC+".jpg";

			//Fresco approach
			final SimpleDraweeView thumbnail = (SimpleDraweeView) findViewById(R.id.thumbnail);

			BaseControllerListener controllerListener =
				new BaseControllerListener<ImageInfo>() {
					@Override
					public void onFinalImageSet(
						String id,
						ImageInfo imageInfo,
						Animatable animatable) {
						// An image that is at most 1 pixel tall hides the view, the same as a load
						// failure.
						if(imageInfo.getHeight() <= 1){
							thumbnail.setVisibility(View.GONE);
						}else{
							thumbnail.setVisibility(View.VISIBLE);
						}
					}
					@Override
					public void onFailure(String id, Throwable throwable) {
						thumbnail.setVisibility(View.GONE);
					}
			};

			Uri uri = Uri.parse(remoteImage);
			DraweeController controller = Fresco.newDraweeControllerBuilder()
			.setUri(uri)
			.setControllerListener(controllerListener)
			.build();
			thumbnail.setController(controller);
		}
	} catch(Exception e) { Log.e(TAG, "error loading local image:"+e.getMessage()); }
}

}
