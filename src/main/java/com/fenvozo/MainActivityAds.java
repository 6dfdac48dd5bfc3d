package com.fenvozo;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.fenvozo.utils.ViewUtils;

/**
 * Full screen banner. A touch goes on to the map.
 */
public class MainActivityAds extends Activity {

	private boolean mapStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_ads);

		findViewById(R.id.imageView1).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				startMap();
				return true;
			}
		});
	}

	private void startMap() {
		// A touch delivers several events; the map is started only once.
		if (!mapStarted) {
			mapStarted = true;
			ViewUtils.startMapActivity(this);
		}
	}
}
