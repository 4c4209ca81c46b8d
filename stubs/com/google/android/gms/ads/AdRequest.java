package com.google.android.gms.ads;

/**
 * Stand-in for the banner ad service's request, which cannot be had here.
 */
public class AdRequest {
	/**
	 * Google's builder takes options; this one has none.
	 */
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
