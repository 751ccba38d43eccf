/*
 * Fetches a driving route between two points from the Google Directions XML web service and wraps
 * the parsed DOM in a Road. The four coordinates are formatted into the request URL, the response
 * body is parsed into a Document, and any exception during the request or parse is printed and
 * yields null.
 */
package es.valridor.taximeter.geo;

import android.location.Location;

import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;

public class RoadProvider {
	private static final String FULL_URI = "http://maps.googleapis.com/maps/api/directions/xml?origin=%f,%f&destination=%f,%f&sensor=false&units=metric&mode=driving";

	public static Road calcRoute(Location origen, Location destination) {
		Document doc = null;
		// Locale.US keeps the decimal separator a dot; a locale that uses a comma would produce an
		// unusable query.
		String uri = String.format(Locale.US, FULL_URI, origen.getLatitude(), origen.getLongitude(), destination.getLatitude(),
				destination.getLongitude());
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(uri);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			InputStream in = response.getEntity().getContent();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not expand entities coming from the remote document
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the response stream with its connection
			httpClient.getConnectionManager().shutdown();
		}
		// Callers must handle null, which is returned whenever the request or parsing threw.
		return doc == null ? null : new Road(doc);
	}
}
