/*
 * Starts the StandIns servers, then asks RoadProvider.calcRoute for a route between two fixed
 * points. It expects more than two points, with the first and last matching origin and destination
 * within 1e-6.
 */
package es.valridor.taximeter.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import es.valridor.taximeter.StandIns;
import es.valridor.taximeter.util.BTUtil;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoadProviderTest {

	@Test
	public void aRouteRunsFromOriginToDestination() {
		StandIns.startServers();
		Location origin = BTUtil.toLocation(41.3870, 2.1700);
		Location destination = BTUtil.toLocation(41.4030, 2.1900);
		List<LatLng> points = RoadProvider.calcRoute(origin, destination).getDirection();
		assertTrue(points.size() > 2);
		assertEquals(41.3870, points.get(0).latitude, 1e-6);
		assertEquals(2.1700, points.get(0).longitude, 1e-6);
		assertEquals(41.4030, points.get(points.size() - 1).latitude, 1e-6);
		assertEquals(2.1900, points.get(points.size() - 1).longitude, 1e-6);
		// The same route is requested again under a Spanish locale, which writes decimals with a
		// comma, and must keep the same ends. The default locale is not restored afterwards.
		Locale.setDefault(new Locale("es", "ES"));
		points = RoadProvider.calcRoute(origin, destination).getDirection();
		assertEquals(41.3870, points.get(0).latitude, 1e-6);
		assertEquals(2.1900, points.get(points.size() - 1).longitude, 1e-6);
	}
}
