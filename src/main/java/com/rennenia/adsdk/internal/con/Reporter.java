/*
 * Sends all saved reports to the server's reports path on a new thread and deletes them once the
 * server answers 200. The thread is returned so a caller can join it. A failed or non-200 request
 * leaves every report saved for a later send. An empty table sends nothing.
 */
package com.rennenia.adsdk.internal.con;

import android.content.Context;
import android.util.Log;

import com.rennenia.adsdk.R;
import com.rennenia.adsdk.internal.Report;
import com.rennenia.adsdk.internal.db.DBConnector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

public class Reporter {

	public static Thread sendReport(final Context context) {
		Thread sender = new Thread(new Runnable() {

			@Override
			public void run() {
				//one sender at a time, so no report is sent twice
				synchronized(Reporter.class){
					try {
						Report[] reports = DBConnector.GetReports(context);
						if(reports.length==0)
							return;
						JSONArray body = new JSONArray();
						for(Report r : reports)
							body.put(new JSONObject().put("viewid", r.getViewId()).put("adid", r.getAdid()).put("action", r.getAction()).put("time", r.getTime()));
						HttpURLConnection con = (HttpURLConnection) new URL(context.getString(R.string.adsdk_server) + "reports").openConnection();
						con.setDoOutput(true);
						con.getOutputStream().write(body.toString().getBytes("UTF-8"));
						// Only the reports read above are deleted, by id, so reports saved while
						// the request was in flight stay for the next send.
						if(con.getResponseCode()==200)
							DBConnector.DeleteReports(context, reports);
						con.disconnect();
					} catch (Exception e) {
						Log.e("Offline AdSDK", "Sending reports failed", e);
					}
				}
			}
		});
		sender.start();
		return sender;
	}
}
