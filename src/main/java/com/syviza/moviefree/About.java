/*
 * Shows the About screen with no title bar and the shared background, and fills one text view with
 * the free version label, Main.VERSION and the about string.
 */
package com.syviza.moviefree;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * About screen, opened from Tools: the app's name and version.
 */
public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, because window features cannot
		// change once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));
		TextView txtAbout = (TextView) findViewById(R.id.txt_about);
		txtAbout.setText("Movie Collection Free version " + Main.VERSION + "\n\n" + getString(R.string.about));
	}
}
