/*
 * Slides a view down into place from one of its own heights above, over 500 ms.
 */
package com.rennenia.adsdk.internal.anim;

import android.view.animation.TranslateAnimation;

public class TopSlideInAnim extends TranslateAnimation {

	public TopSlideInAnim() {
		super(RELATIVE_TO_SELF, 0, RELATIVE_TO_SELF, 0, RELATIVE_TO_SELF, -1, RELATIVE_TO_SELF, 0);
		setDuration(500);
	}
}
