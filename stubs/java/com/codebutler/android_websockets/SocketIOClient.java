/*
 * Stand-in for the android-websockets SocketIOClient (not served here): the members the app
 * calls, handing on to the served io.socket client. It does not reconnect by itself.
 */
package com.codebutler.android_websockets;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketIOClient {
	public interface Handler {
		void onConnect();

		void on(String event, JSONArray arguments);

		void onMessage(String message);

		void onJSON(JSONObject json);

		void onDisconnect(int code, String reason);

		void onError(Exception error);

		void onConnectToEndpoint(String endpoint);
	}

	private final Socket socket;

	public SocketIOClient(URI uri, final Handler handler) {
		IO.Options options = new IO.Options();
		options.reconnection = false;
		options.forceNew = true;
		socket = IO.socket(uri, options);
		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			public void call(Object... args) {
				handler.onConnectToEndpoint(socket.id());
				handler.onConnect();
			}
		});
		socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
			public void call(Object... args) {
				handler.onError(args.length > 0 && args[0] instanceof Exception ? (Exception) args[0]
						: new Exception(String.valueOf(args.length > 0 ? args[0] : "connect error")));
			}
		});
		socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			public void call(Object... args) {
				handler.onDisconnect(0, args.length > 0 ? String.valueOf(args[0]) : null);
			}
		});
		socket.onAnyIncoming(new Emitter.Listener() {
			public void call(Object... args) {
				String event = String.valueOf(args[0]);
				if ("message".equals(event) && args.length > 1 && args[1] instanceof JSONObject) {
					handler.onJSON((JSONObject) args[1]);
				} else if ("message".equals(event) && args.length > 1) {
					handler.onMessage(String.valueOf(args[1]));
				} else {
					JSONArray arguments = new JSONArray();
					for (int i = 1; i < args.length; i++) {
						arguments.put(args[i]);
					}
					handler.on(event, arguments);
				}
			}
		});
	}

	public void connect() {
		socket.connect();
	}

	public void emit(String message) {
		socket.send(message);
	}

	public void sendDisconnect(String endpoint) {
		socket.disconnect();
	}

	public void disconnect() {
		socket.close();
	}
}
