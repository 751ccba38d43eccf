/*
 * Keeps the last known map position and zoom and builds Google Maps camera updates from it. Both
 * updateLocation overloads copy coordinates into one reused Location object, created on first use,
 * and the zoom overload also clamps zoom to the 13–18 range. bearingTo uses the stored position to
 * work out a bearing when an incoming fix reports none.
 */
package es.valridor.taximeter.geo;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

public class LocationContext {
	public static final float MAX_ZOOM = 18.0f;
	public static final float MIN_ZOOM = 13.0f;
	private static final float MIN_METERS_TO_BEARING = 5f;
	public static final float DEFAULT_ZOOM = MAX_ZOOM - 2.f;

	private double lat = 0;
	private double lng = 0;
	public float tilt = 0;
	public float zoom = 0;
	public Location location = null;

	public void updateLocation(Location loc) {
		if (loc != null) {
			this.lat = loc.getLatitude();
			this.lng = loc.getLongitude();
			if (this.location == null)
				this.location = new Location(loc.getProvider());
			this.location.setLatitude(lat);
			this.location.setLongitude(lng);
		}
	}

	public void updateLocation(double lat, double lng, float zoom) {
		this.lat = lat;
		this.lng = lng;
		this.zoom = filterZoom(zoom);
		if (this.location == null)
			this.location = new Location("own");
		this.location.setLatitude(lat);
		this.location.setLongitude(lng);
	}

	public boolean isValid() {
		// A position exactly on latitude 0 or longitude 0 counts as invalid, as does one never
		// set.
		return (this.location != null & (lat != 0) & (lng != 0));
	}

	public CameraUpdate getCameraUpdate() {
		CameraUpdate update;
		update = CameraUpdateFactory.newLatLng(new LatLng(this.lat, this.lng));
		return update;
	}

	public CameraUpdate getCameraUpdateWithZoom(float zoom) {
		return CameraUpdateFactory.newLatLngZoom(new LatLng(this.lat, this.lng), zoom);
	}

	public float bearingTo(Location loc) {
		float bearing = loc.getBearing();
		// Only when the fix reports bearing 0 and lies more than 5 m from the stored position is
		// the bearing computed between the two points; otherwise the reported value, possibly 0,
		// is returned.
		if ((bearing == 0) && (isValid()) && (this.location.distanceTo(loc) > MIN_METERS_TO_BEARING)) {
			bearing = this.location.bearingTo(loc);
		}
		return bearing;
	}

	public static float filterZoom(float zoom) {
		// Example: 20 becomes 18, 10 becomes 13 and 15 stays 15.
		return Math.min(Math.max(zoom, MIN_ZOOM), MAX_ZOOM);
	}

}
