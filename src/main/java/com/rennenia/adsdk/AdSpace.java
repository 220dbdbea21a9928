/*
 * A layout view that shows one ad image for a view id, tracks what the user does with it, and
 * queues those actions as reports. Construction runs initView, which reads the XML attributes,
 * builds the AdView and the AdManager, and syncs ad data when a network is active. The manager
 * hands new definitions to updateAd, which posts them to the view through the handler. Display and
 * click callbacks append to the shared reports list. The host must call onResumeAd and onPauseAd
 * so that queued reports are relabeled, written to the database on a background thread, and sent
 * when online.
 */
package com.rennenia.adsdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.rennenia.adsdk.dialog.TermsDialog;
import com.rennenia.adsdk.internal.AdDefinition;
import com.rennenia.adsdk.internal.AdManager;
import com.rennenia.adsdk.internal.AdSpaceListener;
import com.rennenia.adsdk.internal.AdView;
import com.rennenia.adsdk.internal.LinkChooserDialog;
import com.rennenia.adsdk.internal.Report;
import com.rennenia.adsdk.internal.anim.BottomSlideInAnim;
import com.rennenia.adsdk.internal.anim.LeftSlideInAnim;
import com.rennenia.adsdk.internal.anim.RightSlideInAnim;
import com.rennenia.adsdk.internal.anim.TopSlideInAnim;
import com.rennenia.adsdk.internal.con.Reporter;
import com.rennenia.adsdk.internal.con.Updater;
import com.rennenia.adsdk.internal.db.DBConnector;

import java.util.ArrayList;

public class AdSpace extends RelativeLayout {

	//Ad animations
	public static final String ANIM_NONE = "ANIM_NONE";
	/**
	 * These values are compared with the anim_type XML attribute. A missing attribute keeps the
	 * bottom slide-in, and any unmatched value leaves no animation.
	 */
	public static final String ANIM_BOTTOM_SLIDE_IN = "ANIM_BOTTOM_SLIDE_IN";
	public static final String ANIM_TOP_SLIDE_IN = "ANIM_TOP_SLIDE_IN";
	public static final String ANIM_LEFT_SLIDE_IN = "ANIM_LEFT_SLIDE_IN";
	/**
	 * The attribute value that selects the right slide-in is the string ANIM_RIGHT_SLIDE_IN.
	 */
	public static final String ANIM_RIGHT_LIDE_IN = "ANIM_RIGHT_SLIDE_IN";
	private final String ATTR_ANIM_TYPE = "anim_type";

	//TYPE OF ACTION REPORTED
	public static final String ACTION_TYPE_NONE = "NONE";
	/**
	 * Action labels are stored in each Report. When a report is saved, validateReports may swap a
	 * click or acceptance label for its short variant.
	 */
	private final String ACTION_TYPE_TERMS_CLICKED = "TERMS_LINK_CLICKED";
	private final String ACTION_TYPE_TERMS_ACCEPT = "TERMS_ACCEPTED";
	private final String ACTION_TYPE_TERMS_ACCEPT_SHORT = "TERMS_ACCEPTED_SHORT";
	private final String ACTION_TYPE_TERMS_REJECTED = "TERMS_CANCELLED";
	private final String ACTION_TYPE_TERMS_NONEEDED = "TERMS_NO_NEEDED";
	private final String ACTION_TYPE_TERMS_NOTFOUND = "TERMS_NOT_FOUND";
	private final String ACTION_TYPE_DISPLAY = "DISPLAY";
	private final String ACTION_TYPE_CLICK_SMS = "CLICK_SMS";
	private final String ACTION_TYPE_CLICK_CALL = "CLICK_CALL";
	private final String ACTION_TYPE_CLICK_WEB = "CLICK_WEB";
	private final String ACTION_TYPE_SHORTCLICK_SMS = "SHORT_CLICK_SMS";
	private final String ACTION_TYPE_SHORTCLICK_CALL = "SHORT_CLICK_CALL";
	private final String ACTION_TYPE_SHORTCLICK_WEB = "SHORT_CLICK_WEB";

	//Timeout for reporting clicks
	private final long SHORTCLICK_TIMEOUT = 3000; // in miliseconds
	private final long HANDLER_TIMEOUT = 5000; // in miliseconds

