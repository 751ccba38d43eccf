/* Stand-in for Google Maps Android API v2 (not served here): a renderer, so it only keeps what the app gives it. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private List<LatLng> points = new ArrayList<LatLng>();
	private boolean visible;

	public Polyline(PolylineOptions options) {
		this.visible = options.visible;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
