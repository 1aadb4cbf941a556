/*
 * Picks a random movie from the local database and shows its title, cover and summary, with every
 * title also scrolling in three marquee rows. onCreate reads every row through DbAdapter into a
 * title list, an id list and id-keyed SparseArrays, then wires the pick button. Each pick shuffles
 * the id list and treats ids.get(0) as the current pick; all lookups and the tap-through to
 * ItemView use that index. A cover comes from a stored local URI when one exists, otherwise from
 * Fresco using a URL built from the barcode. The tabs and the options menu navigate to other
 * activities.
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
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

public class PickRandom extends Activity {
	/**
	 * Titles only, reshuffled to fill the marquees; they are not kept in step with ids.
	 */
	private ArrayList<String> items;
	/**
	 * Row ids in cursor order until the first pick shuffles them; after that, index 0 is always
	 * the item currently on screen.
	 */
	private ArrayList<Integer> ids;
	/**
	 * Each of these maps is keyed by the row id from cursor column 0 and holds one other column
	 * for that row.
	 */
	private SparseArray<String> ids_items;
	private SparseArray<String> ids_barcodes;
	private SparseArray<String> ids_puid;
	private SparseArray<String> ids_covers;


	private SparseArray<String> ids_summaries;
	/**
	 * Written by the download thread in showThumbnail and read on the Handler's thread when the
	 * result is posted.
	 */
	private Bitmap bm = null;
	/**
	 * Barcode of the current pick; showThumbnail compares it with the barcode it downloaded, so a
	 * late image for an earlier pick is not shown.
	 */
	private String mBarcodeActive = "";
	private AdView mAdView;


	private FirebaseAnalytics mFirebaseAnalytics;
	private static final String TAG = "PickRandom";

	Animation myFadeInAnimation;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout being set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());


		Crashlytics.setString("activity","PickRandom");
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


		setContentView( R.layout.pick_random );

		myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);

		RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.baselayout);

		// Apply the current theme
		App.getTheme(PickRandom.this, baseLayout);

		// Must run after setContentView, because it looks up the tab views in the inflated layout.
		setListeners();

		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		items = new ArrayList<>();
		ids = new ArrayList<>();
		ids_items = new SparseArray<>();
		ids_barcodes = new SparseArray<>();
		ids_puid = new SparseArray<>();
		ids_covers = new SparseArray<>();
		ids_summaries = new SparseArray<>();
		DbAdapter items_in_db = new DbAdapter(this);
		items_in_db.open();
		Cursor records = items_in_db.getItems();
		// On an empty table moveToFirst returns false and nothing is loaded, so items stays empty
		// and the pick button does nothing.
		if (records.moveToFirst()) {
			do {
				if (records != null){
					items.add(records.getString(1));
					ids.add(records.getInt(0));
					// Cursor columns are 1 title, 2 puid, 9 barcode, 16 cover and 17 summary; a
					// repeated id would overwrite these map entries while still being added to ids
					// twice.
					ids_items.put(records.getInt(0), records.getString(1));
					ids_puid.put(records.getInt(0), records.getString(2));
					ids_barcodes.put(records.getInt(0), records.getString(9));
					ids_covers.put(records.getInt(0), records.getString(16));
					ids_summaries.put(records.getInt(0), records.getString(17));
				}
			} while (records.moveToNext());
		}
		records.close();
		items_in_db.close();

		// Each marquee gets its own shuffle, so the rows scroll in different orders; for titles A,
		// B and C one row might read "B   |   A   |   C   |   ".
		Collections.shuffle(items);

		StringBuilder bd = new StringBuilder("");
		for (int i=0; i < items.size(); i++){
			bd.append(items.get(i) + "   |   ");
		}
		Collections.shuffle(items);
		String text="";
		for (int i=0; i < items.size(); i++){
			text+=items.get(i) + "   |   ";
		}
		TextView marquee = (TextView)findViewById(R.id.MarqueeText);
		marquee.setText(bd);


		marquee = (TextView)findViewById(R.id.MarqueeText2);
		marquee.setText(text);

		text="";
		Collections.shuffle(items);
		for (int i=0; i < items.size(); i++){
			text+=items.get(i) + "   |   ";
		}
		marquee = (TextView) findViewById(R.id.MarqueeText3);
		marquee.setText(text);
		((TextView)findViewById(R.id.MarqueeText)).setSelected(true);
		((TextView)findViewById(R.id.MarqueeText2)).setSelected(true);
		((TextView)findViewById(R.id.MarqueeText3)).setSelected(true);


		/** Picks a random item and shows its title, cover and summary */
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				if (items.size() > 0){
					// Shuffling ids and reading index 0 gives a uniformly random item; every
					// lookup below must use that same index.
					Collections.shuffle(ids);

					TextView title = (TextView)findViewById( R.id.title);
					ImageView thumbnail = (ImageView)findViewById(R.id.thumbnail);
					// Clears the previous cover first, so the old image does not stay visible if
					// no new one is found.
					thumbnail.setImageResource(R.drawable.blank);
					mBarcodeActive = ids_barcodes.get(ids.get(0));


					String imgPath = ids_covers.get(ids.get(0));

					// First check for local file, otherwise load with remote loader
					if (imgPath != null && !imgPath.equals("") && !imgPath.equals("null")){
						try {
							thumbnail.setImageURI(Uri.parse(imgPath));
							thumbnail.setVisibility(View.VISIBLE);
							thumbnail.startAnimation(myFadeInAnimation);
						}catch(Exception e){
							Log.e(TAG, "error loading image:" + e.getMessage());
						}
					}else{
						// get remote image by calling Fresco library
						if (ids_barcodes.get(ids.get(0)) != null && !ids_barcodes.get(ids.get(0)).equals("")){
							showRemoteImage(ids_barcodes.get(ids.get(0)));
						}
						thumbnail.startAnimation(myFadeInAnimation);
					}
					String summary = ids_summaries.get(ids.get(0));
					TextView blurb = (TextView)findViewById( R.id.blurb);
					if (summary != null && !summary.equals("") && !summary.equals("null")){
						blurb.setVisibility(View.VISIBLE);
						blurb.setText(summary);
						blurb.startAnimation(myFadeInAnimation);
					}else{
						blurb.setVisibility(View.GONE);
					}

					title.setText(ids_items.get(ids.get(0)));
					title.startAnimation(myFadeInAnimation);

					// These listeners are set again on every pick, but they read ids.get(0) when
					// tapped, so they always open whichever item is currently shown.
					title.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(PickRandom.this, ItemView.class);
							intent.putExtra("_id", (long)ids.get(0));
							startActivity(intent);
						}
					});

					thumbnail.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(PickRandom.this, ItemView.class);
							intent.putExtra("_id", (long)ids.get(0));
							startActivity(intent);
						}
					});

					blurb.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(PickRandom.this, ItemView.class);
							intent.putExtra("_id", (long)ids.get(0));
							startActivity(intent);
						}
					});

				}
			}
		};

		Button pick = (Button)findViewById( R.id.pick);
		pick.setOnClickListener(listener);

	}




	/**
	 * Downloads the cover on a plain Thread, then posts the display step back through a Handler
	 * created on the calling thread.
	 */
	private void showThumbnail(final String path, final String upc){
		if(!upc.equals("")){
			final Handler handler = new Handler();
			final Runnable runnable = new Runnable()
			{
				public void run()
				{
					try {
						// Skips the image if the user has picked another item since this download
						// began.
						if (mBarcodeActive.equals(upc)){
							ImageView thumbnail = (ImageView)findViewById(R.id.thumbnail);
							thumbnail.setVisibility(View.VISIBLE);
							thumbnail.setImageBitmap(bm);

						}
					}catch (Exception ex){

					}
				}
			};

			Thread thread = new Thread() {
				@Override
				public void run() {
					try
					{
						String url = "http://images.example/movie/thumbs/" + upc + ".jpg";
						URL myFileUrl = new URL(url);
						URLConnection ucon = myFileUrl.openConnection();
						ucon.connect();

						InputStream inputStream = ucon.getInputStream();
						BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);

						bm = BitmapFactory.decodeStream(bufferedInputStream);
						bufferedInputStream.close();
						inputStream.close();
					}catch (MalformedURLException e) {
						Log.e(TAG, "malformedexception=" + e.getMessage());
					}catch(Exception e){

					}
					// Posted whether or not the download succeeded; bm then keeps whatever value
					// it held before.
					handler.post(runnable);
				}
			};
			thread.start();
		}
	}

	/**
	 * All four tabs share one listener, which tells them apart by view id.
	 */
	private void setListeners(){
		TextView tab_tv = (TextView)findViewById( R.id.tab1);
		tab_tv.setOnClickListener(onClickListener);

		tab_tv = (TextView)findViewById( R.id.tab2);
		tab_tv.setOnClickListener(onClickListener);

		tab_tv = (TextView)findViewById( R.id.tab3);
		tab_tv.setOnClickListener(onClickListener);

		tab_tv = (TextView)findViewById( R.id.tab4);
		tab_tv.setOnClickListener(onClickListener);
	}



	public boolean onCreateOptionsMenu(Menu menu) {

		// Item ids 0, 1 and 2 are the values matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		// Group, item, order position, itemname/name
		menu.add(0, 2, 0, "Exit");

		return true;
	}


	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				// SINGLE_TOP together with CLEAR_TOP brings the existing Main forward and drops
				// the activities stacked above it.
				Intent intent = new Intent(PickRandom.this, Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			case 1:
				Intent intentSettings = new Intent(PickRandom.this, Settings.class);
				intentSettings.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentSettings);
				return true;
			case 2:
				Intent intentExit = new Intent(PickRandom.this, Main.class);
				intentExit.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intentExit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Main receives the "mode" extra set to "exit", and finish() removes this activity
				// as well.
				intentExit.putExtra("mode", "exit");
				startActivity(intentExit);
				finish();
				return true;
		}
		// Returning false leaves unrecognised menu items to other handlers.
		return false;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();

		try {
			// Only the first marquee is reshuffled on resume; the other two keep the order they
			// got in onCreate.
			if (items != null) {
				Collections.shuffle(items);

				String text = "";
				for (int i=0; i < items.size(); i++){
					text+=items.get(i) + "   |   ";
				}
				TextView marquee = (TextView)findViewById(R.id.MarqueeText);
				marquee.setText(text);
			}
		}catch (Exception e){
			Log.e(TAG, "error in PickRandom");
		}

	}

	/**
	 * Field initialisers run before onCreate, so this listener already exists when setListeners
	 * attaches it.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {

				case R.id.tab1: {
					Intent intent = new Intent(PickRandom.this, Main.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					break;
				}

				case R.id.tab2: {
					Intent intent = new Intent(PickRandom.this, Search.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					break;
				}
				case R.id.tab3: {
					Intent intent = new Intent(PickRandom.this, Dashboard.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					break;
				}

				case R.id.tab4: {
					Intent intent = new Intent(PickRandom.this, Wishlist.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					break;
				}

			}
		}
	};

	/**
	 * The thumbnail is cast to SimpleDraweeView here, so the layout must declare it as that type
	 * for Fresco to load into it.
	 */
	private void showRemoteImage(String barcode){
		// Loads the cover for this barcode from the image server and displays it.
		try {
			if (barcode != null && !barcode.equals("") && !barcode.equals("null")) {
				String url = "http://images.example/movie/thumbs/" + barcode + ".jpg";
				final SimpleDraweeView thumbnail = (SimpleDraweeView) findViewById(R.id.thumbnail);
				thumbnail.setVisibility(View.VISIBLE);

				ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
					@Override
					public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
						int height = imageInfo.getHeight();
						// An image one pixel tall or less is treated as no cover; a 1x1 response,
						// for example, hides the view instead of fading it in.
						if (height <= 1){
							thumbnail.setVisibility(View.GONE);
						}else{
							thumbnail.startAnimation(myFadeInAnimation);
							thumbnail.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(String id, Throwable throwable) {
						// If the load fails, the thumbnail is hidden rather than left blank.
						thumbnail.setVisibility(View.GONE);
					}
				};

				Uri uri = Uri.parse(url);
				DraweeController controller = Fresco.newDraweeControllerBuilder()
						.setUri(uri)
						.setControllerListener(controllerListener)
						.build();
				thumbnail.setController(controller);
			}
		}catch (Exception ex){
			Log.e(TAG, "error loading local image:" + ex.getMessage());
		}

	}



}
