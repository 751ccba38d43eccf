/*
 * Stand-in for the presence server at http://presence.example:5000 (not to be had here), on the
 * served netty-socketio. It listens on 127.0.0.1:5000, prints each message a taxi sends, keeps the
 * connected taxis by the id they announce, and sends to all of them each line "send <message>" that
 * it reads on standard input, answering "= sent to N".
 * Run: java -cp <netty-socketio and its libraries>:target/test-classes PresenceServer
 */

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PresenceServer {
	static final Pattern TAXI = Pattern.compile("\"taxiId\"\\s*:\\s*\"([^\"]*)\"");
	static final Map<UUID, String> taxis = new TreeMap<UUID, String>();

	public static void main(String[] args) throws Exception {
		Configuration config = new Configuration();
		config.setHostname("127.0.0.1");
		config.setPort(5000);
		config.getSocketConfig().setReuseAddress(true);
		final SocketIOServer server = new SocketIOServer(config);
		server.addConnectListener(client -> System.out.println("> connect " + client.getSessionId()));
		server.addDisconnectListener(client -> {
			synchronized (taxis) {
				System.out.println("> disconnect taxi " + taxis.remove(client.getSessionId()));
			}
		});
		server.addEventListener("message", String.class, (client, message, ack) -> {
			Matcher m = TAXI.matcher(message);
			if (m.find()) {
				synchronized (taxis) {
					taxis.put(client.getSessionId(), m.group(1));
				}
			}
			System.out.println("> message " + message);
		});
		server.start();
		System.out.println("= presence stand-in listening on 127.0.0.1:5000");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("send ")) {
				int sent = 0;
				synchronized (taxis) {
					for (SocketIOClient client : server.getAllClients()) {
						if (taxis.containsKey(client.getSessionId())) {
							client.sendEvent("message", line.substring(5));
							sent++;
						}
					}
				}
				System.out.println("= sent to " + sent);
			}
		}
		server.stop();
		System.exit(0);
	}
}