	/**
	 * Kept only when neither the Java constructor nor the viewid attribute supplies an id.
	 */
	private String viewId = "test_ad";
	private AdView adview;
	private AdManager manager;
	/**
	 * Created in initView, so it posts to the looper of the thread that constructs the view. Ad
	 * updates and delayed saves run there.
	 */
	private Handler handler;

	//Default ad animation
	private Animation slide_in_anim = new BottomSlideInAnim();
	private AdSpaceListener adSpaceListener;

	/**
	 * Constructor to call in java code
	 * @param viewId
	 */
	public AdSpace(Context context, String viewId) {
		super(context);
		this.viewId = viewId;
		// Passing null skips attribute parsing, so the given viewId and the default bottom
		// animation stay in effect.
		initView(null);
	}

	public AdSpace(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(attrs);
	}

	public AdSpace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(attrs);
	}

	public void setAdSpaceListener(AdSpaceListener listener){
		this.adSpaceListener = listener;
	}

	/**
	 * Resumes the ad manager, if any
	 */
	private void resumeManager(){
		if(manager!=null)
			manager.resume();
	}

	/**
	 * Saves reports queued while paused. A click made less than 3 s before returning is relabeled
	 * as a short click.
	 */
	public void onResumeAd(){
		resumeManager();
		//save pending reports
		saveReports();
	}
	
	/**
	 * Pauses the ad manager, if any
	 */
	private void pauseManager(){
		if(manager!=null)
			manager.pause();
	}

	/**
	 * By the time of the delayed save, a click made just before pausing is over 3 s old and keeps
	 * its full label.
	 */
	public void onPauseAd(){
		pauseManager();
		//save reports after 5 seconds
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				saveReports();

			}
		}, HANDLER_TIMEOUT);
	}

	/**
	 * method to show stopped or paused ad
	 */
	public void showAd(){
		if(manager!=null)
			manager.start();
		adview.setVisibility(VISIBLE);
	}

	/**
	 * method to stop and hide ad
	 */
	public void hideAd(){
		if(manager!=null)
			manager.stop();
		// Clears the bitmap as well as hiding the view, so showAd relies on the manager delivering
		// a new image.
		adview.setImageBitmap(null);
		adview.setVisibility(GONE);
	}

	private void initView(AttributeSet attrs){
		if(attrs!=null){
			String id = attrs.getAttributeValue(null, "viewid");
			if(id!=null)
				viewId = id;
			// substring(8) drops the eight characters of "@string/", so "@string/banner_id"
			// becomes the resource name "banner_id". An unresolved name yields "".
			if(viewId.startsWith("@string")){
				String tag = viewId.substring(8);
				viewId = loadString(getContext(), tag, "Not found bannerId", true);
			}
			String animType = attrs.getAttributeValue(null, ATTR_ANIM_TYPE);
			//set animation from attributes
			if(animType==null)
				slide_in_anim = new BottomSlideInAnim();
			else
				if(animType.equals(ANIM_BOTTOM_SLIDE_IN))
					slide_in_anim = new BottomSlideInAnim();
				else
					if(animType.equals(ANIM_TOP_SLIDE_IN))
						slide_in_anim = new TopSlideInAnim();
					else 
						if(animType.equals(ANIM_LEFT_SLIDE_IN))
							slide_in_anim = new LeftSlideInAnim();
						else 
							if(animType.equals(ANIM_RIGHT_LIDE_IN))
								slide_in_anim = new RightSlideInAnim();
							else slide_in_anim = null;

		}

		//if animation is executing it will be clipped to parent layout
		setClipChildren(true);
		// Must exist before anything calls updateAd or onPauseAd, because both post through it.
		handler = new Handler();

		//introduce image view to container
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		setLayoutParams(params);

		// The click, display and failure callbacks defined here turn AdView events into reports,
		// dialogs, opened links and listener calls.
		adview = new AdView(getContext()) {

			@Override
			public void onAdClicked(final AdDefinition def) {
				if(def!=null){
					if(def.getLinks()!=null && def.getLinks().length>0){
						//if there is only one action possible to execute, show click only
						if(def.getLinks().length==1){
							final String link = def.getLinks()[0];

							// A value of -1 in the first terms entry means no terms are needed, so
							// the link opens straight away.
							if(def.getTerms()[0]==-1){
								openLink(link);
								report(def.getAdid(), ACTION_TYPE_TERMS_NONEEDED);
							} else {
								// Terms are shown only if an image exists and the terms link is
								// not the literal text "null". Otherwise only TERMS_NOT_FOUND is
								// reported and nothing opens.
								if(def.getTermsImgs()[0]!=null && !def.getTermsLinks()[0].equals("null")){
									//if there is only on action with terms, show terms and ad
									new TermsDialog(getContext(), 
											def.getAdid(), 
											def.getTermsImgs()[0], 
											link, 
											def.getTermsLinks()[0]) {

										@Override
										public void onTermsClicked(int AdId, String termsLink) {
											report(AdId, ACTION_TYPE_TERMS_CLICKED);
											openLink(termsLink);
										}


										@Override
										public void onTermsAccepted(int adId, String link) {
											report(adId, ACTION_TYPE_TERMS_ACCEPT);
											openLink(link);
										}

										@Override
										public void onTermsCancelled(int AdId) {
											report(AdId, ACTION_TYPE_TERMS_REJECTED);
										}
									}.show();
								}
								else{
									report(def.getAdid(), ACTION_TYPE_TERMS_NOTFOUND);
								}
							}

							// Runs whatever happened with the terms, so one click yields two
							// reports. For example, a link without the sms: or tel: prefix and no
							// terms adds TERMS_NO_NEEDED and then CLICK_WEB.
							if(link.startsWith("sms:"))
								report(def.getAdid(), ACTION_TYPE_CLICK_SMS);
							else 
								if(link.startsWith("tel:"))
									report(def.getAdid(), ACTION_TYPE_CLICK_CALL);
								else
									report(def.getAdid(), ACTION_TYPE_CLICK_WEB);
							 
						} else {
							// Stops ad rotation while the chooser is open. Dismissing the chooser
							// resumes it.
							pauseManager();
							//show dialog with list of links to click
							new LinkChooserDialog(getContext(), def) {
								@Override
								public void onTermsOpenClicked(int adid, String link) {
									report(adid, ACTION_TYPE_TERMS_CLICKED);
									openLink(link);
								}

								@Override
								public void onCallClicked(AdDefinition def) {
									report(def.getAdid(), ACTION_TYPE_CLICK_CALL);
								}

								@Override
								public void onSMSClicked(AdDefinition def) {
									report(def.getAdid(), ACTION_TYPE_CLICK_SMS);
								}

								@Override
								public void onWWWClicked(AdDefinition def) {
									report(def.getAdid(), ACTION_TYPE_CLICK_WEB);
								}

								@Override
								public void onDissmisClicked() {
									//restart thread without any reports
									resumeManager();

								}


								@Override
								public void onLinkTermsAccepted(int adId, String link) {
									report(adId, ACTION_TYPE_TERMS_ACCEPT);
									openLink(link);
								}

								@Override
								public void onLinkTermsCancelled(int adId) {
									report(adId, ACTION_TYPE_TERMS_REJECTED);
								}

								@Override
								public void onLinkTermsNoNeeded(int adId) {
									report(adId, ACTION_TYPE_TERMS_NONEEDED);
								}

								@Override
								public void onLinkTermsNotFound(int adId) {
									report(adId, ACTION_TYPE_TERMS_NOTFOUND);
								}

							}.show();
						}
					}
				}
			}

			@Override
			public void onAdDisplayed(AdDefinition def) {
				if(def!=null){
					report(def.getAdid(), ACTION_TYPE_DISPLAY);

				}
				if(slide_in_anim==null)
					adview.setVisibility(VISIBLE);
				else 
					adview.startAnimation(slide_in_anim);

				if(adSpaceListener!=null)
					adSpaceListener.onAdDisplayed();
			}


			@Override
			public void onAdFailedToDisplay() {
				if(adSpaceListener!=null)
					adSpaceListener.onAdFailedToLoad();
			}



		};
		//create ad manager
		manager = new AdManager(getContext(), viewId){

			@Override
			public void onAdFailedToLoad() {
				if(adSpaceListener!=null)
					adSpaceListener.onAdFailedToLoad();
			}

			@Override
			public void onUpdateAd(AdDefinition def) {
				updateAd(def);	
			}
		};

		addView(adview);
		// Syncing happens only when an active network exists at construction time.
		if(isNetworkAvaiable(getContext()))
			new Updater().sync(getContext(), viewId);
	}

	private String loadString(Context mContext, String tag, String resDesc, boolean showLog){
		try{
			// For an unknown name, getIdentifier returns 0. getString(0) then throws
			// NotFoundException, which makes the result "".
			return mContext.getString(mContext.getResources().getIdentifier(tag, "string",mContext.getPackageName()));
		}catch(Resources.NotFoundException ex){
			if(showLog)Log.d("Offline AdSDK", resDesc);
			return "";
		}
	}

	/**
	 * Shared between the UI callbacks and the save thread. It is touched only inside synchronized
	 * methods, apart from validateReports, which runs under saveReports' lock.
	 */
	private ArrayList<Report> reports = new ArrayList<Report>();
	private synchronized void report(int adid, String action){

		// The timestamp recorded here is what validateReports measures against SHORTCLICK_TIMEOUT.
		reports.add(new Report(-1, viewId, adid, action, System.currentTimeMillis()));
	}

	private synchronized void saveReports(){
		if(reports.size()>0){
			validateReports();
			// Database and network work runs off the calling thread. The runnable drains the list
			// itself through getReports.
			new Thread(new SaveReportsRunnable()).start();
		}
	}

	private void validateReports(){
		long now = System.currentTimeMillis();
		for(Report r : reports){
			// Example: a CLICK_WEB report made at 10000 ms and saved at 12000 ms is 2000 ms old,
			// which is under 3000, so it becomes SHORT_CLICK_WEB. Under the same condition,
			// TERMS_NO_NEEDED becomes NONE.
			if(now - r.getTime() < SHORTCLICK_TIMEOUT){
				if(r.getAction().equals(ACTION_TYPE_CLICK_CALL))
					r.setAction(ACTION_TYPE_SHORTCLICK_CALL);
				else if(r.getAction().equals(ACTION_TYPE_CLICK_SMS))
					r.setAction(ACTION_TYPE_SHORTCLICK_SMS);
				else if(r.getAction().equals(ACTION_TYPE_CLICK_WEB))
					r.setAction(ACTION_TYPE_SHORTCLICK_WEB);
				else if(r.getAction().equals(ACTION_TYPE_TERMS_ACCEPT))
					r.setAction(ACTION_TYPE_TERMS_ACCEPT_SHORT);
				else if(r.getAction().equals(ACTION_TYPE_TERMS_NONEEDED))
					r.setAction(ACTION_TYPE_NONE);
			}
		}
	}

	private class SaveReportsRunnable implements Runnable {

		@Override
		public void run() {
			//insert reports to db
			DBConnector.InsertReports(getContext(), getReports());
			//try to send reports, if possible
			if(isNetworkAvaiable(getContext()))
				Reporter.sendReport(getContext());

		}
	}

	private class UpdateAdRunnable implements Runnable{
		private AdDefinition def;
		public UpdateAdRunnable(AdDefinition def) { this.def = def;}

		@Override
		public void run() {
			// Runs on the handler's thread, because the manager's callback may arrive elsewhere.
			adview.setAdDefinition(def);

		}

	}

	private void updateAd(AdDefinition ad){
		// A definition without an image counts as a failed load for the listener.
		if(adview==null || ad==null || ad.getImg()==null){
			if(adSpaceListener!=null) 
				adSpaceListener.onAdFailedToLoad();
		} else
			handler.post(new UpdateAdRunnable(ad));
	}

	/**
	 * Copying and clearing happen under one lock, so reports added afterwards go to the next save
	 * rather than being lost or saved twice.
	 */
	private synchronized Report[] getReports(){
		if(reports.size() > 0){
			Report[] out = new Report[reports.size()];
			reports.toArray(out);
			reports.clear();
			return out;
		}
		else return null;
	}

	private void openLink(String link){
		//If link is sms ad create sms with automatic body
		if(link.startsWith("sms:") && link.contains("?body=")){
			// The number is the text between "sms:" (four characters) and "?body=".
			String number = link.substring(4, link.indexOf("?body="));
			// The message text starts six characters after "?body=" is found, so "sms:123?body=Hi"
			// gives number "123" and body "Hi".
			String msg = link.substring(link.indexOf("?body=")).substring(6);

			Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:"+number));
			smsIntent.putExtra("sms_body", msg);
			getContext().startActivity(smsIntent);

		} else {
			//If link is other than sms link open it in browser
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			getContext().startActivity(browserIntent);
		}
	}

	/**
	 * Check internet connectivity
	 * @param context
	 * @return isConnected
	 */
	private boolean isNetworkAvaiable(Context context) 
	{ 
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
		// True whenever the system reports an active network. Its connected state is not consulted
		// here.
		if (activeNetwork != null) 
			return true;
		else 
			return false; 
	}
}
