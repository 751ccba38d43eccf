/*
 * Filters location fixes from Android's LocationManager and forwards the accepted ones to the
 * server and to PresenceThread. onLocationChanged drops network fixes while GPS is on and has
 * reported within two minutes. It also drops fixes closer than minDistance to the last accepted
 * one, and otherwise asks isBetterLocation, unless ten minutes have passed since the last
 * successful send, which forces acceptance. Accepted fixes become lastLocation and are posted to
 * /taxi/updateposition; if the post fails, lastLocation rolls back to prevLocation. The provider
 * callbacks track GPS availability, and fixes can be drawn as coloured markers when a map is set.
 */
package es.valridor.taximeter.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import es.valridor.tasks.EmptyRestTaskListener;
import es.valridor.taximeter.presence.PresenceThread;
import es.valridor.taximeter.util.BTRestTask;
import es.valridor.taximeter.util.Config;

import org.json.JSONObject;

public class TimedLocationListener implements LocationListener {
	private static final long TWO_MINUTES = 1000 * 60 * 2;
	private static final long ONE_MINUTE = 1000 * 60;
	private static final long TEN_MINUTES = 1000 * 60 * 10;
	private static final long FIVE_MINUTES = 1000 * 60 * 5;

	private Context context;
	private Location lastLocation = null;
	private Location prevLocation;
	/**
	 * Metres; fixes nearer than this to lastLocation are skipped unless an update is forced.
	 */
	private float minDistance = 0;
	private long lastPositionTime = 0;
	/**
	 * Wall-clock time of the latest GPS fix; 0 means none yet or GPS lost.
	 */
	private long lastGpsPosition = 0;
	private String provider;
	private boolean isGpsOn = false;

	GoogleMap map = null;

	public TimedLocationListener(float minDistance, GoogleMap map) {
		this.minDistance = minDistance;
		this.map = map;
	}

	
	public TimedLocationListener(GoogleMap map) {
		this(0, map);
	}

	
	/**
	 * Only this constructor sets context, which Config.isDemo and the REST task receive; map is
	 * null, so no markers are drawn.
	 */
	public TimedLocationListener(Context context) {
		this(0, null);
		this.context = context; 
	}

