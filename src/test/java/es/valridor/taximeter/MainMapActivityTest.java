/*
 * Exercises MainMapActivity through MapScreen, which logs a taxi in, binds the presence service
 * and opens the map against the StandIns servers. Tests locate the taxi, select menu items and tap
 * the status button. They then check the requests DispatchServer logged, the status StatusManager
 * reports, the status button's drawable, the markers, polylines and camera, and the dialogs and
 * started intents.
 */
package es.valridor.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.preference.PreferenceManager;
import android.view.View;

import es.valridor.taximeter.geo.Service;
import es.valridor.taximeter.prereservations.AboutToStartDialog;
import es.valridor.taximeter.presence.PresenceService;
import es.valridor.taximeter.ui.KeypadDialog;
import es.valridor.taximeter.ui.TwoButtonDialog;
import es.valridor.taximeter.util.Config;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import es.valridor.taximeter.core.StatusManager;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainMapActivityTest {

	private MapScreen screen;

	@After
	public void close() {
		// A test can fail before assigning screen, so null is checked before closing.
		if (screen != null) {
			screen.close();
		}
	}

	@Test
	public void comesUpWithMapMenuAndFreeStatus() throws Exception {
		// No service is put in for taxi 200, so the screen opens free with the service panel
		// hidden.
		screen = MapScreen.open(200);
		assertTrue(screen.activity.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
		// The count is the items onCreateOptionsMenu inflates into MapScreen's MenuBuilder.
		assertEquals(9, screen.menu.size());
		assertEquals(R.drawable.taxi_free, screen.statusBackground());
		assertTrue(screen.map.isTrafficEnabled() && screen.map.isMyLocationEnabled());
		assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.content_layout).getVisibility());
	}

	/**
	 * Puts a service accepted by the taxi in the server, with the taxi's last position saved at
	 * 41.3870,2.1700. It then opens the map and waits until the service is adopted (status 3) and
	 * its route drawn, and returns the reservation id.
	 */
	private String openWithService(int taxi, String place) throws Exception {
		String id = MapScreen.accepted(taxi, place);
		screen = MapScreen.open(taxi).awaitRoute();
		return id;
	}

	@Test
	public void adoptsTheAssignedServiceAndDrawsItsRoute() throws Exception {
		// place adds explicit coordinates, so the client sits at 41.4036,2.1744 without geocoding.
		openWithService(201, "&lat=41.4036&lng=2.1744");
		// The stored address Carrer de Mallorca,401,08013,Barcelona,Spain shows as street and
		// number here, with the city in its own field.
		assertEquals("Carrer de Mallorca 401", screen.text(R.id.map_pickupAddress));
		assertEquals("Barcelona", screen.text(R.id.map_city));
		assertEquals("Ana Soler", screen.text(R.id.map_clientName));
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.content_layout).getVisibility());
		// Marker 0 is the client's; the taxi's is marker 1, as a later test reads it.
		Marker client = screen.map.getMarkers().get(0);
		assertTrue(client.isVisible());
		assertEquals(41.4036, client.getPosition().latitude, 1e-6);
		List<LatLng> route = screen.map.getPolylines().get(0).getPoints();
		// The route runs from the saved taxi position, latitude 41.3870, to the client, longitude
		// 2.1744.
		assertEquals(41.3870, route.get(0).latitude, 1e-6);
		assertEquals(2.1744, route.get(route.size() - 1).longitude, 1e-6);
		LatLng camera = screen.map.getCameraPosition().target;
		// The camera centres between taxi and client: (41.3870 + 41.4036) / 2 = 41.3953.
		assertEquals((41.3870 + 41.4036) / 2, camera.latitude, 1e-6);
		assertEquals(R.drawable.taxi_hired, screen.statusBackground());
	}

	@Test
	public void aServiceWithoutCoordinatesIsPlacedByItsAddress() throws Exception {
		Address found = new Address(Locale.getDefault());
		found.setLatitude(41.3874);
		found.setLongitude(2.1686);
		// An empty place leaves the service without lat and lng, so the map has to geocode its
		// address; DeviceGeocoder returns this one Address for any name.
		DeviceGeocoder.found.add(found);
		openWithService(209, "");
		// Cleared right after opening so later tests find no address unless they add one.
		DeviceGeocoder.found.clear();
		assertEquals(41.3874, screen.map.getMarkers().get(0).getPosition().latitude, 1e-6);
		assertEquals(2.1686, screen.map.getMarkers().get(0).getPosition().longitude, 1e-6);
	}

	@Test
	public void anUnassignedServiceShowsTheAlert() throws Exception {
		MapScreen.login(202);
		// The service is accepted and then cancelled through DispatchServer's cancel command
		// before the map opens.
		String id = MapScreen.reservationId(StandIns.addService("taxi=202&address=A,1,08001,Barcelona,Spain&lat=41.4&lng=2.17"));
		MapScreen.request("/service/accept", "reservationId", id);
		StandIns.command("DispatchServer", "cancel id=" + id);
		screen = MapScreen.open(202);
		StandIns.await(() -> MapScreen.latestAlert() != null);
		assertEquals(screen.activity.getString(R.string.service_not_assigned), MapScreen.message(MapScreen.latestAlert()));
		// The status stays at 1, the same value the declined street start below leaves.
		assertEquals(1, StatusManager.instance().getStatus());
	}

	private void clickStatus() {
		screen.activity.findViewById(R.id.map_position).performClick();
	}

	@Test
	public void aStreetServiceStartsAndEndsWithTheKeypadAmount() throws Exception {
		// With pref_show_keypad on, ending the street service asks for the amount on a
		// KeypadDialog.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_show_keypad", true).commit();
		screen = MapScreen.open(203);
		screen.locate(41.3870, 2.1700);
		clickStatus();
		// Tapping the status button while free first asks for confirmation.
		assertTrue(MapScreen.latestDialog() instanceof TwoButtonDialog);
		// The dialog is left unanswered; after seven seconds of looper time the service starts
		// anyway, with status 302 and start_street_service sent with the located position.
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		StandIns.await(() -> StatusManager.instance().getStatus() == 302);
		StandIns.request("/taxi/start_street_service", "taxiId=203", "ll=41.387,2.17");
		assertEquals(R.drawable.taxi_onservice, screen.statusBackground());
		clickStatus();
		Dialog keypad = MapScreen.latestDialog();
		assertTrue(keypad instanceof KeypadDialog);
		// Tapping the keys with ids 1, 2, 5 and then -100 must end the service with import=1.25
		// sent.
		for (int key : new int[] { 1, 2, 5, -100 }) {
			keypad.findViewById(key).performClick();
		}
		StandIns.await(() -> StatusManager.instance().getStatus() == 1);
		StandIns.request("/taxi/end_street_service", "taxiId=203", "import=1.25", "ll=41.387,2.17");
		// Ending returns the status to 1 and the button to taxi_free.
		assertEquals(R.drawable.taxi_free, screen.statusBackground());
	}

	@Test
	public void aCancelledStartSendsNothingAndARefusedEndKeepsTheStatus() throws Exception {
		screen = MapScreen.open(204);
		clickStatus();
		// The ko button declines, and idling the same seven seconds must then start nothing.
		MapScreen.latestDialog().findViewById(R.id.popup_ko_btn).performClick();
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		assertEquals(1, StatusManager.instance().getStatus());
		// Sets status 302 directly without any request, as the count below confirms.
		StatusManager.instance().startStreetService();
		clickStatus();
		// The end is refused: the alert shows connectionr_error and the status stays 302.
		StandIns.await(() -> MapScreen.latestAlert() != null);
		assertEquals(screen.activity.getString(R.string.connectionr_error), MapScreen.message(MapScreen.latestAlert()));
		assertEquals(302, StatusManager.instance().getStatus());
		// Neither the declined dialog nor startStreetService sent a start request for this taxi.
		assertEquals(0, StandIns.count("start_street_service", "taxiId=204"));
	}

	@Test
	public void aDispatchedServiceIsPickedUpEndedAndThePendingOneOffered() throws Exception {
		String id = openWithService(205, "&lat=41.4036&lng=2.1744");
		clickStatus();
		// With a dispatched service, the confirmed tap is the pickup: status 2 and /service/pickup
		// with the saved position and the reservation id.
		MapScreen.latestDialog().findViewById(R.id.popup_ok_btn).performClick();
		StandIns.await(() -> StatusManager.instance().getStatus() == 2);
		StandIns.request("/service/pickup", "ll=41.387,2.17", "reservationId=" + id);
		assertEquals(R.drawable.taxi_onservice, screen.statusBackground());
		Service pending = new Service();
		// A prereserved service, built from the server's JSON, is kept as pending before the end.
		pending.load(new JSONObject(StandIns.addService("taxi=205&prereserved=1&address=B,2,08002,Barcelona,Spain&time=18:30")));
		Config.setPendingService(screen.activity, pending);
		// With pref_show_keypad not set, the end is sent with import=0.0.
		clickStatus();
		StandIns.await(() -> StatusManager.instance().getStatus() == 1);
		StandIns.request("/service/end", "import=0.0", "ll=41.387,2.17", "reservationId=" + id);
		assertEquals(screen.activity.getString(R.string.service_finished), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.content_layout).getVisibility());
		// Ending offers the pending service: AboutToStartDialog starts with it under
		// SERVICE_PARCELABLE_OBJECT, and the stored pending service is cleared.
		Intent offered = Shadows.shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(AboutToStartDialog.class.getName(), offered.getComponent().getClassName());
		assertEquals(pending.getReservationId(), ((Service) offered.getParcelableExtra("SERVICE_PARCELABLE_OBJECT")).getReservationId());
		assertNull(Config.getPendingService(screen.activity));
	}

	@Test
	public void callsAndNavigatesToTheClient() throws Exception {
		openWithService(206, "&lat=41.4036&lng=2.1744");
		// Drops any intents already recorded, so the next one read is the one the click starts.
		Shadows.shadowOf(screen.activity).clearNextStartedActivities();
		screen.activity.findViewById(R.id.ab_call).performClick();
		// Calling reports /taxi/calling with the taxi position and the client's phone.
		StandIns.request("/taxi/calling", "taxiId=206", "ll=41.387,2.17", "phone=600111222");
		Intent dial = Shadows.shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:600111222", dial.getDataString());
		screen.activity.findViewById(R.id.ab_navigate).performClick();
		Intent navigate = Shadows.shadowOf(screen.activity).getNextStartedActivity();
		// The navigation query is the service's address URL-encoded, with spaces as + and commas
		// as %2C.
		assertEquals("google.navigation:q=Carrer+de+Mallorca%2C401%2C08013%2CBarcelona%2CSpain", navigate.getDataString());
	}

	@Test
	public void followsTheTaxiUntilTheMapIsTappedAndRemembersWhereItWas() throws Exception {
		screen = MapScreen.open(207);
		// While the map follows the taxi, each fix moves the camera onto it.
		screen.locate(41.3800, 2.1700);
		assertEquals(41.3800, screen.map.getCameraPosition().target.latitude, 1e-9);
		screen.locate(41.3900, 2.1800);
		assertEquals(41.3900, screen.map.getCameraPosition().target.latitude, 1e-9);
		// Moving north-east from the first fix gives a non-zero bearing.
		assertTrue(screen.map.getCameraPosition().bearing > 0);
		Marker taxi = screen.map.getMarkers().get(1);
		assertTrue(taxi.isVisible());
		assertEquals(2.1800, taxi.getPosition().longitude, 1e-9);
		// A map tap stops following: the next fix moves the taxi marker but not the camera.
		screen.map.getOnMapClickListener().onMapClick(new LatLng(41.0, 2.0));
		screen.locate(41.4000, 2.1900);
		assertEquals(41.3900, screen.map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(41.4000, taxi.getPosition().latitude, 1e-9);
		// The my-location item centres the camera on the taxi again.
		screen.select(R.id.menu_mylocation);
		assertEquals(41.4000, screen.map.getCameraPosition().target.latitude, 1e-9);
		// Reopening the map for the same taxi after closing it restores the last camera target,
		// 41.4000,2.1900.
		screen.close();
		screen = MapScreen.open(207);
		assertEquals(41.4000, screen.map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(2.1900, screen.map.getCameraPosition().target.longitude, 1e-9);
	}

	@Test
	public void exitGoesOfflineOnlyWhenConfirmed() throws Exception {
		screen = MapScreen.open(208);
		screen.locate(41.3800, 2.1700);
		screen.select(R.id.menu_exit);
		((AlertDialog) MapScreen.latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button leaves the map open.
		assertFalse(screen.activity.isFinishing());
		screen.select(R.id.menu_exit);
		((AlertDialog) MapScreen.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button finishes the activity, reports status=3 with the last position and
		// stops PresenceService.
		StandIns.await(screen.activity::isFinishing);
		StandIns.request("/taxi/updateposition", "taxiId=208", "ll=41.38,2.17", "status=3");
		assertEquals(PresenceService.class.getName(),
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aRefusedExitFinishesAtOnceAndRetriesTenSecondsLater() throws Exception {
		screen = MapScreen.open(209);
		// The server refuses taxi id 0, so the offline report fails.
		Config.setTaxiId(screen.activity, 0);
		screen.select(R.id.menu_exit);
		// Log lines written before this point are ignored when looking for the report.
		int from = StandIns.lines("DispatchServer").size();
		long start = System.currentTimeMillis();
		((AlertDialog) MapScreen.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIns.await(screen.activity::isFinishing);
		// The activity finishes well inside ten seconds instead of waiting for a report to
		// succeed.
		assertTrue(System.currentTimeMillis() - start < 10000);
		String refused = StandIns.waitFor("DispatchServer", from, "> /taxi/updateposition {", " taxiId=0,", "status=3");
		// The retry is looked for only after the refused request's line, so the same line cannot
		// match twice.
		int after = StandIns.lines("DispatchServer").indexOf(refused) + 1;
		// Ten seconds of looper time must send the same report again.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		StandIns.waitFor("DispatchServer", after, "> /taxi/updateposition {", " taxiId=0,", "status=3");
	}
}
