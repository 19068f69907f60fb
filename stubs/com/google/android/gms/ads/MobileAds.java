/*
 * Stand-in for Google Mobile Ads, which cannot be had here: only the members SuecaMain calls.
 * No ad is fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	/**
	 * Does nothing here, unlike Google Mobile Ads, where initialize starts the SDK.
	 */
	public static void initialize(Context context, String applicationCode) {
	}
}
