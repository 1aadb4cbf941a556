package com.syviza.moviefree;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

/**
 * Why screen, opened from Tools: what the full version adds to this free one.
 */
public class Why extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.why);
		App.getTheme(this, (RelativeLayout) findViewById(R.id.baselayout));
	}
}
