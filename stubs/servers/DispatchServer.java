/*
 * Stand-in for the dispatch server behind Config.getUrlBase (not to be had here). HTTPS on
 * 127.0.0.1:443 for both of the code's host names; its state lives in memory and is built from the
 * requests it gets. Every answer is {"error": N, "response": ...}. It prints one line per request.
 * Its one extra: a line on standard input "add taxi=T&prereserved=0|1&address=...&name=...&
 * phone=...&time=...&lat=...&lng=...&ttl=..." puts a service offered to taxi T into it and prints
 * "= <service JSON>"; "cancel id=N" cancels service N.
 * Run: java -cp target/test-classes DispatchServer <keystore.p12> <password>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DispatchServer {
	static final String BASE = "/m/app/121";
	static final int BAD_SIGNATURE = 99, REFUSED = 1, NOT_OFFERED = 150, NOT_ASSIGNED = 151, NO_SERVICE = 160;
	static final long DAY = 24 * 3600 * 1000L;
	/** The taxi id of a driver who has not logged in: refused everywhere but at login. */
	static final String NO_TAXI = "0";

	static class Service {
		long id;
		String taxi, address, name, phone, time;
		Double lat, lng;
		int ttl = 40;
		boolean prereserved, street;
		/** 0 offered, 1 prereservation accepted, 2 accepted, 4 picked up, 5 ended, 6 rejected, 7 cancelled. */
		int status;
		double amount;
		double[] start, end;
		long endTime;
	}

	static final Map<String, Integer> users = new LinkedHashMap<String, Integer>();
	static final List<Service> services = new ArrayList<Service>();
	static final List<double[]> incidences = new ArrayList<double[]>();
	static long nextId = 1000;

	public static void main(String[] args) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(args[0]), args[1].toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, args[1].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", DispatchServer::handle);
		server.start();
		System.out.println("= dispatch stand-in listening on 127.0.0.1:443");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("add ")) {
				synchronized (DispatchServer.class) {
					System.out.println("= " + json(add(params(line.substring(4)))));
				}
			} else if (line.startsWith("cancel ")) {
				synchronized (DispatchServer.class) {
					find(params(line.substring(7)).get("id")).status = 7;
					System.out.println("= cancelled");
				}
			}
		}
		System.exit(0);
	}

	static Service add(Map<String, String> p) {
		Service s = new Service();
		s.id = ++nextId;
		s.taxi = p.get("taxi");
		s.prereserved = "1".equals(p.get("prereserved"));
		s.address = p.getOrDefault("address", "");
		s.name = p.getOrDefault("name", "");
		s.phone = p.getOrDefault("phone", "");
		s.time = p.getOrDefault("time", "");
		s.lat = p.containsKey("lat") ? Double.valueOf(p.get("lat")) : null;
		s.lng = p.containsKey("lng") ? Double.valueOf(p.get("lng")) : null;
		s.ttl = Integer.parseInt(p.getOrDefault("ttl", "40"));
		services.add(s);
		return s;
	}

	static void handle(HttpExchange ex) {
		String answer;
		try {
			String raw = ex.getRequestURI().getRawPath().substring(BASE.length());
			String query = ex.getRequestURI().getRawQuery();
			String signed = raw + (query == null ? "" : "?" + query);
			Map<String, String> p = params(query == null ? "" : query);
			synchronized (DispatchServer.class) {
				if (!md5(signed + "&YOUR_SIGNING_SALT").equals(ex.getRequestHeaders().getFirst("x-btmd5"))) {
					answer = error(BAD_SIGNATURE);
				} else {
					answer = answer(raw, p);
				}
				System.out.println("> " + raw + " " + new TreeMap<String, String>(p) + " -> " + answer);
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	static String answer(String path, Map<String, String> p) {
		String taxi = p.get("taxiId");
		double[] ll = latLng(p.get("ll"));
		Service s = find(p.get("reservationId"));
		if (NO_TAXI.equals(taxi) && !path.equals("/taxi/login")) {
			return error(REFUSED);
		}
		switch (path) {
		case "/taxi/login": {
			String user = p.getOrDefault("user", ""), password = p.getOrDefault("password", "");
			if (user.isEmpty() || password.isEmpty()) {
				return error(REFUSED);
			}
			if (!users.containsKey(user)) {
				users.put(user, users.size() + 1);
			}
			return ok("{\"taxiId\":" + users.get(user) + ",\"hash\":" + q(UUID.randomUUID().toString()) + "}");
		}
		case "/taxi/status": {
			for (Service c : services) {
				if (taxi.equals(c.taxi) && !c.street && c.status == 2) {
					return ok("{\"service\":" + json(c) + "}");
				}
				if (taxi.equals(c.taxi) && !c.street && c.status == 7) {
					c.taxi = null;
					return error(NOT_ASSIGNED);
				}
			}
			return ok("{}");
		}
		case "/service/accept":
			if (s == null || !taxi.equals(s.taxi) || !(s.status == 0 || s.prereserved && s.status == 1)) {
				return error(NOT_OFFERED);
			}
			s.status = 2;
			return ok("{\"status\":2,\"reservationId\":" + s.id + "}");
		case "/service/prereservation_accept":
			if (s == null || !taxi.equals(s.taxi) || !s.prereserved || s.status != 0) {
				return error(NOT_OFFERED);
			}
			s.status = 1;
			return ok("{\"status\":1}");
		case "/service/reject":
			if (s == null || !taxi.equals(s.taxi)) {
				return error(NOT_OFFERED);
			}
			s.status = 6;
			return ok("{}");
		case "/service/pickup":
			if (s == null || !taxi.equals(s.taxi) || s.status != 2) {
				return error(NOT_ASSIGNED);
			}
			s.status = 4;
			s.start = ll != null ? ll : s.lat == null ? null : new double[] { s.lat, s.lng };
			return ok("{}");
		case "/service/end":
			if (s == null || !taxi.equals(s.taxi) || (s.status != 2 && s.status != 4)) {
				return error(NOT_ASSIGNED);
			}
			end(s, p, ll);
			return ok("{}");
		case "/taxi/start_street_service": {
			Service street = new Service();
			street.id = ++nextId;
			street.taxi = taxi;
			street.street = true;
			street.status = 4;
			street.start = ll;
			services.add(street);
			return ok("{\"reservationId\":" + street.id + "}");
		}
		case "/taxi/end_street_service":
			for (Service c : services) {
				if (c.street && taxi.equals(c.taxi) && c.status == 4) {
					end(c, p, ll);
					return ok("{}");
				}
			}
			return error(NO_SERVICE);
		case "/warning":
		case "/clients":
			if (ll == null) {
				return error(REFUSED);
			}
			incidences.add(new double[] { path.equals("/clients") ? 4 : Double.parseDouble(p.get("type")), ll[0], ll[1] });
			return ok("{}");
		case "/incidences": {
			StringBuilder sb = new StringBuilder();
			for (double[] i : incidences) {
				if (ll != null && distance(ll, new double[] { i[1], i[2] }) < 5000) {
					sb.append(sb.length() == 0 ? "" : ",").append("{\"type\":").append((int) i[0])
							.append(",\"lat\":").append(i[1]).append(",\"long\":").append(i[2]).append("}");
				}
			}
			return ok("{\"incidences\":[" + sb + "]}");
		}
		case "/prereservations/list":
		case "/taxi/services": {
			boolean carried = path.equals("/taxi/services");
			List<String> rows = new ArrayList<String>();
			for (Service c : services) {
				if (taxi.equals(c.taxi) && !c.street && (carried ? c.status == 5 : c.prereserved && c.status == 1)) {
					rows.add(carried ? 0 : rows.size(), json(c));
				}
			}
			return ok("[" + String.join(",", rows) + "]");
		}
		case "/taxi/service_statistics": {
			String[] periods = { "day", "week", "month", "year" };
			long[] spans = { DAY, 7 * DAY, 30 * DAY, 365 * DAY };
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < periods.length; i++) {
				int count = 0;
				double total = 0;
				for (Service c : services) {
					if (taxi.equals(c.taxi) && c.status == 5 && System.currentTimeMillis() - c.endTime < spans[i]) {
						count++;
						total += c.amount;
					}
				}
				sb.append(i == 0 ? "" : ",").append(q(periods[i])).append(":{\"label\":").append(q(periods[i]))
						.append(",\"count\":").append(count).append(",\"total\":").append(q(money(total)))
						.append(",\"average\":").append(q(money(count == 0 ? 0 : total / count))).append("}");
			}
			return ok("{\"statistics\":[{\"columns\":[{\"name\":\"Services\"},{\"name\":\"Amount\"},{\"name\":\"Average\"}],"
					+ "\"data\":{" + sb + "}}]}");
		}
		case "/taxi/historical_service_positions": {
			long span = "m".equals(p.get("interval")) ? 30 * DAY : "w".equals(p.get("interval")) ? 7 * DAY : DAY;
			StringBuilder sb = new StringBuilder();
			for (Service c : services) {
				if (taxi.equals(c.taxi) && c.status == 5 && c.start != null && c.end != null
						&& System.currentTimeMillis() - c.endTime < span) {
					sb.append(sb.length() == 0 ? "" : ",").append("{\"startLatitude\":").append(q("" + c.start[0]))
							.append(",\"startLongitude\":").append(q("" + c.start[1])).append(",\"endLatitude\":")
							.append(q("" + c.end[0])).append(",\"endLongitude\":").append(q("" + c.end[1])).append("}");
				}
			}
			return ok("{\"historicalServices\":[" + sb + "]}");
		}
		case "/taxi/register_push":
		case "/taxi/updateposition":
		case "/taxi/calling":
		case "/push/ack":
			return ok("{}");
		default:
			return error(404);
		}
	}

	static void end(Service s, Map<String, String> p, double[] ll) {
		s.status = 5;
		s.amount = Double.parseDouble(p.getOrDefault("import", "0"));
		s.end = ll;
		s.endTime = System.currentTimeMillis();
	}

	static Service find(String id) {
		for (Service s : services) {
			if (id != null && Long.toString(s.id).equals(id)) {
				return s;
			}
		}
		return null;
	}

	static String json(Service s) {
		return "{\"reservationId\":" + s.id + ",\"pickupAddress\":" + q(enc(s.address)) + ",\"pickupTime\":" + q(s.time)
				+ ",\"clientPhone\":" + q(s.phone) + ",\"clientName\":" + q(enc(s.name)) + ",\"status\":" + s.status
				+ ",\"ttl\":" + s.ttl + (s.lat == null ? "" : ",\"lat\":" + s.lat + ",\"lng\":" + s.lng) + "}";
	}

	static String ok(String response) {
		return "{\"error\":0,\"response\":" + response + "}";
	}

	static String error(int code) {
		return "{\"error\":" + code + "}";
	}

	static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String money(double d) {
		return String.format(java.util.Locale.US, "%.2f", d);
	}

	static Map<String, String> params(String query) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	static double[] latLng(String ll) {
		if (ll == null || !ll.contains(",")) {
			return null;
		}
		String[] parts = ll.split(",");
		return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
	}

	static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
