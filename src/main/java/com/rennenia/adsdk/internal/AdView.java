/*
 * Image view that shows an ad's banner and passes the shown ad back when it is tapped.
 */
package com.rennenia.adsdk.internal;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public abstract class AdView extends ImageView {

	//definition on show, handed to onAdClicked on a tap
	private AdDefinition def;

	public AdView(Context context) {
		super(context);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onAdClicked(def);
			}
		});
	}

	/**
	 * A null definition, or one without an image, fires onAdFailedToDisplay and keeps the previous
	 * ad, so a later tap still reports that ad. Before any successful call, a tap passes null.
	 */
	public void setAdDefinition(AdDefinition def) {
		if(def==null || def.getImg()==null){
			onAdFailedToDisplay();
			return;
		}
		this.def = def;
		setImageBitmap(def.getImg());
		onAdDisplayed(def);
	}

	public abstract void onAdClicked(AdDefinition def);

	public abstract void onAdDisplayed(AdDefinition def);

	public abstract void onAdFailedToDisplay();
}
