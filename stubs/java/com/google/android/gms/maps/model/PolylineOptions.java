/* Stand-in for Google Maps Android API v2 (not served here): a renderer, so it only keeps what the app gives it. */
package com.google.android.gms.maps.model;

public final class PolylineOptions {
	boolean visible = true;

	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions color(int color) {
		return this;
	}

	public PolylineOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}
}
