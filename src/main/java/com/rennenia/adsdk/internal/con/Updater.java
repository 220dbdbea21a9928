/*
 * Fetches a view's ad list from the server on a background thread and downloads every image it
 * names. It then stores the list and the images together through DBConnector.SaveAds. Any failed
 * download, including a 404 that openStream turns into an exception, or any malformed ad aborts
 * the sync before saving. In that case the view keeps its previously stored ads.
 */
package com.rennenia.adsdk.internal.con;

import android.content.Context;
import android.util.Log;

import com.rennenia.adsdk.R;
import com.rennenia.adsdk.internal.db.DBConnector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class Updater {

	public void sync(final Context context, final String viewId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String server = context.getString(R.string.adsdk_server);
					JSONArray ads = new JSONArray(new String(download(server + "ads/" + viewId), "UTF-8"));
					HashMap<String, byte[]> images = new HashMap<String, byte[]>();
					for(int i=0;i<ads.length();i++){
						JSONObject ad = ads.getJSONObject(i);
						// Images are keyed by the path given in the ad JSON, the same key GetAds
						// later looks up. A path repeated across ads is downloaded again and
						// replaces the earlier bytes.
						images.put(ad.getString("img"), download(server + ad.getString("img")));
						JSONArray termsImgs = ad.getJSONArray("termsImgs");
						for(int j=0;j<termsImgs.length();j++)
							if(!termsImgs.isNull(j))
								images.put(termsImgs.getString(j), download(server + termsImgs.getString(j)));
					}
					DBConnector.SaveAds(context, viewId, ads, images);
				} catch (Exception e) {
					Log.e("Offline AdSDK", "Sync of " + viewId + " failed", e);
				}
			}
		}).start();
	}

	private static byte[] download(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, and with a non-empty buffer it never returns
		// 0, so this test ends the loop only at the end.
		for(int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
