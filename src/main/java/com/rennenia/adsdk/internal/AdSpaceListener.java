/*
 * Callbacks for an ad being displayed or failing to load.
 */
package com.rennenia.adsdk.internal;

public interface AdSpaceListener {

	public void onAdDisplayed();

	public void onAdFailedToLoad();
}
