/*
 * Loads two reservations into one Service and checks that its location and address getters follow
 * the second load. It also checks that copy keeps status and ttl.
 */
package es.valridor.taximeter.geo;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	private static JSONObject reservation(long id, String address, double lat, double lng) throws Exception {
		return new JSONObject().put("reservationId", id).put("pickupAddress", address).put("pickupTime", "")
				.put("clientPhone", "600").put("clientName", "Ana").put("status", 3).put("ttl", 25)
				.put("lat", lat).put("lng", lng);
	}

	@Test
	public void aReloadShowsTheNewReservationAndACopyKeepsStatusAndTtl() throws Exception {
		Service s = new Service();
		s.load(reservation(1, "Carrer de Mallorca,401,08013,Barcelona,Spain", 41.4036, 2.1744));
		// Reading these after the first load means any getter that kept those first values would
		// fail the checks after the reload.
		s.getLocation();
		s.getHiddenAddress();
		s.getStreet();
		s.load(reservation(2, "Carrer Nou,5,17001,Girona,Spain", 41.9794, 2.8214));
		assertEquals(41.9794, s.getLocation().getLatitude(), 1e-9);
		// From "Carrer Nou,5,17001,Girona,Spain", the hidden address is street and city on two
		// lines, and getStreet gives street plus number.
		assertEquals("Carrer Nou\nGirona", s.getHiddenAddress());
		assertEquals("Carrer Nou 5", s.getStreet());
		Service copy = s.copy();
		assertEquals(3, copy.getStatus());
		assertEquals(25, copy.getTtl());
	}
}
