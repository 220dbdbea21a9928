/*
 * Lists an ad's links as one button each. On a choice it closes, reports the link's kind and
 * applies that link's terms. A link with no terms is reported and opened at once. One with both a
 * terms image and a terms link is shown through a TermsDialog, whose callbacks are forwarded. Any
 * other case is only reported as terms not found.
 */
package com.rennenia.adsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rennenia.adsdk.R;
import com.rennenia.adsdk.dialog.TermsDialog;

public abstract class LinkChooserDialog extends AlertDialog {

	public LinkChooserDialog(Context context, final AdDefinition def) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		for(int i=0;i<def.getLinks().length;i++){
			final int index = i;
			final String link = def.getLinks()[i];
			Button button = new Button(context);
			// The label follows the link's prefix: tel: gives the call text, sms: the SMS text,
			// and anything else the web text. The click handler tests the same prefixes.
			button.setText(link.startsWith("tel:") ? R.string.adsdk_call : link.startsWith("sms:") ? R.string.adsdk_sms : R.string.adsdk_web);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The chooser closes before any callback runs, so a terms dialog shown below
					// appears on its own.
					dismiss();
					if(link.startsWith("tel:"))
						onCallClicked(def);
					else if(link.startsWith("sms:"))
						onSMSClicked(def);
					else
						onWWWClicked(def);

					//the same terms rules as a single link, for this link's index
					if(def.getTerms()[index]==-1){
						onLinkTermsNoNeeded(def.getAdid());
						// Only this branch opens the link here. After accepted terms, the link is
						// only handed to onLinkTermsAccepted.
						openLink(link);
					} else if(def.getTermsImgs()[index]!=null && !def.getTermsLinks()[index].equals("null")){
						new TermsDialog(getContext(), def.getAdid(), def.getTermsImgs()[index], link, def.getTermsLinks()[index]) {

							@Override
							public void onTermsClicked(int adId, String termsLink) {
								onTermsOpenClicked(adId, termsLink);
							}

							@Override
							public void onTermsAccepted(int adId, String link) {
								onLinkTermsAccepted(adId, link);
							}

							@Override
							public void onTermsCancelled(int adId) {
								onLinkTermsCancelled(adId);
							}
						}.show();
					} else
						onLinkTermsNotFound(def.getAdid());
				}
			});
			layout.addView(button);
		}

		setView(layout);
		// A null listener still lets the button close the dialog, since AlertDialog dismisses
		// after any button press.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.adsdk_close), (OnClickListener) null);
		//close button, back and a chosen link
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				onDissmisClicked();
			}
		});
	}

	private void openLink(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		//sms link with automatic body
		if(link.startsWith("sms:") && link.contains("?body=")){
			// For "sms:555?body=Go", substring(4, ...) takes "555" and the extra becomes "Go",
			// giving an SMS compose intent to smsto:555. A link without "?body=", such as one
			// ending in "?body", stays a plain view intent.
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + link.substring(4, link.indexOf("?body="))));
			intent.putExtra("sms_body", link.substring(link.indexOf("?body=") + 6));
		}
		getContext().startActivity(intent);
	}

	public abstract void onTermsOpenClicked(int adid, String link);

	public abstract void onCallClicked(AdDefinition def);

	public abstract void onSMSClicked(AdDefinition def);

	public abstract void onWWWClicked(AdDefinition def);

	public abstract void onDissmisClicked();

	public abstract void onLinkTermsAccepted(int adId, String link);

	public abstract void onLinkTermsCancelled(int adId);

	public abstract void onLinkTermsNoNeeded(int adId);

	public abstract void onLinkTermsNotFound(int adId);
}
