/*
 * Shows a terms image with accept and cancel buttons for one ad link and turns the user's choice
 * into three callbacks. Tapping the image reports the terms link and leaves the dialog open.
 * Accept reports the ad id and the link. Cancel and the back key both go through cancel() and
 * reach onTermsCancelled.
 */
package com.rennenia.adsdk.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.rennenia.adsdk.R;

public abstract class TermsDialog extends AlertDialog {

	public TermsDialog(Context context, final int adId, Bitmap termsImg, final String link, final String termsLink) {
		super(context);
		ImageView terms = new ImageView(context);
		terms.setImageBitmap(termsImg);
		terms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onTermsClicked(adId, termsLink);
			}
		});
		setView(terms);
		// AlertDialog dismisses itself after this listener without cancelling, so an accepted
		// dialog never reaches onTermsCancelled.
		setButton(BUTTON_POSITIVE, context.getString(R.string.adsdk_accept), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onTermsAccepted(adId, link);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.adsdk_cancel), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel();
			}
		});
		//cancel button and back
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				onTermsCancelled(adId);
			}
		});
	}

	public abstract void onTermsClicked(int adId, String termsLink);

	public abstract void onTermsAccepted(int adId, String link);

	public abstract void onTermsCancelled(int adId);
}
