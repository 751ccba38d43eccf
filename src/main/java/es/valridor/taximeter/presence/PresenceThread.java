package es.valridor.taximeter.presence;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.codebutler.android_websockets.SocketIOClient;

import es.valridor.taximeter.push.PushHandler;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a Socket.IO connection with the presence server. It exponentially
 * backs off when the server is unreachable and notifies a listener, if it is
 * present, when the connection state changes. It also stores the position and
 * sends it to the server.
 */
public class PresenceThread {

    /**
     * Instance of the thread
     */
    private static PresenceThread instance = null;

    /**
     * Listener of this thread
     */
    private IPresenceListener listener;

    /**
     * Flag indicating if this thread is connected to the server or not
     */
    private boolean isConnected;

    /**
     * Minimum milliseconds to wait before reconnecting
     */
    private final long minSleep = 1000;

    /**
     * Maximum milliseconds to sleep when the server seems to be unreachable
     */
    private final long maximumTimeToSleep = 300000;

    /**
     * Actual milliseconds to wait to try again to connect to the server
     */
    private long timeToSleep = 0;

    /**
     * Timestamp in milliseconds indicating when was disconnected for last time
     * the server
     */
    private long disconnectTimestamp = 0;

    /**
     * SocketIO communicator
     */
    private volatile SocketIOClient client = null;

    private Context context;

    /**
     * The identifier of this taxi
     */
    private String taxiId = null;

    private Location location;

    /**
     * Milliseconds without connection after which the listener is told that
     * this taxi is disconnected
     */
    private long reconnectionTime = 30000;

    public PresenceThread() {
    }

    public static PresenceThread getInstance() {
        if (PresenceThread.instance == null) {
            instance = new PresenceThread();
        }
        return instance;
    }

    /**
     * @param port
     * @param taxi
     */
    public void startClient(int port, String taxi) {
        // set the taxi id!
        this.taxiId = taxi;
        if (client == null) {
            client = new SocketIOClient(
                    URI.create("http://presence.example:" + port),
                    new SocketIOClient.Handler() {

                        @Override
                        public void onConnect() {
                            Log.w("BTPRESENCE", "Connected!");
                            isConnected = true;
                            timeToSleep = 0;
                            Log.w("BTPRESENCE",
                                    "JSON Object in event emitted");
                            if (listener != null) {
                                listener.onPresenceConnection();
                            }
                            String pos = getPositionJSON();
                            client.emit("{ \"action\":\"CONNECTION\" , \"taxiId\":\"" +
                                    taxiId + "\", " + pos + " }");
                        }

                        @Override
                        public void onMessage(String message) {
                            Log.e("BTPRESENCE", String.format("Got message: %s", message));
                            try {
                                JSONObject object = new JSONObject(message);
                                String action = (String) object.get("action");
                                if ("NEW_SERVICE".equals(action)) {
                                    JSONObject serv = object.getJSONObject("service");
                                    PushHandler.handleNewService(context, serv, null);
                                } else if("INFO".equals(action)) {
                                    // Reply with the current position
                                    client.emit("{ \"error\" : 0 , \"action\" : \"LOCATION\" ," +
                                            " " + getPositionJSON() + "}");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onJSON(JSONObject json) {
                            Log.e("BTPRESENCE", String.format("Got JSON Object: %s", json.toString()));
                        }

                        @Override
                        public void on(String event, JSONArray arguments) {
                            Log.e("BTPRESENCE", String.format("Got event %s: %s",
                                    event, arguments.toString()));
                        }

                        @Override
                        public void onError(Exception error) {
                            if (client != null) {
                                Log.e("BTPRESENCE", "Error!", error);
                                markDisconnected();
                                sleepAndReconnect();
                            }
                        }

                        @Override
                        public void onDisconnect(int code, String reason) {
                            Log.e("BTPRESENCE",
                                    String.format("Disconnected! Code: %d Reason: %s",
                                                  code, reason));
                            markDisconnected();
                            sleepAndReconnect();
                        }

                        @Override
                        public void onConnectToEndpoint(String endpoint) {
                            Log.w("BTPRESENCE", "Connected to:" + endpoint);
                        }

                    });
            client.connect();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Sets the listener of the thread
     * 
     * @param listener
     */
    public void setListener(IPresenceListener listener) {
        this.listener = listener;
    }

    /**
     * Marks this thread as disconnected from the server If it is for longer
     * than {@link #reconnectionTime}, it will tell the listener that it is
     * disconnected
     */
    private void markDisconnected() {
        if (isConnected) {
            isConnected = false;
            disconnectTimestamp = System.currentTimeMillis();
            if (listener != null) {
                listener.onPresenceAway();
            }
        } else {
            if (System.currentTimeMillis() - disconnectTimestamp > reconnectionTime) {
                if (listener != null) {
                    listener.onPresenceDisconnection();
                }
            }
        }
    }

    /**
     * Method to make the server stop notifying this thread
     */
    public void stopServer() {
        // logoff service
        try {
            client.sendDisconnect(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            client.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        listener = null;
        client = null;
        timeToSleep = 0;
    }

    /**
     * @return Time to sleep
     */
    private long getTimeToSleep() {
        if (((timeToSleep * 2) < minSleep)) {
            timeToSleep = minSleep;
        } else if ((timeToSleep * 2) >= maximumTimeToSleep) {
            timeToSleep = maximumTimeToSleep;
        } else {
            timeToSleep = timeToSleep * 2;
        }
        return timeToSleep;
    }

    /**
     * Sleeps and attempts again to connect if the server seems to allow it
     */
    protected void sleepAndReconnect() {
        try {
            Thread.sleep(getTimeToSleep());
        } catch (Exception e) {
            /* we don't want to do anything here */
        }
        SocketIOClient current = client;
        if (current != null) {
            current.connect();
        }
    }

    /**
     * @return {@code true} if the client is currently connected to the server
     */
    public boolean isConnected() {
        return isConnected;
    }

    protected String getPositionJSON() {
        return (getLocation() == null) ?
                "\"position\" : { \"latitude\" : 0 ,\"longitude\": 0 }"
                : "\"position\" : { \"latitude\" : " +
                        getLocation().getLatitude() + ",\"longitude\":" + getLocation().getLongitude() + "}";
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
