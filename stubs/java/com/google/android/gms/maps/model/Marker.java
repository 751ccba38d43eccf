/* Stand-in for Google Maps Android API v2 (not served here): a renderer, so it only keeps what the app gives it. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> owner;
	private final BitmapDescriptor icon;
	private LatLng position;
	private boolean visible;

	public Marker(MarkerOptions options, List<Marker> owner) {
		this.owner = owner;
		this.icon = options.icon;
		this.position = options.position;
		this.visible = options.visible;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setTitle(String title) {
	}

	public void remove() {
		owner.remove(this);
	}
}
