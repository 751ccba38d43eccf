/* Stand-in for Google Maps Android API v2 (not served here): a renderer, so it only keeps what the app gives it. */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<CircleOptions> circles = new ArrayList<CircleOptions>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private boolean myLocationEnabled;
	private boolean trafficEnabled;
	private OnMyLocationChangeListener myLocationChangeListener;
	private OnMapClickListener mapClickListener;

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, markers);
		markers.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options);
		polylines.add(p);
		return p;
	}

	/**
	 * The returned Circle is empty and not tied to the stored copy, unlike the real one, which
	 * changes the drawn circle.
	 */
	public Circle addCircle(CircleOptions options) {
		CircleOptions copy = new CircleOptions().center(options.getCenter()).radius(options.getRadius())
				.fillColor(options.getFillColor()).strokeColor(options.getStrokeColor());
		circles.add(copy);
		return new Circle();
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		circles.clear();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
	}

	/**
	 * Moves the camera at once; the real map animates, so its camera reaches the target later.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	/**
	 * Only kept for getOnMyLocationChangeListener; this stub never calls it, unlike the real map,
	 * which calls it on each location fix.
	 */
	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** Read back by a run: what the map holds and whom it tells. */
	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public List<CircleOptions> getCircles() {
		return circles;
	}

	public OnMyLocationChangeListener getOnMyLocationChangeListener() {
		return myLocationChangeListener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return mapClickListener;
	}
}
