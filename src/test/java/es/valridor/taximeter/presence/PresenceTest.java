/*
 * Runs PresenceService against the PresenceServer process that StandIns starts, and checks the
 * lines it prints. start logs a taxi in and starts the service with a Messenger whose main-looper
 * handler records the icons it is sent. fix feeds location fixes through the shadow
 * LocationManager. Each test waits on printed server lines or on icons. close in @After closes any
 * map and destroys the service, so the next test starts without them.
 */
package es.valridor.taximeter.presence;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import es.valridor.taximeter.MapScreen;
import es.valridor.taximeter.PopupNotification;
import es.valridor.taximeter.R;
import es.valridor.taximeter.StandIns;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

	/**
	 * Filled on the main looper, so entries only appear while StandIns.await or waitFor idle it.
	 */
	private final List<Integer> icons = new ArrayList<Integer>();
	private ServiceController<PresenceService> presence;
	private MapScreen screen;

	@After
	public void close() {
		if (screen != null) {
			screen.close();
		}
		if (presence != null) {
			presence.destroy();
		}
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowLocationManager locations() {
		return Shadows.shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
	}

	/** The service as the map starts it, with a messenger that keeps the icons it is told. */
	private PresenceService start(int taxi) throws Exception {
		MapScreen.login(taxi);
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == PresenceService.CHANGE_ICON_REQUIRED) {
					icons.add(msg.arg2);
				}
			}
		});
		Intent intent = new Intent(app(), PresenceService.class).putExtra(PresenceService.EXTRA_TAXI_ID, "" + taxi)
				.putExtra(PresenceService.EXTRA_MESSENGER, messenger);
		// Calls create, then startCommand with flags 0 and start id 1. The controller is kept so
		// close can destroy the service.
		presence = Robolectric.buildService(PresenceService.class, intent).create().startCommand(0, 1);
		return presence.get();
	}

	/**
	 * Advances the main looper 61 s before each fix so anything scheduled by then runs. The fix is
	 * then stamped with the clocks read after that advance, so it is not older than the looper's
	 * time.
	 */
	private static void fix(String provider, double lat, double lng) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locations().simulateLocation(l);
	}

	@Test
	public void theLinkAnnouncesTheTaxiReportsItsPositionAndTakesOffers() throws Exception {
		PresenceService service = start(501);
		// Taxi ids differ per test (501, 502, 503) because server lines are kept for the whole run
		// and these searches start at index 0.
		StandIns.waitFor("PresenceServer", 0, "\"CONNECTION\"", "\"taxiId\":\"501\"");
		StandIns.await(() -> icons.contains(android.R.drawable.presence_online));
		assertEquals(android.R.drawable.presence_online,
				PresenceAIDL.Stub.asInterface(service.onBind(new Intent(app(), PresenceService.class))).getActionBarIcon());
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fix(LocationManager.GPS_PROVIDER, 41.3800, 2.1700);
		// request turns "taxiId=501" into " taxiId=501,", so taxi 5010 cannot match; the fix
		// 41.3800,2.1700 is printed as 41.38,2.17.
		StandIns.request("/taxi/updateposition", "taxiId=501", "ll=41.38,2.17", "provider=gps");
		fix(LocationManager.NETWORK_PROVIDER, 41.3900, 2.1800);
		fix(LocationManager.GPS_PROVIDER, 41.4000, 2.1900);
		StandIns.request("/taxi/updateposition", "taxiId=501", "ll=41.4,2.19");
		// The network fix sent between the two GPS fixes must never reach the dispatch server as a
		// position update.
		assertEquals(0, StandIns.count(" taxiId=501,", "ll=41.39,2.18"));
		StandIns.command("PresenceServer", "send {\"action\":\"INFO\"}");
		StandIns.waitFor("PresenceServer", 0, "\"LOCATION\"", "\"latitude\" : 41.4,");
		String offer = StandIns.addService("taxi=501&address=A,1,08001,Barcelona,Spain");
		StandIns.command("PresenceServer", "send {\"action\":\"NEW_SERVICE\",\"service\":" + offer + "}");
		StandIns.await(() -> {
			Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return started != null && PopupNotification.class.getName().equals(started.getComponent().getClassName());
		});
		// Searching from the current size keeps earlier lines from satisfying the disconnect wait.
		int from = StandIns.lines("PresenceServer").size();
		presence.destroy();
		presence = null;
		StandIns.waitFor("PresenceServer", from, "disconnect taxi 501");
	}

	@Test
	public void aLostServerIsReportedAwayAndTheLinkComesBack() throws Exception {
		start(502);
		StandIns.waitFor("PresenceServer", 0, "\"CONNECTION\"", "\"taxiId\":\"502\"");
		StandIns.stop("PresenceServer");
		// Once the server process is gone, the service must report the away icon. After the
		// restart only lines from then on count, so the old CONNECTION line cannot satisfy the
		// wait.
		StandIns.await(() -> icons.contains(android.R.drawable.presence_away));
		int from = StandIns.lines("PresenceServer").size();
		StandIns.start("PresenceServer");
		StandIns.waitFor("PresenceServer", from, "\"CONNECTION\"", "\"taxiId\":\"502\"");
	}

	@Test
	public void withGpsOffTheMapAsksToTurnItOn() throws Exception {
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		screen = MapScreen.open(503);
		Intent started;
		do {
			// Drains started services, skipping any without a component, until the PresenceService
			// one, then starts it through MapScreen.presence.
			started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (started.getComponent() == null || !started.getComponent().getClassName().endsWith("PresenceService"));
		MapScreen.presence.withIntent(started).startCommand(0, 1);
		StandIns.await(() -> MapScreen.latestDialog() != null
				&& screen.activity.getString(R.string.toogle_gps_on).equals(MapScreen.message(MapScreen.latestDialog())));
	}
}
