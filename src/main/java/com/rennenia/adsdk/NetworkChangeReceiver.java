/*
 * A broadcast receiver that tries to send stored reports when the network changes, at most once a
 * minute. The time of the last attempt is kept in the "offlinelib" shared preferences.
 */
package com.rennenia.adsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rennenia.adsdk.internal.con.Reporter;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences preferences = context.getSharedPreferences("offlinelib", Context.MODE_PRIVATE);

		//check when report was sent last time, if more than one minute send reports
		long lastUp = preferences.getLong("LAST_UP", 0);
		long curr = System.currentTimeMillis();
		long diff = curr - lastUp;
		// With no stored time, lastUp is 0, so the first broadcast always passes the 60000 ms
		// check.
		if(diff>60000){
			ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = network.getActiveNetworkInfo();
			if(info!=null && info.isConnected()){
				//save time of last report send
				preferences.edit().putLong("LAST_UP", System.currentTimeMillis()).commit(); 
				Reporter.sendReport(context);
			}
		}
	}

}
