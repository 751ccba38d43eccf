package es.valridor.taximeter;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import es.valridor.taximeter.core.StatusManager;
import es.valridor.taximeter.presence.PresenceService;
import es.valridor.taximeter.util.BTRestTask;
import es.valridor.taximeter.util.BTUtil;
import es.valridor.taximeter.util.Config;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The map screen as a logged-in driver has it, with the stand-ins running; the menu is the one the
 * activity inflates.
 */
public final class MapScreen {
	public final ActivityController<MainMapActivity> controller;
	public final MainMapActivity activity;
	public final GoogleMap map;
	public final MenuBuilder menu;
	/** The presence service the map binds, created as the platform does. */
	public static ServiceController<PresenceService> presence;

	private MapScreen(ActivityController<MainMapActivity> controller) {
		this.controller = controller;
		activity = controller.get();
		map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
	}

	/** Logs taxi in (as LoginActivity keeps it), clears what earlier runs left, opens the map. */
	public static MapScreen open(int taxi) throws Exception {
		login(taxi);
		int from = StandIns.lines("DispatchServer").size();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, PresenceService.class);
		presence = Robolectric.buildService(PresenceService.class, intent).create();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PresenceService.class),
				presence.get().onBind(intent));
		MapScreen screen = new MapScreen(Robolectric.buildActivity(MainMapActivity.class).setup());
		StandIns.waitFor("DispatchServer", "/taxi/status", from);
		settle();
		return screen;
	}

	public static void login(int taxi) throws Exception {
		StandIns.startServers();
		Config.setTaxiId(RuntimeEnvironment.getApplication(), taxi);
		Field current = MainMapActivity.class.getDeclaredField("currentService");
		current.setAccessible(true);
		current.set(null, null);
		StatusManager.instance().free();
	}

	/** A service put into the stand-in for taxi and accepted by it, the taxi last seen nearby. */
	public static String accepted(int taxi, String place) throws Exception {
		login(taxi);
		savedPosition(41.3870, 2.1700);
		String id = reservationId(StandIns.addService("taxi=" + taxi
				+ "&address=Carrer+de+Mallorca,401,08013,Barcelona,Spain&name=Ana+Soler&phone=600111222" + place));
		request("/service/accept", "reservationId", id);
		return id;
	}

	/** Waits until the map has adopted the accepted service and drawn its route. */
	public MapScreen awaitRoute() throws Exception {
		StandIns.await(() -> StatusManager.instance().getStatus() == 3 && map.getPolylines().get(0).isVisible());
		return this;
	}

	/** Keeps a position as a previous run of the map does on destroy. */
	public static void savedPosition(double lat, double lng) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("m_lat", Double.toString(lat)).putString("m_lng", Double.toString(lng))
				.putString("m_zoom", "15").commit();
	}

	/** Sends a request as the app does and waits for the stand-in's answer. */
	public static String request(String file, String... params) throws Exception {
		int from = StandIns.lines("DispatchServer").size();
		BTRestTask rt = new BTRestTask(RuntimeEnvironment.getApplication());
		for (int i = 0; i < params.length; i += 2) {
			rt.addParameter(params[i], params[i + 1]);
		}
		rt.execute(file);
		String line = StandIns.waitFor("DispatchServer", file, from);
		settle();
		return line;
	}

	public static String reservationId(String serviceJson) throws Exception {
		return Long.toString(new org.json.JSONObject(serviceJson).getLong("reservationId"));
	}

	/** Lets answers already on their way reach the main looper. */
	public static void settle() throws Exception {
		final long until = System.currentTimeMillis() + 500;
		StandIns.await(() -> System.currentTimeMillis() > until);
	}

	public void locate(double lat, double lng) {
		Location l = BTUtil.toLocation(lat, lng);
		l.setProvider("gps");
		map.getOnMyLocationChangeListener().onMyLocationChange(l);
	}

	/** The drawable behind the status button. */
	public int statusBackground() {
		return Shadows.shadowOf(activity.findViewById(R.id.map_position).getBackground()).getCreatedFromResId();
	}

	public void select(int item) {
		activity.onOptionsItemSelected(menu.findItem(item));
	}

	public String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The latest dialog when it is an alert, not a request's "Please wait…". */
	public static AlertDialog latestAlert() {
		Dialog d = latestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) ? (AlertDialog) d : null;
	}

	public static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	public void close() {
		controller.pause().stop().destroy();
		presence.destroy();
	}
}
