/* Stand-in for Google Maps Android API v2 (not served here): a renderer, so it only keeps what the app gives it. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	/** The drawable resource, or 0 for a default marker. */
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
