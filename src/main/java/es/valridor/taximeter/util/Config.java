/*
 * Holds the app's settings: server base URLs, location update thresholds and the registration
 * retry delay as constants, and the taxi id, demo flag and one pending service stored in the
 * default shared preferences so they survive restarts. The hash and the GCM registration id live
 * only in static fields, so they start empty again in each new process. The demo flag decides
 * which base URL getUrlBase() returns, which is how server requests reach the development server.
 */
package es.valridor.taximeter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import es.valridor.taximeter.geo.Service;

import org.json.JSONObject;

public class Config {
	private static final String URL_BASE = "https://service.example/m/app/121";
	private static final String URL_BASE_DEV = "https://dev-service.example/m/app/121";
	/**
	 * Units are meters for the distance and milliseconds for the times: 60000 is one minute and
	 * 15*60000 is fifteen minutes.
	 */
	private static final float LOCATION_MIN_DISTANCE = 100f;
	private static final long LOCATION_MIN_TIME = 60000L;
	private static final long LOCATION_MIN_TIME_BACKGROUND = 15*60000L;
	private static final long RETRY_REGISTRY_DELAY = 30000; // 30 segundos

	private static final String TAXI_ID_PARAM = "TAXIID";

	/**
	 * Matches what getTaxiId returns for a stored id of 0, so an unset id and a null context
	 * compare equal.
	 */
	public static final String EMPTY_TAXIID = "0";
	
	/**
	 * Fallback when the package version cannot be read or the context is null.
	 */
	private static final String APP_VERSION="24";

	private static String hash = "";

	private static String gcmRegistrationId = "";

	private static final String DEMO_MODE_PREFS = "DEMO_MODE_PREFS";

	private static final String PENDING_PRERESERVED_SERVICE = "PENDING_PRERESERVED_SERVICE";

	public static String getUrlBase(Context context) {
		String r = URL_BASE;

		// A null context always gives the production URL.
		if (context != null && isDemo(context)) {
			r = URL_BASE_DEV;
		}

		return r;
	}

	public static long getRetryRegistrationDelay() {
		return RETRY_REGISTRY_DELAY;
	}

	public static float getLocationMinDistance() {
		return LOCATION_MIN_DISTANCE;
	}

	public static long getLocationMinTime() {
		return LOCATION_MIN_TIME;
	}
	
	public static long getLocationMinTimeInBackground() {
		return LOCATION_MIN_TIME_BACKGROUND;
	}
	
	public static String getTaxiId(Context ctx) {
		if (ctx != null) {
			// A taxi id never stored reads as 0 and is returned as "0".
			int taxiId = PreferenceManager.getDefaultSharedPreferences(ctx)
					.getInt(TAXI_ID_PARAM, 0);
			return Integer.toString(taxiId);
		} else {
			return EMPTY_TAXIID;
		}
	}

	public static void setTaxiId(Context ctx, int taxiId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(TAXI_ID_PARAM, taxiId);
		// commit writes synchronously, so the new id can be read back at once.
		editor.commit();
	}

	public static String getHash() {
		return hash;
	}

	public static void setHash(String hash) {
		Config.hash = hash;
	}

	public static String getGCMRegistrationId() {
		return gcmRegistrationId;
	}

	public static void setGCMRegistrationId(String gcmRegistrationId) {
		Config.gcmRegistrationId = gcmRegistrationId;
	}

	public static boolean isDemo(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(DEMO_MODE_PREFS, false);
	}

	public static void setDemo(Context context, boolean b) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(DEMO_MODE_PREFS, b).commit();
	}

	/**
	 * Returns the installed version code as text, falling back to APP_VERSION on any error.
	 */
	public static String getAppVersion(Context context) {
		if (context != null) {
			try {
				return Integer.toString(context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0).versionCode);
			} catch (Exception e) {
			}
		}
		return APP_VERSION;
	}

	public static boolean preferVoice() {
		return false;
	}

	/**
	 * The service is saved as its store() JSON text; passing null removes the stored entry.
	 */
	public static void setPendingService(Context context, Service pushService) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (pushService != null) {
			sp.edit()
					.putString(PENDING_PRERESERVED_SERVICE,
							pushService.store().toString()).commit();
		} else {
			sp.edit().remove(PENDING_PRERESERVED_SERVICE).commit();
		}
	}

	/**
	 * Any exception while reading or parsing, or a load that returns false, gives null.
	 */
	public static Service getPendingService(Context context) {
		try {
			String serviceJson = PreferenceManager.getDefaultSharedPreferences(
					context).getString(PENDING_PRERESERVED_SERVICE, null);
			Service service = new Service();
			if (service.load(new JSONObject(serviceJson))) {
				return service;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
