/*
 * Opens each screen reachable from the map's menu and checks what it shows and sends, with data
 * seeded through the same REST calls the app makes against the StandIns servers. open selects a
 * menu item, checks that the started intent names the expected activity and builds that activity
 * from it. carry takes a service from accept to pickup to end. rowText and awaitRows read through
 * the HeaderViewListAdapter that wraps each list's rows.
 */
package es.valridor.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;

import es.valridor.taximeter.core.Preferences;
import es.valridor.taximeter.prereservations.PendingReservationsList;
import es.valridor.taximeter.util.Config;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	private MapScreen screen;

	@After
	public void close() {
		// Every test assigns screen before its first assertion, so close uses it unchecked.
		screen.close();
	}

	/** The screen the map's menu item opens. */
	private <T extends Activity> T open(int item, Class<T> type) {
		// The activity is built from the very intent the map started, so it gets whatever extras
		// the map put in.
		screen.select(item);
		Intent intent = Shadows.shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A service of taxi carried from start to end, with its amount. */
	private static void carry(String address, String start, String end, String amount) throws Exception {
		// The taxi is the one MapScreen.login last stored in Config; the start and end positions
		// and the amount go with the pickup and end requests.
		String id = MapScreen.reservationId(StandIns.addService("taxi=" + Config.getTaxiId(RuntimeEnvironment.getApplication())
				+ "&address=" + address + "&name=Client"));
		MapScreen.request("/service/accept", "reservationId", id);
		MapScreen.request("/service/pickup", "reservationId", id, "ll", start);
		MapScreen.request("/service/end", "reservationId", id, "ll", end, "import", amount);
	}

	private static String rowText(ListView list, int position, int view) {
		// Unwraps the header adapter and builds the row with no view to reuse.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return ((TextView) adapter.getView(position, null, list).findViewById(view)).getText().toString();
	}

	private static ListView awaitRows(Activity list, int rows) throws Exception {
		ListView view = ((ListActivity) list).getListView();
		// Rows arrive asynchronously, so the count is polled until it matches.
		StandIns.await(() -> ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter().getCount() == rows);
		return view;
	}

	@Test
	public void pendingPrereservationsAreListedAndCalled() throws Exception {
		MapScreen.login(601);
		// A prereservation accepted by taxi 601.
		String id = MapScreen.reservationId(StandIns.addService("taxi=601&prereserved=1&address=A,1,08001,Barcelona,Spain&name=Eva&phone=611&time=18:30"));
		MapScreen.request("/service/prereservation_accept", "reservationId", id);
		// A second prereservation, never accepted, must be left out: the wait below is for exactly
		// one row.
		StandIns.addService("taxi=601&prereserved=1&address=B,2,08002,Barcelona,Spain");
		screen = MapScreen.open(601);
		PendingReservationsList list = open(R.id.menu_myPrereservations, PendingReservationsList.class);
		ListView rows = awaitRows(list, 1);
		assertEquals(list.getString(R.string.pending_reservation_title), ((TextView) list.findViewById(R.id.list_title)).getText().toString());
		// The row's address label shows the first field of the stored address and the city on two
		// lines.
		assertEquals("A\nBarcelona", rowText(rows, 0, R.id.pickup_address_label));
		assertEquals("Eva", rowText(rows, 0, R.id.client_label));
		assertEquals("18:30", rowText(rows, 0, R.id.address_time_label));
		View row = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getView(0, null, rows);
		// The row's call button reports /taxi/calling with the client's phone and dials tel:611.
		row.findViewById(R.id.call_client).performClick();
		StandIns.request("/taxi/calling", "taxiId=601", "phone=611");
		assertEquals("tel:611", Shadows.shadowOf(list).getNextStartedActivity().getDataString());
		// The server refuses the list request for taxi id 0, so a freshly built list must stay
		// empty once the answer has settled.
		Config.setTaxiId(list, 0);
		PendingReservationsList refused = Robolectric.buildActivity(PendingReservationsList.class).setup().get();
		StandIns.request("/prereservations/list", "taxiId=0");
		MapScreen.settle();
		assertEquals(0, ((HeaderViewListAdapter) refused.getListView().getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void myServicesAreListedNewestFirst() throws Exception {
		MapScreen.login(602);
		// Each carry is accepted, picked up and ended in turn, First before Second.
		carry("First,1,08001,Barcelona,Spain", "41.38,2.17", "41.39,2.18", "10");
		carry("Second,2,08002,Barcelona,Spain", "41.40,2.17", "41.41,2.18", "12");
		screen = MapScreen.open(602);
		MyServicesListActivity list = open(R.id.menu_myServices, MyServicesListActivity.class);
		ListView rows = awaitRows(list, 2);
		assertEquals(list.getString(R.string.my_services_title), ((TextView) list.findViewById(R.id.list_title)).getText().toString());
		// Second, carried last, is row 0.
		assertEquals("Second\nBarcelona", rowText(rows, 0, R.id.pickup_address_label));
		assertEquals("First\nBarcelona", rowText(rows, 1, R.id.pickup_address_label));
	}

	@Test
	public void theInformationTableShowsFiguresAndWhereServicesRan() throws Exception {
		MapScreen.login(603);
		carry("First,1,08001,Barcelona,Spain", "41.38,2.17", "41.39,2.18", "12.5");
		carry("Second,2,08002,Barcelona,Spain", "41.40,2.17", "41.41,2.18", "7.5");
		// A street service for the same taxi, with amount 4, adds a third service without a
		// reservation.
		MapScreen.request("/taxi/start_street_service", "ll", "41.42,2.17");
		MapScreen.request("/taxi/end_street_service", "ll", "41.43,2.18", "import", "4");
		screen = MapScreen.open(603);
		InformationTableActivity table = open(R.id.menu_InformationTable, InformationTableActivity.class);
		GoogleMap map = ((SupportMapFragment) table.getSupportFragmentManager().findFragmentById(R.id.map_info)).getMap();
		// Waits for a day count of 3 and for six circles, a start and an end for each of the three
		// services.
		StandIns.await(() -> "3".equals(text(table, R.id.dayRowLabelServices)) && map.getCircles().size() == 6);
		assertEquals("Services", text(table, R.id.columnsLabelTotalServices));
		// 12.5 + 7.5 + 4 = 24 for the year, shown with two decimals.
		assertEquals("24.00", text(table, R.id.yearRowLabelAmount));
		// The week's amount per service is 24 / 3 = 8.00.
		assertEquals("8.00", text(table, R.id.weekRowLabelAmountServices));
		List<CircleOptions> circles = map.getCircles();
		assertEquals(41.38, circles.get(0).getCenter().latitude, 1e-5);
		// Circle 0 is First's start at 41.38 and circle 1 its end at 41.39, drawn with different
		// stroke colours.
		assertEquals(0xffff0000, circles.get(0).getStrokeColor());
		assertEquals(41.39, circles.get(1).getCenter().latitude, 1e-5);
		assertEquals(0xff00ff00, circles.get(1).getStrokeColor());
		// The camera centres on the span of all six points: latitudes 41.38 to 41.43 give 41.405.
		assertEquals(41.405, map.getCameraPosition().target.latitude, 1e-5);
		table.findViewById(R.id.button_month).performClick();
		// The month button asks again with interval=m.
		StandIns.request("/taxi/historical_service_positions", "taxiId=603", "interval=m");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void preferencesAreKeptWhereTheAppReadsThem() throws Exception {
		screen = MapScreen.open(604);
		Preferences prefs = open(R.id.menu_preferences, Preferences.class);
		// These are the keys the app reads; aStreetServiceStartsAndEndsWithTheKeypadAmount sets
		// pref_show_keypad in the same default preferences.
		CheckBoxPreference keypad = (CheckBoxPreference) prefs.findPreference("pref_show_keypad");
		CheckBoxPreference elite = (CheckBoxPreference) prefs.findPreference("pref_elite");
		keypad.setChecked(true);
		elite.setChecked(true);
		// Checking a box writes straight through to the default shared preferences.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("pref_show_keypad", false));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("pref_elite", false));
	}

	@Test
	public void sharingOffersTheRecommendation() throws Exception {
		screen = MapScreen.open(605);
		screen.select(R.id.menu_share);
		// Sharing starts a chooser that wraps the share intent, whose subject and body come from
		// recommend_subject and recommend_body.
		Intent chooser = Shadows.shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(screen.activity.getString(R.string.recommend_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(screen.activity.getString(R.string.recommend_body), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
