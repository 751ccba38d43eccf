/* Stand-in for Google Maps Android API v2 (not served here): a renderer, so it only keeps what the app gives it. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	/** The drawable resource, or 0 for a default marker of the given hue. */
	public final int resourceId;
	public final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}
}
