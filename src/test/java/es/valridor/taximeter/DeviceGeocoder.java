package es.valridor.taximeter;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder for every test (robolectric.properties): it finds what a test puts in
 * found, for any address. Robolectric's own shadow answers the synchronous call only by timing out.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

	public static final List<Address> found = new ArrayList<Address>();

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		return new ArrayList<Address>(found.subList(0, Math.min(maxResults, found.size())));
	}
}
