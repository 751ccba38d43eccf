/*
 * Each public call builds a fresh BTRestTask, adds the location plus any extra parameters, and
 * executes it against a server path. The callback runs later and forwards the outcome to whichever
 * listener is set at that moment. report and reportClients turn a zero result code into true for
 * incidenceReported, and they log an analytics event with the taxi id as soon as the request is
 * started. refresh parses the returned incidences array into Location objects and hands them to
 * incidencesList.
 */
package es.valridor.taximeter.rest;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;

import es.valridor.tasks.EmptyRestTaskListener;
import es.valridor.taximeter.util.BTRestTask;
import es.valridor.taximeter.util.Config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends incidence reports and fetches nearby ones; results reach the listener set through
 * setListener.
 */
public class IncidencesRestTask {

	/**
	 * Type codes are sent as strings in the "type" parameter, and refresh reads the type back from
	 * the server as an int.
	 */
	public  static final String ACCIDENT = "1";

	public  static final String WORK = "2";

	public  static final String TRAFFIC = "3";

	public  static final String CLIENTS = "4";

	private Context context;
	/**
	 * Callbacks read this field when they complete, not when the request starts, so after clear
	 * any pending results are discarded.
	 */
	private IncidencesListener listener;

	public IncidencesRestTask(Context context) {
		listener = null;
		this.context = context;
	}

	public void setListener(IncidencesListener listener) {
		this.listener = listener;
	}

	public void clear() {
		listener = null;
	}

	/**
	 *
	 * @param type see ACCIDENT, WORK, TRAFFIC
	 */
	public void report(Location l, String type) {
		BTRestTask rt = new BTRestTask(new EmptyRestTaskListener() {
			@Override
			public void onPostExecute(int result, JSONObject jsonBody) {

				// Only a zero result code counts as success; any other code reports false.
				boolean r = result == 0;

				if(listener!=null)
					listener.incidenceReported(r);
			}
		}, context);


		rt.addParameter(l);
		rt.addParameter("type", type);
		rt.execute("/warning");
		//FB Statistics
		AppEventsLogger logger = AppEventsLogger.newLogger(context);
		Bundle parameters = new Bundle();
		// The event is logged whatever the request's outcome, since it runs right after execute
		// and not in the callback.
		parameters.putString("taxiID", Config.getTaxiId(context));
		logger.logEvent("Warning", parameters);
		logger.flush();
	}

	public void reportClients(Location l) {
		BTRestTask rt = new BTRestTask(new EmptyRestTaskListener() {
			@Override
			public void onPostExecute(int result, JSONObject jsonBody) {

				boolean r = result == 0;

				if(listener!=null)
					listener.incidenceReported(r);
			}
		}, context);


		rt.addParameter(l);
		rt.execute("/clients");

		//FB Statistics
		AppEventsLogger logger = AppEventsLogger.newLogger(context);
		Bundle parameters = new Bundle();
		parameters.putString("taxiID", Config.getTaxiId(context));
		logger.logEvent("Report client", parameters);
		logger.flush();
	}

	public void refresh(Location l) {
		BTRestTask rt = new BTRestTask(new EmptyRestTaskListener() {
			@Override
			public void onPostExecute(int result, JSONObject jsonBody) {

				List<Location> incidencesList = new ArrayList<Location>();
				JSONArray incidences;
				JSONObject incident;
				// A nonzero result or a missing body ends here without any listener call, so a
				// failed refresh is silent.
				if (result == 0 && jsonBody != null) {
					incidences = null;
					// A missing or non-array "incidences" key leaves incidences null, which also
					// skips the listener.
					try {
						incidences = jsonBody.getJSONArray("incidences");
					} catch (Exception e) {
					}
					if (incidences != null) {
						for (int i = 0; i < incidences.length(); i++) {
							// An entry lacking type, lat or long is skipped by the empty catch,
							// and the remaining entries are still delivered.
							try {
								incident = incidences.getJSONObject(i);
								int incidentType = incident.getInt("type");
								double lat = incident.getDouble("lat");
								double lng = incident.getDouble("long");
								// The incidence type travels in the Location's provider name; for
								// example, type 2 becomes provider "2".
								Location l = new Location(Integer.toString(incidentType));
								l.setLatitude(lat);
								l.setLongitude(lng);
								incidencesList.add(l);
								Log.d("BT", " INCIDENT >> lat: " + l);
							} catch (Throwable thr) {}
						}
						// This call fires even with an empty list when the array holds no usable
						// entries.
						if (listener != null)
							listener.incidencesList(incidencesList);
					}
				}
			}
		}, context);

		rt.addParameter(l);
		rt.addParameter("request", "1");
		rt.execute("/incidences");
	}

}
