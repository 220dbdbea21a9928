/*
 * Holds one ad as read from storage: its id, banner image and the links a tap can open. Per-link
 * terms data sits in parallel arrays indexed like links. The getters hand out the stored arrays
 * themselves, so changes a caller makes show through.
 */
package com.rennenia.adsdk.internal;

import android.graphics.Bitmap;

public class AdDefinition {

	private int adid;
	private Bitmap img;
	private String[] links;
	//-1 means no terms for the link of the same index
	private int[] terms;
	/**
	 * A null entry means no stored image for that link's terms.
	 */
	private Bitmap[] termsImgs;
	//"null" means no terms link
	private String[] termsLinks;

	public AdDefinition(int adid, Bitmap img, String[] links, int[] terms, Bitmap[] termsImgs, String[] termsLinks) {
		this.adid = adid;
		this.img = img;
		this.links = links;
		this.terms = terms;
		this.termsImgs = termsImgs;
		this.termsLinks = termsLinks;
	}

	public int getAdid() { return adid; }

	public Bitmap getImg() { return img; }

	public String[] getLinks() { return links; }

	public int[] getTerms() { return terms; }

	public Bitmap[] getTermsImgs() { return termsImgs; }

	public String[] getTermsLinks() { return termsLinks; }
}
