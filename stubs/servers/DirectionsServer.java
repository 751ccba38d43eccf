/*
 * Stand-in for Google's directions service (not to be had here): HTTP on 127.0.0.1:80 at
 * /maps/api/directions/xml. It answers in Google's XML shape a route computed from the origin and
 * destination asked for: along the meridian of the origin, then along the parallel of the
 * destination, in steps of at most about one kilometre.
 * Run: java -cp target/test-classes DirectionsServer
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DirectionsServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.createContext("/maps/api/directions/xml", DirectionsServer::handle);
		server.start();
		System.out.println("= directions stand-in listening on 127.0.0.1:80");
	}

	static void handle(HttpExchange ex) {
		try {
			String origin = null, destination = null;
			// Only "lat,lng" pairs are understood. A request without origin or destination fails
			// and the exchange closes with no reply, where Google answers with a status such as
			// INVALID_REQUEST.
			for (String pair : ex.getRequestURI().getQuery().split("&")) {
				if (pair.startsWith("origin=")) {
					origin = pair.substring(7);
				} else if (pair.startsWith("destination=")) {
					destination = pair.substring(12);
				}
			}
			String body = route(parse(origin), parse(destination));
			System.out.println("> directions " + origin + " -> " + destination);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
			ex.sendResponseHeaders(200, bytes.length);
			OutputStream os = ex.getResponseBody();
			os.write(bytes);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	static double[] parse(String latLng) {
		String[] parts = latLng.split(",");
		return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
	}

	static String route(double[] from, double[] to) {
		List<double[]> points = new ArrayList<double[]>();
		points.add(from);
		double[] corner = { to[0], from[1] };
		for (double[][] leg : new double[][][] { { from, corner }, { corner, to } }) {
			int n = Math.max(1, (int) Math.ceil(Math.max(Math.abs(leg[1][0] - leg[0][0]), Math.abs(leg[1][1] - leg[0][1])) / 0.01));
			for (int i = 1; i <= n; i++) {
				points.add(new double[] { leg[0][0] + (leg[1][0] - leg[0][0]) * i / n, leg[0][1] + (leg[1][1] - leg[0][1]) * i / n });
			}
		}
		// Each step carries only its travel mode and its start and end points; Google's answers
		// also give distance, duration, instructions and encoded polylines.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n <status>OK</status>\n <route>\n  <leg>\n");
		for (int i = 1; i < points.size(); i++) {
			sb.append("   <step>\n    <travel_mode>DRIVING</travel_mode>\n").append(location("start_location", points.get(i - 1)))
					.append(location("end_location", points.get(i))).append("   </step>\n");
		}
		return sb.append("  </leg>\n </route>\n</DirectionsResponse>\n").toString();
	}

	static String location(String name, double[] p) {
		return String.format(Locale.US, "    <%s>\n     <lat>%.7f</lat>\n     <lng>%.7f</lng>\n    </%s>\n", name, p[0], p[1], name);
	}
}
