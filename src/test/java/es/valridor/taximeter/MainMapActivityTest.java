package es.valridor.taximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import es.valridor.taximeter.core.StatusManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainMapActivityTest {

	private MapScreen screen;

	@After
	public void close() {
		if (screen != null) {
			screen.close();
		}
	}

	static int background(View v) {
		return Shadows.shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void comesUpWithMapMenuAndFreeStatus() throws Exception {
		screen = MapScreen.open(200);
		assertTrue(screen.activity.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
		assertEquals(9, screen.menu.size());
		assertEquals(R.drawable.taxi_free, background(screen.activity.findViewById(R.id.map_position)));
		assertTrue(screen.map.isTrafficEnabled() && screen.map.isMyLocationEnabled());
		assertEquals(View.INVISIBLE, screen.activity.findViewById(R.id.content_layout).getVisibility());
	}

	@Test
	public void adoptsTheAssignedServiceAndDrawsItsRoute() throws Exception {
		MapScreen.login(201);
		MapScreen.savedPosition(41.3870, 2.1700);
		String id = MapScreen.reservationId(StandIns.addService(
				"taxi=201&address=Carrer+de+Mallorca,401,08013,Barcelona,Spain&name=Ana+Soler&phone=600111222&lat=41.4036&lng=2.1744"));
		MapScreen.request("/service/accept", "reservationId", id);
		screen = MapScreen.open(201);
		StandIns.await(() -> StatusManager.instance().getStatus() == 3 && screen.map.getPolylines().get(0).isVisible());
		assertEquals("Carrer de Mallorca 401", screen.text(R.id.map_pickupAddress));
		assertEquals("Barcelona", screen.text(R.id.map_city));
		assertEquals("Ana Soler", screen.text(R.id.map_clientName));
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.content_layout).getVisibility());
		Marker client = screen.map.getMarkers().get(0);
		assertTrue(client.isVisible());
		assertEquals(41.4036, client.getPosition().latitude, 1e-6);
		List<LatLng> route = screen.map.getPolylines().get(0).getPoints();
		assertEquals(41.3870, route.get(0).latitude, 1e-6);
		assertEquals(2.1744, route.get(route.size() - 1).longitude, 1e-6);
		LatLng camera = screen.map.getCameraPosition().target;
		assertEquals((41.3870 + 41.4036) / 2, camera.latitude, 1e-6);
		assertEquals(R.drawable.taxi_hired, background(screen.activity.findViewById(R.id.map_position)));
	}
}
