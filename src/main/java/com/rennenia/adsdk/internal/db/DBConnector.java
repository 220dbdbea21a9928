/*
 * Stores ads, their images and pending reports in a private SQLite database. Every public method
 * opens the database, creating any missing table, does its work and closes it again. Because they
 * are static synchronized, they run one at a time within the process. Ads are kept as raw JSON per
 * view in insertion order and become AdDefinition objects on read. Images live in one table shared
 * by all views and keyed by path.
 */
package com.rennenia.adsdk.internal.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rennenia.adsdk.internal.AdDefinition;
import com.rennenia.adsdk.internal.Report;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class DBConnector {

	private static SQLiteDatabase open(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase("offlinelib.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS ads (viewid TEXT, json TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS images (path TEXT PRIMARY KEY, data BLOB)");
		db.execSQL("CREATE TABLE IF NOT EXISTS reports (id INTEGER PRIMARY KEY AUTOINCREMENT, viewid TEXT, adid INTEGER, action TEXT, time INTEGER)");
		return db;
	}

	/**
	 * A null array is ignored. The given reports' ids are not used; the table assigns new ones, so
	 * a report built with id -1 gets its real id only when read back through GetReports.
	 */
	public static synchronized void InsertReports(Context context, Report[] reports) {
		if(reports==null)
			return;
		SQLiteDatabase db = open(context);
		for(Report r : reports)
			db.execSQL("INSERT INTO reports (viewid, adid, action, time) VALUES (?, ?, ?, ?)", new Object[]{r.getViewId(), r.getAdid(), r.getAction(), r.getTime()});
		db.close();
	}

	/**
	 * Returns every saved report, oldest id first. The array is sized by the row count and filled
	 * at each cursor position, so an empty table gives an empty array.
	 */
	public static synchronized Report[] GetReports(Context context) {
		SQLiteDatabase db = open(context);
		Cursor c = db.rawQuery("SELECT id, viewid, adid, action, time FROM reports ORDER BY id", null);
		Report[] reports = new Report[c.getCount()];
		while(c.moveToNext())
			reports[c.getPosition()] = new Report(c.getLong(0), c.getString(1), c.getInt(2), c.getString(3), c.getLong(4));
		c.close();
		db.close();
		return reports;
	}

	public static synchronized void DeleteReports(Context context, Report[] reports) {
		SQLiteDatabase db = open(context);
		// Rows are matched by id, so a report never read back from the table, still holding -1,
		// deletes nothing.
		for(Report r : reports)
			db.delete("reports", "id = ?", new String[]{String.valueOf(r.getId())});
		db.close();
	}

	/**
	 * Replaces the view's stored ads with the given JSON ads and keeps their images by path
	 */
	public static synchronized void SaveAds(Context context, String viewId, JSONArray ads, Map<String, byte[]> images) throws JSONException {
		SQLiteDatabase db = open(context);
		db.beginTransaction();
		try {
			db.delete("ads", "viewid = ?", new String[]{viewId});
			for(int i=0;i<ads.length();i++)
				db.execSQL("INSERT INTO ads VALUES (?, ?)", new Object[]{viewId, ads.getJSONObject(i).toString()});
			for(Map.Entry<String, byte[]> image : images.entrySet())
				db.execSQL("INSERT OR REPLACE INTO images VALUES (?, ?)", new Object[]{image.getKey(), image.getValue()});
			// Without this mark, a JSONException from an ad above rolls back the delete as well,
			// leaving the view's old ads in place. Images are never removed, only added or
			// replaced.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public static synchronized AdDefinition[] GetAds(Context context, String viewId) {
		SQLiteDatabase db = open(context);
		Cursor c = db.rawQuery("SELECT json FROM ads WHERE viewid = ? ORDER BY rowid", new String[]{viewId});
		ArrayList<AdDefinition> ads = new ArrayList<AdDefinition>();
		try {
			while(c.moveToNext()){
				JSONObject ad = new JSONObject(c.getString(0));
				JSONArray links = ad.getJSONArray("links");
				// The link count sizes all four arrays. For links [tel:1, sms:2] with terms [-1],
				// index 1 gets optInt's default of -1, which means no terms.
				int n = links.length();
				int[] terms = new int[n];
				String[] linkTexts = new String[n];
				Bitmap[] termsImgs = new Bitmap[n];
				String[] termsLinks = new String[n];
				for(int i=0;i<n;i++){
					linkTexts[i] = links.getString(i);
					terms[i] = ad.getJSONArray("terms").optInt(i, -1);
					// A missing entry, or a path with no stored image, gives a null bitmap. A JSON
					// null in termsLinks comes back from optString as the text "null", the marker
					// the chooser checks.
					termsImgs[i] = GetImage(db, ad.getJSONArray("termsImgs").optString(i));
					termsLinks[i] = ad.getJSONArray("termsLinks").optString(i);
				}
				ads.add(new AdDefinition(ad.getInt("adid"), GetImage(db, ad.optString("img")), linkTexts, terms, termsImgs, termsLinks));
			}
		} catch (JSONException e) {
			// A stored ad lacking links or adid, or lacking a terms array while it has links,
			// surfaces as an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		} finally {
			c.close();
			db.close();
		}
		return ads.toArray(new AdDefinition[ads.size()]);
	}

	private static Bitmap GetImage(SQLiteDatabase db, String path) {
		Cursor c = db.rawQuery("SELECT data FROM images WHERE path = ?", new String[]{path});
		// BitmapFactory returns null for bytes it cannot decode, so a stored but unreadable image
		// also reads as absent.
		Bitmap img = c.moveToFirst() ? BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length) : null;
		c.close();
		return img;
	}
}
