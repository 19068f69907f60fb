/*
 * Stand-in for Google Mobile Ads, which cannot be had here: only the members SuecaMain calls.
 * No ad is fetched or shown.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
