/*
 * Checks the incidence reports a driver sends from the map menu and the incidence markers drawn
 * around the taxi, using MapScreen against the StandIns servers. report picks a menu item and taps
 * a button in the dialog it opens. toast waits for a given toast and then clears it.
 * incidenceIcons lists the icons of every marker other than the taxi and the user.
 */
package es.valridor.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.android.gms.maps.model.Marker;

import es.valridor.taximeter.rest.IncidencesRestTask;
import es.valridor.taximeter.ui.IncidencesDialog;
import es.valridor.taximeter.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncidencesTest {

	private MapScreen screen;

	@After
	public void close() {
		// Closes the activity and destroys the presence service MapScreen.open created, so the
		// next test starts with neither.
		screen.close();
	}

	private void report(int menu, int button) {
		screen.select(menu);
		Dialog dialog = MapScreen.latestDialog();
		dialog.findViewById(button).performClick();
		// Every report button must close its dialog, whether or not anything is sent.
		assertFalse(dialog.isShowing());
	}

	private void toast(int text) throws Exception {
		String expected = screen.activity.getString(text);
		StandIns.await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		// Resetting keeps a later toast call from matching this same toast again.
		ShadowToast.reset();
	}

	@Test
	public void warningsAreSentWithTheirTypeAndPosition() throws Exception {
		screen = MapScreen.open(301);
		// This dialog is used before any position is known; the total of three /warning requests
		// checked below shows this tap sent none.
		IncidencesDialog unlocated = new IncidencesDialog(screen.activity, new IncidencesRestTask(screen.activity));
		unlocated.show();
		unlocated.findViewById(R.id.warnings_dialog_accident).performClick();
		assertFalse(unlocated.isShowing());
		screen.locate(39.4700, -0.3760);
		// Accident goes out as type=1 with the taxi's last location, 39.4700,-0.3760 written as
		// 39.47,-0.376.
		report(R.id.menu_warning, R.id.warnings_dialog_accident);
		StandIns.request("/warning", "taxiId=301", "type=1", "ll=39.47,-0.376");
		toast(R.string.incidence_sent);
		// Traffic is sent as type 3 and works as type 2.
		report(R.id.menu_warning, R.id.warnings_dialog_traffic);
		StandIns.request("/warning", "taxiId=301", "type=3");
		report(R.id.menu_warning, R.id.warnings_dialog_works);
		StandIns.request("/warning", "taxiId=301", "type=2");
		toast(R.string.incidence_sent);
		assertEquals(3, StandIns.count("> /warning {", "taxiId=301,"));
		// The server refuses taxi id 0, so the same tap now ends in the connectionr_error toast.
		Config.setTaxiId(screen.activity, 0);
		report(R.id.menu_warning, R.id.warnings_dialog_works);
		toast(R.string.connectionr_error);
	}

	@Test
	public void clientsWaitingAreReportedAsTypeFour() throws Exception {
		screen = MapScreen.open(302);
		screen.locate(37.3900, -5.9900);
		// The clients report goes to /clients, not /warning, yet below it is read back from
		// /incidences as type 4.
		report(R.id.menu_warning_clients, R.id.report_clients_button);
		StandIns.request("/clients", "taxiId=302", "ll=37.39,-5.99");
		toast(R.string.incidence_sent);
		// The query point is 0.0001° off the report, so the report is found as nearby rather than
		// by exact position.
		assertTrue(MapScreen.request("/incidences", "ll", "37.3901,-5.9901").contains("{\"type\":4,\"lat\":37.39,\"long\":-5.99}"));
	}

	private List<Integer> incidenceIcons() {
		List<Integer> icons = new ArrayList<Integer>();
		for (Marker m : screen.map.getMarkers()) {
			int icon = m.getIcon().resourceId;
			// Taxi and user markers are left out so only incidence markers are counted.
			if (icon != R.drawable.poi_taxi && icon != R.drawable.poi_user) {
				icons.add(icon);
			}
		}
		return icons;
	}

	@Test
	public void incidencesAroundAreShownByTypeAndRefreshedAfter500m() throws Exception {
		// Three warnings are stored first: types 1 and 2 within about 270 m of where the taxi will
		// appear, and type 3 about 11 km north.
		MapScreen.login(303);
		MapScreen.request("/warning", "type", "1", "ll", "43.2600,-2.9300");
		MapScreen.request("/warning", "type", "2", "ll", "43.2620,-2.9350");
		MapScreen.request("/warning", "type", "3", "ll", "43.3600,-2.9300");
		screen = MapScreen.open(303);
		screen.locate(43.2610, -2.9320);
		// At 43.2610,-2.9320 only the two near warnings show, with the accident and works icons
		// for types 1 and 2.
		StandIns.await(() -> incidenceIcons().size() == 2);
		assertEquals(Arrays.asList(R.drawable.poi_accident, R.drawable.poi_works), incidenceIcons());
		// This first move is 0.002° of latitude, about 220 m; the next jump is about 11 km north,
		// after which only the type 3 warning, with the retention icon, is near.
		screen.locate(43.2630, -2.9320);
		screen.locate(43.3610, -2.9310);
		StandIns.await(() -> incidenceIcons().equals(Arrays.asList(R.drawable.poi_retention)));
		// Two lookups in all: the 220 m move adds none, and the 11 km one does.
		assertEquals(2, StandIns.count("> /incidences {", "taxiId=303,"));
	}
}
