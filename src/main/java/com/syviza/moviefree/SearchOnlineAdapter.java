/*
 * Binds parallel lists of titles, poster paths, blurbs and release dates to list rows, one row per
 * position. getView reads the same index from each of the four lists, so they must be at least as
 * long as the titles list that backs the adapter. The mode given at construction decides which row
 * buttons show. Every button carries the row's details as a delimited tag and sends its clicks to
 * the listener passed in.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SearchOnlineAdapter extends ArrayAdapter<String> {
	private static final String TAG = SearchOnlineAdapter.class.getName();


	private Context mContext;
	ArrayList<String> mTitles;
	ArrayList<String> mPosters;
	ArrayList<String> mBlurbs;
	ArrayList<String> mDates;
	private View.OnClickListener callbackListener;
	/**
	 * Only the exact value "edit" switches the row to the single return button; any other mode
	 * shows the two add buttons.
	 */
	private String mMode = "add";

	public SearchOnlineAdapter(Context context, View.OnClickListener listener,
			ArrayList<String> titles, ArrayList<String> posters,
			ArrayList<String> blurbs, ArrayList<String> dates, String mode) {
		super(context, 0, titles);

		mContext = context;
		mTitles = titles;
		mPosters = posters;
		mBlurbs = blurbs;
		mDates = dates;
		callbackListener = listener;
		mMode = mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name = mTitles.get(position);
		String poster = mPosters.get(position);
		String blurb = mBlurbs.get(position);
		String dateStr = mDates.get(position);

		// A recycled row is reused when the list offers one, so every visibility and text below is
		// set on each call rather than only when the row is first inflated.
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
		// The poster value is treated as a path and appended to a fixed image base URL; an empty
		// path still yields the bare base.
		String imageURL = "http://image.tmdb.org/t/p/w185" + poster;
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
		try {
			SimpleDateFormat s1 = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat s2 = new SimpleDateFormat("MMMM dd, yyyy");
			// Reformats an ISO-style date, for example "2015-06-12" becomes "June 12, 2015" with
			// the month name in the default locale. An empty or malformed string makes parse
			// throw, which leaves dateStr unchanged.
			dateStr = s2.format(s1.parse(dateStr));
		} catch (Exception e) {
			// keep the date string as it came in if it can't be parsed
		}

		// only add release date header if we have a date
		if (!dateStr.equals("")) {
			// Empty dates stay empty, so the field shows nothing instead of a bare label.
			dateStr = "Release Date: " + dateStr;
		}
		tvTitle = (TextView) convertView.findViewById(R.id.release_date);
		tvTitle.setText(dateStr);

		// tag each button with the delimited movie details
		String search = name + "|~|" + imageURL + "|~|" + blurb;
		// Fields are joined with "|~|" in the order name, image URL, blurb. The same string goes
		// on all three buttons, and the listener tells them apart by view id.
		btnAddCollection.setTag(search);
		btnAddCollection.setOnClickListener(callbackListener);
		btnAddWishlist.setTag(search);
		btnAddWishlist.setOnClickListener(callbackListener);
		btnFromEditScreen.setTag(search);
		btnFromEditScreen.setOnClickListener(callbackListener);

		return convertView;
	}
};
