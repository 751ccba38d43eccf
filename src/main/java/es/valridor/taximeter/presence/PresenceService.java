/*
 * Runs the taxi's presence work as a foreground service with a persistent notification. It
 * registers one location listener on both the network and GPS providers, and starts the shared
 * PresenceThread socket client with itself as the listener. An activity hands over a Messenger in
 * the start or bind intent, and connection-state callbacks and the GPS prompt go back through it
 * as Messages tagged in arg1. Binding returns a stub that lets the activity rebuild the location
 * listener and read an online or offline icon. onDestroy stops the socket client, removes location
 * updates and drops the notification.
 */
package es.valridor.taximeter.presence;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import es.valridor.taximeter.MainMapActivity;
import es.valridor.taximeter.R;
import es.valridor.taximeter.geo.TimedLocationListener;
import es.valridor.taximeter.util.Config;

/**
 * Service that manages the presence of the taxi
 * 
 */
public class PresenceService extends Service implements IPresenceListener {

    private TimedLocationListener locationListener;

    public static final String EXTRA_MESSENGER = "MESSENGER_EXTRA";

    public static final String EXTRA_TAXI_ID = "TAXI_ID_EXTRA";

    /**
     * Placed in Message.arg1 so the activity can tell icon changes, which carry the icon in arg2,
     * apart from GPS_DIALOG_REQUIRED messages.
     */
    public static final int CHANGE_ICON_REQUIRED = 45678;

    public static final int GPS_DIALOG_REQUIRED = 123987;

    private static final int ON_SHIFT_NOTIFICATION_ID = 314159;

    /**
     * Set only in onCreate when GPS is off and cleared by startGPS, so the prompt fires at most
     * once per created instance.
     */
    private boolean hasToShowGPSAlert = false;

    /**
     * Messenger instance that we use to talk to the activity
     */
    private Messenger messenger;

    @Override
    public void onCreate() {
        Log.e("BTPRESENCE", "onCreate ------------------------- BT Service");
        super.onCreate();
        // The result decides the GPS prompt, which is deferred to onStartCommand so it can go out
        // once a Messenger is known.
        boolean isGpsOn = setupLocationListener(Config.getLocationMinTime(),
                Config.getLocationMinDistance());
        startSocketIOClient();
        if (!isGpsOn) {
            hasToShowGPSAlert = true;
        }
    }

