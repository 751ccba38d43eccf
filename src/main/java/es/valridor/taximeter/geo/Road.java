/*
 * Builds a route from a Directions XML answer by walking its step elements in document order. The
 * first step gives its start_location and its end_location, and each later step gives only its
 * end_location. So n steps give n+1 points, and a document with no steps gives an empty list.
 */
package es.valridor.taximeter.geo;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A route from a Directions XML answer: the start of its first step, then the end of each step.
 */
public class Road {

	private ArrayList<LatLng> direction = new ArrayList<LatLng>();

	public Road(Document doc) {
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			if (i == 0) {
				direction.add(point(step, "start_location"));
			}
			direction.add(point(step, "end_location"));
		}
	}

	private static LatLng point(Element step, String name) {
		Element location = (Element) step.getElementsByTagName(name).item(0);
		return new LatLng(Double.parseDouble(text(location, "lat")), Double.parseDouble(text(location, "lng")));
	}

	private static String text(Element parent, String name) {
		// Takes the first descendant with this tag anywhere under parent, trimmed; if the tag is
		// missing, item(0) is null and the call throws.
		return parent.getElementsByTagName(name).item(0).getTextContent().trim();
	}

	/**
	 * Returns the list the constructor filled, not a copy, so a caller's changes show in this
	 * Road.
	 */
	public ArrayList<LatLng> getDirection() {
		return direction;
	}
}
