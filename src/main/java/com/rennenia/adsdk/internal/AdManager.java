package com.rennenia.adsdk.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rennenia.adsdk.internal.db.DBConnector;

/**
 * Rotates the stored ads of a view, handing the next one on at a fixed period
 */
public abstract class AdManager {

	public static final long ROTATION_PERIOD = 10000; // in miliseconds

	private Context context;
	private String viewId;
	private int next = 0;
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable rotation = new Runnable() {

		@Override
		public void run() {
			// Ads are read again on every turn, so a sync shows up on the next turn without a
			// restart.
			AdDefinition[] ads = DBConnector.GetAds(context, viewId);
			if(ads.length==0)
				onAdFailedToLoad();
			else
				onUpdateAd(ads[next++ % ads.length]);
			// Reposting also follows a failed turn, so a view with no ads retries every period.
			handler.postDelayed(this, ROTATION_PERIOD);
		}
	};

	public AdManager(Context context, String viewId) {
		this.context = context;
		this.viewId = viewId;
		start();
	}

	public abstract void onAdFailedToLoad();

	public abstract void onUpdateAd(AdDefinition def);

	public void start() {
		// stop() first removes any queued turn, so calling start twice never leaves two rotations
		// running.
		stop();
		handler.post(rotation);
	}

	//start() begins again from the first ad, resume() goes on with the next
	public void stop() {
		pause();
		next = 0;
	}

	public void pause() {
		handler.removeCallbacks(rotation);
	}

	public void resume() {
		pause();
		handler.post(rotation);
	}
}
