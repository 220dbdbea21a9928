/*
 * Test activity that inflates the example layout holding an AdSpace and forwards its resume and
 * pause to onResumeAd and onPauseAd.
 */
package com.rennenia.adsdk;

import android.app.Activity;
import android.os.Bundle;

public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((AdSpace) findViewById(R.id.ad_space)).onResumeAd();
	}

	@Override
	protected void onPause() {
		((AdSpace) findViewById(R.id.ad_space)).onPauseAd();
		super.onPause();
	}
}