    /**
     * Setup the thread and tell it the new activity
     * 
     */
    private void startSocketIOClient() {
        // PresenceThread is a process-wide singleton whose startClient builds a socket client only
        // while none exists, so a second call from onStartCommand just refreshes the context,
        // listener and taxi id.
        PresenceThread.getInstance().setContext(getApplicationContext());
        PresenceThread.getInstance().setListener(this);
        PresenceThread.getInstance().startClient(5000,
                Config.getTaxiId(getApplicationContext()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent; all setup here
        // is then skipped and left to onCreate.
        if (intent != null) {
            Log.e("BTPRESENCE",
                    "onStartCommand ------------------------- BT Service");
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Read before startGPS so the GPS_DIALOG_REQUIRED message can reach the activity
                // that sent this intent.
                messenger = (Messenger) extras.get(EXTRA_MESSENGER);
            }
            // Re-registers the listener but ignores the GPS result, so only onCreate can request
            // the GPS prompt.
            setupLocationListener(Config.getLocationMinTime(),
                    Config.getLocationMinDistance());
            startSocketIOClient();
            startOnForeground();
            if (hasToShowGPSAlert) {
                startGPS();
            }
        }
        return START_STICKY;
    }

    /**
     * Launches an intent that allows the user to enable GPS in various devices
     * 
     */
    private void startGPS() {
        Intent poke = new Intent();
        poke.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
        poke.setData(Uri.parse("3"));
        getApplicationContext().sendBroadcast(poke);
        // After the settings broadcast the activity is asked to show its GPS dialog; with no
        // Messenger the message is dropped but the flag is still cleared.
        Message msg = Message.obtain();
        msg.arg1 = GPS_DIALOG_REQUIRED;
        if (messenger != null) {
            try {
                messenger.send(msg);
            } catch (RemoteException e1) {
                Log.w(getClass().getName(), "Exception sending message", e1);
            }
        }
        hasToShowGPSAlert = false;
    }

    /**
     * Start this as foreground so the service os not killed
     */
    private void startOnForeground() {
        String text = getString(R.string.bytaxiIsRunning);
        RemoteViews cview = new RemoteViews(getApplicationContext().getPackageName(),
                R.layout.notification);
        cview.setImageViewResource(R.id.notification_icon,
                R.drawable.notification_service);
        cview.setTextViewText(R.id.notification_text, text);

        // create the notification
        Notification notification = new Notification(
                R.drawable.notification_service, text,
                System.currentTimeMillis());
        notification.contentView = cview;

        Intent intent = new Intent(getApplicationContext(), MainMapActivity.class);
        // additional flags to prevent duplication of existing activity
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_NO_CLEAR keeps the user from dismissing the notification while the service runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        PendingIntent pintent = PendingIntent.getActivity(
                getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        notification.contentIntent = pintent;
        // A fixed id means each onStartCommand call replaces the same notification instead of
        // adding another.
        startForeground(ON_SHIFT_NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
        Log.e("BTPRESENCE", "onDestroy ------------------------- BT Service");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("BTPRESENCE", "onBind ------------------------- BT Service");
        // Each bind replaces the Messenger; an intent without extras keeps the previous one.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            messenger = (Messenger) extras.get(EXTRA_MESSENGER);
            if (messenger == null) {
                Log.e("BTPRSENCE",
                        "onBind ------------- NO MESSENGER IN INTENT");
            }
        }
        return stub;
    }

    /**
     * Closes the service
     */
    private void stop() {
        // stopServer nulls the thread's client and listener, so a later startClient builds a fresh
        // connection and no callbacks reach this destroyed service.
        PresenceThread.getInstance().stopServer();
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(
                Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        stopForeground(true);
    }

    /**
     * Setups the location listener.
     * 
     * @param time minimum time between location updates.
     * @param distance minimum distance between accepted locations.
     * @return {@code true} if the GPS provider is enabled.
     */
    private boolean setupLocationListener(long time, float distance) {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(
                Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        } else {
            // Removing the previous listener first keeps repeated calls from onCreate,
            // onStartCommand and the binder from leaving several listeners registered.
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationListener = new TimedLocationListener(getApplicationContext());
            // Distance filtering lives in the listener; both providers are registered with a
            // minimum distance of 0 and share this one listener.
            locationListener.setMinDistance(distance);
            locationManager
                    .requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            time, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time,
                    0, locationListener);
            // Only the GPS provider's enabled state is reported; a disabled network provider does
            // not affect the result.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * Binder that lets the activity set the location listener and ask for the
     * state of the icon.
     */
    private final PresenceAIDL.Stub stub = new PresenceAIDL.Stub() {

        /*
         * Sets the location listener asynchronously
         */
        @Override
        public void setLocationListener(final float distancePrecision,
                final long timePrecision) throws RemoteException {
            // doInBackground does no work; the task exists so that onPostExecute rebuilds the
            // listener on the main thread rather than on the binder thread that received the call.
            AsyncTask<Float, Long, Boolean> task = new AsyncTask<Float, Long, Boolean>() {

                @Override
                protected Boolean doInBackground(Float... params) {
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    setupLocationListener(timePrecision, distancePrecision);
                }
            };
            task.execute();
        }

        /*
         * Tells the current action bar icon depending on the state of the thread
         */
        @Override
        public int getActionBarIcon() throws RemoteException {
            // Only online and offline are returned here, while the listener callbacks below also
            // push away and invisible icons.
            return PresenceThread.getInstance().isConnected() ? android.R.drawable.presence_online
                    : android.R.drawable.presence_offline;
        }
    };

    /**
     * PresenceThread calls this on connect; markDisconnected calls onPresenceAway when the
     * connection first drops and onPresenceDisconnection when it is still down more than 30000 ms
     * later.
     */
    public void onPresenceConnection() {
        sendMessageForIcon(android.R.drawable.presence_online);
    }

    public void onPresenceDisconnection() {
        sendMessageForIcon(android.R.drawable.presence_invisible);
    }

    public void onPresenceAway() {
        sendMessageForIcon(android.R.drawable.presence_away);
    }

    /**
     * Sends a message to the activity telling it that the action bar icon has
     * to be changed
     * 
     * @param icon Resource indicating the icon
     */
    private void sendMessageForIcon(int icon) {

        Message msg = Message.obtain();
        msg.arg1 = CHANGE_ICON_REQUIRED;
        msg.arg2 = icon;
        // Without a Messenger from a start or bind intent the icon change is dropped.
        if (messenger == null) {
            return;
        }
        try {
            messenger.send(msg);
        } catch (RemoteException e1) {
            // A RemoteException, for example when the activity's process has died, is only logged.
            Log.w(getClass().getName(), "Exception sending message", e1);
        }

    }
}
