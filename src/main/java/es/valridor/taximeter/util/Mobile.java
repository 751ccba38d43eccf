/*
 * Saves the last map position and camera state to the default shared preferences and rebuilds a
 * LocationContext from them later. Values are stored as strings and parsed back, and keys that are
 * missing read as "0".
 */
package es.valridor.taximeter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;

import es.valridor.taximeter.geo.LocationContext;

public class Mobile {

	private static final String ZERO = "0";

	/**
	 * lc must not be null, since isValid is called on it first; when it is not valid nothing is
	 * written, though commit still runs.
	 */
	public static void saveContext(LocationContext lc, GoogleMap map,
			Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		if (lc.isValid()) {
			if (lc != null) {
				editor.putString("m_lat", Double.toString(lc.location.getLatitude()));
				editor.putString("m_lng", Double.toString(lc.location.getLongitude()));
			}
			if (map != null) {
				editor.putString("m_tilt",
						Float.toString(map.getCameraPosition().tilt));
				editor.putString("m_zoom",
						Float.toString(map.getCameraPosition().zoom));
			}
		}
		editor.commit();
	}

	/**
	 * On a fresh install every key is missing, so updateLocation gets latitude, longitude and zoom
	 * of 0. If any value fails to parse, the rest are skipped and the context is returned partly
	 * set; for example an unparsable zoom leaves tilt unset and updateLocation is never called.
	 */
	public static LocationContext loadLocationContext(Context context) {
		LocationContext lc = new LocationContext();

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		try {
			double lat = Double.parseDouble(sp.getString("m_lat", ZERO));
			double lng = Double.parseDouble(sp.getString("m_lng", ZERO));
			float zoom = Float.parseFloat(sp.getString("m_zoom", ZERO));
			lc.tilt = Float.parseFloat(sp.getString("m_tilt", ZERO));
			lc.updateLocation(lat, lng, zoom);
		} catch (NumberFormatException e) {

		}
		return lc;
	}

}
