/*
 * Starts crash reporting and Fresco image loading when the process starts. It stores itself in a
 * static field so any code can reach the application. It builds one Volley queue, on first use,
 * for all network requests, and hands out a single tracker. Its static theme helpers set fixed
 * background drawables and a gray list divider, whatever activity is passed.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: sets up crash reports (ACRA), Fresco and the Volley request queue, and holds
 * the theme helpers the screens call. The free version only has theme 0.
 */
@ReportsCrashes(formUri = Main.ACRA_URL)
public class App extends Application {
	public enum TrackerName { APP_TRACKER }
	private static App mInstance;
	private RequestQueue mRequestQueue;
	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		Fresco.initialize(this);
		// mInstance is set only here, so getInstance returns null until onCreate has run.
		mInstance = this;
	}

	public static synchronized App getInstance() {
		return mInstance;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// The queue is created on the first request and then reused; each request is tagged, so
		// the queue can later find requests by that tag.
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		req.setTag(tag);
		mRequestQueue.add(req);
	}

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (mTracker == null)
			mTracker = new Tracker();
		return mTracker;
	}

	public static void getTheme(Activity activity, RelativeLayout layout) {
		layout.setBackgroundResource(R.drawable.back_gradient_blue);
	}

	public static void getListTheme(Activity activity, RelativeLayout layout) {
		layout.setBackgroundResource(R.drawable.back_gradient_white);
	}

	public static void getListDivider(Activity activity, ListView list) {
		// The divider is a plain colour drawable built from getDivider's gray resource.
		list.setDivider(new ColorDrawable(getDivider(activity)));
	}

	public static int getDivider(Activity activity) {
		return activity.getResources().getColor(R.color.gray);
	}
}
