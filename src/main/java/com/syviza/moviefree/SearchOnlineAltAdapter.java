/*
 * Binds four parallel lists of titles, poster URLs, blurbs and barcodes to list rows, reading the
 * same index from each in getView. The mode given at construction picks which row buttons appear.
 * Each button carries the row's details as a "|~|"-joined tag and reports clicks to the listener
 * passed in, which in SearchOnlineAltActivity is mRowListener.
 */
package com.syviza.moviefree;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class SearchOnlineAltAdapter extends ArrayAdapter<String> {
	private static final String TAG = SearchOnlineAltAdapter.class.getName();


	private Context mContext;
	ArrayList<String> mTitles;
	ArrayList<String> mPosters;
	ArrayList<String> mBlurbs;
	ArrayList<String> mBarcodes;
	private View.OnClickListener callbackListener;
	/**
	 * Only "edit" shows the single return button; any other value shows the two add buttons.
	 */
	private String mMode = "add";

	public SearchOnlineAltAdapter(Context context, View.OnClickListener listener,
			ArrayList<String> titles, ArrayList<String> posters,
			ArrayList<String> blurbs, ArrayList<String> barcodes, String mode) {
		super(context, 0, titles);

		mContext = context;
		mTitles = titles;
		mPosters = posters;
		mBlurbs = blurbs;
		mBarcodes = barcodes;
		callbackListener = listener;
		mMode = mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name = mTitles.get(position);
		String poster = mPosters.get(position);
		String blurb = mBlurbs.get(position);
		String barcode = mBarcodes.get(position);

		// Recycled rows are reused, so every field and visibility is set again on each call.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.row_search_online, parent, false);
		}

		Button btnAddCollection = (Button) convertView
				.findViewById(R.id.addCollection);
		Button btnAddWishlist = (Button) convertView
				.findViewById(R.id.addWishlist);
		Button btnFromEditScreen = (Button) convertView
				.findViewById(R.id.fromEditScreen);

		// see what type of click buttons to display
		if (mMode.equals("edit")) {
			btnAddCollection.setVisibility(View.GONE);
			btnAddWishlist.setVisibility(View.GONE);
			btnFromEditScreen.setVisibility(View.VISIBLE);
		} else {
			btnFromEditScreen.setVisibility(View.GONE);
			btnAddCollection.setVisibility(View.VISIBLE);
			btnAddWishlist.setVisibility(View.VISIBLE);
		}

		// load poster thumbnail
		SimpleDraweeView draweeView = (SimpleDraweeView) convertView
				.findViewById(R.id.thumbnail);
		// Unlike SearchOnlineAdapter, the poster value is used as a complete URL with no base
		// prefix.
		String imageURL = poster;
		try {

			draweeView.setImageURI(Uri.parse(imageURL));

		} catch (Exception e) {
			Log.e(TAG, "error loading thumbnail: " + e.getMessage());
		}

		// Populate the data into the template view using the data object
		TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
		tvTitle.setText(name);
		tvTitle = (TextView) convertView.findViewById(R.id.blurb);
		tvTitle.setText(blurb);

		// barcode is shown in the release date field
		TextView txtBarcode = (TextView) convertView.findViewById(R.id.release_date);
		// The layout's date field shows the barcode here. The label is always prepended, so an
		// empty barcode still shows "Barcode: ".
		txtBarcode.setText("Barcode: " + barcode);

		// tag each button with the delimited movie details
		String search = name + "|~|" + imageURL + "|~|" + blurb + "|~|" + barcode;
		btnAddCollection.setTag(search);
		btnAddCollection.setOnClickListener(callbackListener);
		btnAddWishlist.setTag(search);
		btnAddWishlist.setOnClickListener(callbackListener);
		btnFromEditScreen.setTag(search);
		btnFromEditScreen.setOnClickListener(callbackListener);

		return convertView;
	}
};