	public void setMinDistance(float d) {
		this.minDistance = d;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	private void addMarker(Location l, float color) {
		if (map != null) {
			MarkerOptions mo = new MarkerOptions();
			mo.icon(BitmapDescriptorFactory.defaultMarker(color));
			mo.anchor(0.5f, 1.0f);
			Marker m = map.addMarker(mo.position(new LatLng(l.getLatitude(), l.getLongitude())));
			m.setTitle(l.getProvider());
		}
	}

	private void addMarker(Location l) {
		if (map != null) {
			if (isGps(l)) {
				addMarker(l, BitmapDescriptorFactory.HUE_GREEN);
			} else if (isNetwork(l)) {
				addMarker(l, BitmapDescriptorFactory.HUE_YELLOW);
			} else {
				addMarker(l, BitmapDescriptorFactory.HUE_RED);
			}
		}
	}

	private void callUpdatePosition(final Location l) {
		// Sent fixes are always drawn yellow, whatever their provider.
		addMarker(l, BitmapDescriptorFactory.HUE_YELLOW);
		BTRestTask rt = new BTRestTask(new EmptyRestTaskListener() {
			@Override
			public void onPostExecute(int result, JSONObject response) {
				if (result == 0) {
					// Success commits the fix: it becomes the rollback point and restarts the
					// ten-minute forced-update timer.
					prevLocation = lastLocation;
					lastPositionTime = System.currentTimeMillis();
					Log.e("LocationListener", "## SENT: <" + l.getLatitude() + "," + l.getLongitude() + ">");
				} else {
					// On failure lastLocation returns to the last fix the server acknowledged, so
					// the next fix is compared with that one.
					lastLocation = prevLocation;
				}
			}
		}, context);
		// A copy is sent so the provider override does not alter the Location held in
		// lastLocation.
		Location sent = new Location(l);
		if (provider != null)
			sent.setProvider(provider);
		rt.addParameter(sent);
		rt.execute("/taxi/updateposition");
	}

	private boolean isGps(Location l) {
		return l.getProvider().equals(LocationManager.GPS_PROVIDER);
	}

	private boolean isNetwork(Location l) {
		return l.getProvider().equals(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new one
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean r = true;
		if (currentBestLocation != null) {
			if (location == null) {
				r = false;
			} else if (isGps(location) && isNetwork(currentBestLocation)) {
				// A GPS fix always replaces a network one
				r = true;
			} else if ((location.getLatitude() == currentBestLocation.getLatitude()) && (location.getLongitude() == currentBestLocation.getLongitude())) {
				r = false;
			} else {
				long timeDelta = location.getTime() - currentBestLocation.getTime();
				// Any positive time difference counts as newer.
				boolean isSignificantlyNewer = timeDelta > 0;
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());

				// Si la accuracy es mayor que 1000 metros con 5 minutos es suficiente, sino, con un minuto.
				long thresholdOfNewness = (location.getAccuracy() > 1000) ? FIVE_MINUTES : ONE_MINUTE;

				if (timeDelta > thresholdOfNewness) {
					return true;
				} else if (timeDelta < -thresholdOfNewness) {
					r = false;
				} else if (location.hasAccuracy() && accuracyDelta < 0) {
					r = true;
				} else if (isSignificantlyNewer && accuracyDelta == 0) {
					r = true;
				} else if (isSignificantlyNewer && accuracyDelta < 200) {
					if (location.getProvider() == null) {
						r = currentBestLocation.getProvider() == null;
					} else {
						// Check if the old and new location are from the same
						// provider
						r = location.getProvider().equals(currentBestLocation.getProvider());
					}
				} else {
					r = false;
				}
			}
		}
		return r;

	}

	@Override
	public void onLocationChanged(final Location location) {
		boolean demo = Config.isDemo(context);
		if (demo) {
			Log.d("LocationListener", "LOCATION (" + location.getProvider() + "\ttime: "
					+ (System.currentTimeMillis() - location.getTime()));
		}
		boolean betterLocation;
		if (isGps(location)) {
			lastGpsPosition = System.currentTimeMillis();
		}
		// While GPS is on and has produced a fix within two minutes, network fixes are only drawn,
		// never sent.
		if ((isGpsOn) && (isNetwork(location)) && (System.currentTimeMillis() - lastGpsPosition < TWO_MINUTES)) {
			Log.w("LocationListener", "\tKO by deltaTime");
			addMarker(location);
		} else {
			// The fix's time is replaced by its receipt time, so isBetterLocation compares arrival
			// times rather than provider timestamps.
			location.setTime(System.currentTimeMillis());
			// Since lastPositionTime starts at 0, the first fix always forces an update, skipping
			// the distance check.
			boolean forceUpdate = System.currentTimeMillis() - this.lastPositionTime > TEN_MINUTES;

			if ((lastLocation != null) && (!forceUpdate)) {
				float distance = lastLocation.distanceTo(location);
				if (demo)
					Log.d("LocationListener", "\tdistance = " + distance + " (" + minDistance + ")");
				if (distance < minDistance) {
					if (demo)
						Log.w("LocationListener", "\tKO");
					addMarker(location);
					return;
				}
			}

			betterLocation = (forceUpdate) ? true : isBetterLocation(location, this.lastLocation);
			if (demo)
				Log.w("LocationListener", "\tbetter? " + betterLocation + "\tforce? " + forceUpdate);
			if (betterLocation) {
				this.lastLocation = location;
				PresenceThread.getInstance().setLocation(location);
				callUpdatePosition(location);
			} else {
				addMarker(location);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.w("LocationListener", "onStatusChanged(" + provider + ", " + status + ", " + extras.getInt("satellites") + ")");
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			if (status == LocationProvider.AVAILABLE) {
				isGpsOn = true;
			} else {
				// A GPS status other than AVAILABLE clears the last-fix time so network fixes are
				// accepted again at once, while isGpsOn stays as it was.
				lastGpsPosition = 0;
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.w("LocationListener", "onProviderEnabled (" + provider + ")");
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			isGpsOn = true;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.w("LocationListener", "onProviderDisabled (" + provider + ")");
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			isGpsOn = false;
			// With GPS disabled, network fixes are no longer held back by the two-minute rule.
			lastGpsPosition = 0;
		}
	}

	/**
	 * Returns the last accepted fix, which may be one the server has not acknowledged yet.
	 */
	public Location getLocation() {
		return this.lastLocation;
	}
}
