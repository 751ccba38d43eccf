/*
 * Main map screen of a taxi driver app: it shows the taxi and the assigned client on the map and
 * drives the taxi status buttons, which send REST calls to the server. StatusManager reports
 * status changes to statusChanged, which redraws the route, the client marker, the action button
 * and the drawer panel. Location fixes from the map reach onMyLocationChange, which moves the
 * camera, refreshes nearby incidences and hides finished overlays. A background PresenceService is
 * started and bound so its location listener can be retuned per status, and it sends icon and GPS
 * requests back through a Messenger. The current service and the activity instance are held in
 * static fields, so they outlive a single activity instance and can be reached from push handlers.
 */
package es.valridor.taximeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;

import es.valridor.tasks.EmptyRestTaskListener;
import es.valridor.tasks.RestTaskListener;
import es.valridor.taximeter.core.ChangStatusListener;
import es.valridor.taximeter.core.Preferences;
import es.valridor.taximeter.core.StatusManager;
import es.valridor.taximeter.geo.LocationContext;
import es.valridor.taximeter.geo.Road;
import es.valridor.taximeter.geo.RoadProvider;
import es.valridor.taximeter.geo.Service;
import es.valridor.taximeter.prereservations.AboutToStartDialog;
import es.valridor.taximeter.prereservations.PendingReservationsList;
import es.valridor.taximeter.presence.PresenceAIDL;
import es.valridor.taximeter.presence.PresenceService;
import es.valridor.taximeter.push.PushHandler;
import es.valridor.taximeter.rest.IncidencesListener;
import es.valridor.taximeter.rest.IncidencesRestTask;
import es.valridor.taximeter.ui.CancelableDialog;
import es.valridor.taximeter.ui.IncidencesDialog;
import es.valridor.taximeter.ui.IncidencesDialogForClients;
import es.valridor.taximeter.ui.KeypadDialog;
import es.valridor.taximeter.ui.TwoButtonDialog;
import es.valridor.taximeter.util.BTRestTask;
import es.valridor.taximeter.util.BTUtil;
import es.valridor.taximeter.util.Config;
import es.valridor.taximeter.util.Mobile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainMapActivity
		extends SherlockFragmentActivity
		implements ChangStatusListener,
		           RestTaskListener,
		           GoogleMap.OnMyLocationChangeListener,
		           GoogleMap.OnMapClickListener,
		           DialogInterface.OnDismissListener,
		           TextToSpeech.OnInitListener,
		           TextToSpeech.OnUtteranceCompletedListener,
		           IncidencesListener
{

	/**
	 * Dialog ids for showDialog. The street-start and pickup ids are also passed to
	 * TwoButtonDialog as its type, so onDismiss can tell which action the confirmed dialog stands
	 * for.
	 */
	private static final int DIALOG_CLIENTS = 0;

	private static final int DIALOG_WARNING = 1;

	private static final int DIALOG_STREET_SERVICE_START = 2;

	private static final int DIALOG_STREET_SERVICE_END = 3;

	private static final int DIALOG_PICKUP_CLIENT = 4;

	private static final String NEW_SERVICE_UTTERANCE_ID = "NEW_SERVICE_UTTERANCE_ID";

	private static final Locale DEFAULT_LOCALE = new Locale("es");

	/**
	 * Initial position for the markers made in setupGoogleMap; they are created hidden and only
	 * moved and shown once a real position is known.
	 */
	private static final LatLng EMPTY_LATLNG = new LatLng(0, 0);

	/**
	 * Request code for the speech recognizer started in onUtteranceCompleted and matched in
	 * onActivityResult.
	 */
	private static final int RESULT_SPEECH = 12;

	/**
	 * Set in onCreate and cleared in onDestroy; static code such as the message Handler and
	 * cancelService reaches the live activity through it and must check it for null.
	 */
	private static MainMapActivity me = null;

	private Context context = null;

	/**
	 * Last known taxi position plus camera zoom. It is reloaded from storage in setupGoogleMap and
	 * saved in onDestroy, so the camera can restore its view after a restart.
	 */
	private LocationContext lastLocation = new LocationContext();

	/**
	 * Position and time of the last incidences refresh; onMyLocationChange refreshes again only
	 * after moving more than 500 m or after 300000 ms (five minutes).
	 */
	private Location lastIncidencesLocation = null;

	private long lastIncidenceTime = 0;

	/**
	 * True while the camera should track the taxi. A map tap clears it and the my-location menu
	 * item sets it again; the item's icon is dimmed while tracking.
	 */
	private boolean followTaxi = true;

	private MenuItem menuMyLocation = null;

	private Polyline routePoly = null;

	private Marker clientMarker = null;

	private Marker taxiMarker = null;

	private TextView developmentFlag = null;

	private Handler mapHandler = null;

	private IncidencesRestTask incidencesRestTask = null;

	private GoogleMap mapView = null;

	/**
	 * Markers currently drawn for incidences, created on the first list received and emptied
	 * before each new list is drawn.
	 */
	private List<Marker> incidences = null;

	/**
	 * messages received from background Service
	 */
	private static Handler getMessageHandler() {
		// A Handler built with no looper argument binds to the thread that creates it; this one is
		// built in startPresenceService, called from onCreate, so messages are handled on the main
		// thread.
		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Messages come from PresenceService through the Messenger passed in
				// startPresenceService. CHANGE_ICON_REQUIRED carries an icon in arg2, and
				// GPS_DIALOG_REQUIRED asks to show the GPS-on alert. The Handler is built in a
				// static method, so it holds no activity instance and reaches the current one
				// through getInstance().
				if (msg.arg1 == PresenceService.CHANGE_ICON_REQUIRED) {
					if (MainMapActivity.getInstance() != null) {
						MainMapActivity.getInstance().setActionBarIcon(msg.arg2);
					}
				} else if (msg.arg1 == PresenceService.GPS_DIALOG_REQUIRED) {
					BTUtil.alertInfo(MainMapActivity.getInstance(), R.string.toogle_gps_on);
				}

			}
		};
	}

	/**
	 * PresenceStub for encapsulate remote services
	 */
	private PresenceAIDL aidlInterface;

	/**
	 * This is a custom service connection which fire when the connection it's
	 * done
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Once bound, the service's current action bar icon is requested at once, so the bar
		// reflects the service state without waiting for a message.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. We are communicating with our
			// service through an IDL interface, so get a client-side
			// representation of that from the raw service object.
			aidlInterface = PresenceAIDL.Stub.asInterface(service);
			try {
				MainMapActivity.getInstance().setActionBarIcon(aidlInterface.getActionBarIcon());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			aidlInterface = null;
		}
	};

	/**
	 * Static so the assigned service survives recreation of the activity; onResume asks the server
	 * only when it is null, and setCurrentService and cancelService change it from outside.
	 */
	private static Service currentService = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The whole setup runs inside a try block, so a failing step skips the steps after it
		// without closing the activity; the finally block logs how long creation took.
		long startTime = System.currentTimeMillis();
		try {
			Log.e("BT", "onCreate -------------------------------------- " + this);
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
			setTitle(R.string.bytaxi);
			mapHandler = new Handler();
			context = this;
			me = this;
			incidencesRestTask = new IncidencesRestTask(getApplicationContext());
			setContentView(R.layout.map_view_tab);
			// Lets the map show over the lock screen.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setIcon(android.R.color.transparent);
			actionBar.show();
			FlurryAgent.onStartSession(context, "FLURRY_API_KEY");
			FlurryAgent.setUserId(Config.getTaxiId(context));
			FlurryAgent.logEvent("activate", true);
			developmentFlag = (TextView) findViewById(R.id.developmentFlag);
			PushHandler.registerToGCM(this);
			// Registers this activity for status changes; onDestroy removes it so StatusManager
			// keeps no reference to a dead activity.
			StatusManager.instance().addListenerChangeStatus(this);
			setupActionBarButtons();
			initializeDrawer();

			startPresenceService();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			long milisecs = System.currentTimeMillis() - startTime;
			Log.e("BT", "Spent " + milisecs + " ONCREATE MAIN MAP ACTIVITY --------------------------------------");
		}
	}

	/**
	 * Starts the presence service and bind it to a listener in case we want to
	 * interact with it
	 */
	public void startPresenceService() {
		// Sets the service being initialized
		final Intent i = new Intent(this,
				PresenceService.class).putExtra("TAXI_ID_EXTRA",
				Config.getTaxiId(this)).putExtra("MESSENGER_EXTRA",
				new Messenger(getMessageHandler()));

		// Starts the service
		this.startService(i);

		// Just bind to the presence service in case we interact with that
		if (aidlInterface == null) {
			// startService keeps the service running after unbinding, while bindService gives the
			// AIDL interface used to change the location listener. The bind is skipped when an
			// interface is already held.
			this.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Stops the presence service and unbinds it in case we were bound by it
	 */
	public void stopPresenceService() {
		try {

			// This was binded by the service at the beginning, we better unbind
			// this when finishing it
			unbindService(serviceConnection);
		} catch (Exception e) {
			// Unbinding fails if nothing is bound; the service is stopped in finally either way.
			e.printStackTrace();
		} finally {
			// Stops the presence service
			this.stopService(new Intent(this, PresenceService.class));
		}
	}

	private void setupGoogleMap() {
		// The null check makes this run once per activity even though onResume calls it each time.
		if (mapView == null) {
			SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapView = smf.getMap();
			if (mapView == null) {

				// map not available yet, try again later
				Log.e("BT", "MAP IS NULL ----------------------------------");
				// The map from the fragment can still be null, so the setup is retried every 5000
				// ms until it is available.
				mapHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setupGoogleMap();
					}
				}, 5000);
			} else {
				Log.e("BT", "MAP IS NOT NULL ----------------------------------");
				mapView.getUiSettings().setZoomControlsEnabled(false);
				// The map's own location layer is enabled so it delivers fixes to
				// onMyLocationChange, while its button is hidden because the menu item recenters
				// instead.
				mapView.setMyLocationEnabled(true);
				mapView.getUiSettings().setMyLocationButtonEnabled(false);
				mapView.setOnMyLocationChangeListener(this);
				mapView.setOnMapClickListener(this);
				lastLocation = Mobile.loadLocationContext(getApplicationContext());
				mapView.setTrafficEnabled(true);
				// Restores the saved camera only when the stored context holds a valid position
				// and a positive zoom.
				if (lastLocation.isValid() && lastLocation.zoom > 0) {
					mapView.moveCamera(lastLocation.getCameraUpdateWithZoom(lastLocation.zoom));
				}
				// Client marker, taxi marker and route line are created once, hidden, and later
				// only moved, reshaped and toggled, so the rest of the code never adds them again.
				MarkerOptions ops = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_user))
						.position(EMPTY_LATLNG);
				ops.visible(false);
				ops.anchor(1, 1);
				clientMarker = mapView.addMarker(ops);
				ops = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_taxi)).position(
						EMPTY_LATLNG);
				ops.visible(false);
				ops.anchor(1, 1);
				taxiMarker = mapView.addMarker(ops);
				PolylineOptions polyOps = new PolylineOptions().width(6).color(Color.BLUE);
				polyOps.visible(false);
				routePoly = mapView.addPolyline(polyOps);
			}
		}
	}

	private void setupActionBarButtons() {
		Button actionButton = (Button) findViewById(R.id.map_position);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int smstatus = StatusManager.instance().getStatus();
				// With the keypad preference off, which is the default, finishing a ride skips the
				// amount dialog and sends an import of 0.
				boolean allowKeypad = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
						"pref_show_keypad",
						false);
				// One button, four actions by status: hired ends the dispatched ride, dispatching
				// confirms the pickup, street service ends the street ride, and free starts a
				// street ride. Any other status does nothing.
				if (smstatus == StatusManager.HIRED_STATE) {
					if (allowKeypad) {
						showDialog(DIALOG_STREET_SERVICE_END);
					} else {
						callFinishServiceBT(0);
					}
				} else if (smstatus == StatusManager.DISPATCHING_STATE) {
					showDialog(DIALOG_PICKUP_CLIENT);
					FlurryAgent.endTimedEvent("onDispatch");
					FlurryAgent.logEvent("onBusy", true);
				} else if (smstatus == StatusManager.STREET_SERVICE_STATE) {
					if (allowKeypad) {
						showDialog(DIALOG_STREET_SERVICE_END);
					} else {
						callFinishStreetService(0);
					}
				} else if (smstatus == StatusManager.FREE_STATE) {
					showDialog(DIALOG_STREET_SERVICE_START);
				}
			}
		});
		followTaxi(true);
	}

	private void followTaxi(boolean show) {
		followTaxi = show;
		if (menuMyLocation != null) {
			// Invalidating the menu makes onPrepareOptionsMenu redraw the my-location icon; it is
			// skipped until onCreateOptionsMenu has set menuMyLocation.
			getSherlock().dispatchInvalidateOptionsMenu();
		}
	}

	private void showClientInfo(boolean show) {
		View v = findViewById(R.id.content_layout);
		View ad = findViewById(R.id.adLayout);
		// The client panel and the ad area share space and are swapped; INVISIBLE keeps each one's
		// layout space.
		if (show) {
			v.setVisibility(View.VISIBLE);
			ad.setVisibility(View.INVISIBLE);
		} else {

			v.setVisibility(View.INVISIBLE);
			ad.setVisibility(View.VISIBLE);
		}
	}

	public static MainMapActivity getInstance() {
		return me;
	}

	private void updateActionButton(int taxiStatus) {
		Button actionButton = (Button) findViewById(R.id.map_position);
		switch (taxiStatus) {
		// ON_SERVICE and STREET_SERVICE_STATE use the same drawable, so the button looks the same
		// for both kinds of ride.
		case TaxiStatus.FREE:
			actionButton.setBackgroundResource(R.drawable.taxi_free);
			break;

		case TaxiStatus.HIRED:
			actionButton.setBackgroundResource(R.drawable.taxi_hired);
			break;

		/**
		 * normal taxi service
		 */
		case TaxiStatus.ON_SERVICE:
			actionButton.setBackgroundResource(R.drawable.taxi_onservice);
			break;

		/**
		 * street service (302)
		 */
		case TaxiStatus.STREET_SERVICE_STATE:
			actionButton.setBackgroundResource(R.drawable.taxi_onservice);
			break;

		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * es.valridor.taximeter.core.ChangStatusListener#statusChanged(int)
	 */
	@Override
	public void statusChanged(int status) {
		Log.d("BT", "statusChanged --> status : " + status);

		// just ignore statuses 4 and 5
		if (status == StatusManager.PRE_DISPATCHING || status == StatusManager.CANCELING) {
			return;
		}

		/**
		 * Free
		 */
		else if (status == StatusManager.FREE_STATE) {
			updateActionButton(TaxiStatus.FREE);
		}

		/**
		 * Street
		 */
		else if (status == StatusManager.STREET_SERVICE_STATE)
		{
			updateActionButton(TaxiStatus.STREET_SERVICE_STATE);
		}

		/**
		 * Hired
		 */
		else if (status == StatusManager.DISPATCHING_STATE) {
			FlurryAgent.logEvent("onDispatch", true);

			try {

				// The route is requested only when both the taxi position and the pickup location
				// are known; RouteResolver gets them in the order origin, destination.
				if (currentService != null) {
					Location destLocation = currentService.getLocation();
					if (lastLocation.location != null && destLocation != null) {
						new RouteResolver().execute(lastLocation.location, destLocation);
						zoomToSpan(lastLocation.location, destLocation);
					}
					if (destLocation != null && clientMarker != null) {
						clientMarker.setPosition(new LatLng(destLocation.getLatitude(), destLocation.getLongitude()));
						clientMarker.setVisible(true);
					}
				}
				updateActionButton(TaxiStatus.HIRED);
				showDrawerInfo();
				followTaxi(true);

				/**
				 * Updates the location listener evey 5 times faster when status
				 * is hired
				 */
				if (aidlInterface != null) {
					try {
						// While heading to the client, the service's minimum distance and time
						// between fixes are divided by 5. For example, 50 m and 10000 ms would
						// become 10 m and 2000 ms. The hired branch below restores the Config
						// values.
						aidlInterface.setLocationListener(Config.getLocationMinDistance() / 5.0f,
								Config.getLocationMinTime() / 5L);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
			}
		}

		/**
		 * On Service
		 */
		else if (status == StatusManager.HIRED_STATE) {
			updateActionButton(TaxiStatus.ON_SERVICE);
			showDrawerInfo();

			/**
			 * Updates the location listener back to normal when already on the
			 * service
			 */
			if (aidlInterface != null) {
				try {
					aidlInterface.setLocationListener(Config.getLocationMinDistance(), Config.getLocationMinTime());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private GeoPoint obtainsGeoPointFromAddress(String streetAddress) {
		Geocoder geoc = new Geocoder(this, DEFAULT_LOCALE);
		GeoPoint gp = null;
		try {
			// At most one match is requested, so the loop sets gp once at most. The result stays
			// null when nothing matches or the lookup fails.
			List<Address> allAddress = geoc.getFromLocationName(streetAddress, 1);
			if (!allAddress.isEmpty()) {
				for (Address a : allAddress) {
					// GeoPoint stores microdegrees: latitude 41.385 becomes 41385000.
					gp = new GeoPoint((int) (a.getLatitude() * 1E6), (int) (a.getLongitude() * 1E6));
				}
			} else {
				Log.i("BT", "Not addres found for '" + streetAddress + "'");
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("BT", "Error searching for address '" + streetAddress + "'");
		}

		return gp;
	}

	private void zoomToSpan(Location loc1, Location loc2) {
		if (loc1 != null && loc2 != null) {
			// get the span between two locations (your location and client location)
			double slat = Math.min(loc1.getLatitude(), loc2.getLatitude());
			double nlat = Math.max(loc1.getLatitude(), loc2.getLatitude());
			double wlng = Math.min(loc1.getLongitude(), loc2.getLongitude());
			double elng = Math.max(loc1.getLongitude(), loc2.getLongitude());

			LatLng sw = new LatLng(slat, wlng);
			LatLng ne = new LatLng(nlat, elng);
			try {
				LatLngBounds bounds = new LatLngBounds(sw, ne);
				// 75 pixels of padding keep both points off the screen edge.
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 75);
				mapView.animateCamera(cu);
			} catch (Exception e) {
				// SOME EXCEPTION ON REMOTE OBJECT, IGNORE
			}
		}
	}

	private void showDrawerInfo() {
		if (currentService != null) {
			TextView tv = (TextView) findViewById(R.id.map_pickupAddress);
			tv.setText(currentService.getStreet());
			TextView tv1 = (TextView) findViewById(R.id.map_city);
			tv1.setText(currentService.getCity());

			TextView tv2 = (TextView) findViewById(R.id.map_clientName);
			tv2.setText(currentService.getClientName());
			showClientInfo(true);
		} else {
			// Without an assigned service the panel is hidden and a short notice shown instead of
			// empty fields.
			findViewById(R.id.content_layout).setVisibility(View.INVISIBLE);
			Toast t = Toast.makeText(context, getResources().getString(R.string.no_assigned_service), Toast.LENGTH_SHORT);
			t.show();
		}
	}

	private void initializeDrawer() {
		ImageButton button = (ImageButton) findViewById(R.id.ab_call);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentService != null) {
					FlurryAgent.logEvent("callToClient");
					// notify the server about the call before dialing the client
					BTRestTask task = new BTRestTask(new EmptyRestTaskListener(), MainMapActivity.this);
					task.addParameter("phone", currentService.getClientPhone());
					Location ll = getLastLocation();
					if (ll != null) {
						task.addParameter("ll", ll.getLatitude() + "," + ll.getLongitude());
					}
					task.execute("/taxi/calling");
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + currentService.getClientPhone()));
					startActivity(intent);
				}
			}
		});
		ImageButton button1 = (ImageButton) findViewById(R.id.ab_navigate);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentService != null && currentService.getPickupAddress() != null) {
					try {
						// The pickup address is URL-encoded so spaces and commas survive inside
						// the navigation URI.
						String address = URLEncoder.encode(currentService.getPickupAddress(), "UTF-8");
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("google.navigation:q=" + address));
						startActivity(intent);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					FlurryAgent.logEvent("navigate");
				}
			}
		});
		showClientInfo(false);
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onPostExecute(int result, JSONObject response) {
		Log.d("MTrace", "onPostExecute ################### " + result + ", " + response);
		if (response == null) {
			Log.d("BTError", "null response /taxi/status");
		} else {
			if (result == 0) {
				try {
					JSONObject jsonObject = response.getJSONObject("service");
					Service s = new Service();
					s.load(jsonObject);
					if (s.getReservationId() > 0) {
						currentService = s;
						if (currentService.getLocation() == null) {
							GeoPoint p = obtainsGeoPointFromAddress(currentService.getPickupAddress());
							currentService.setLocation(BTUtil.toLocation(p));
						}
						StatusManager.instance().dispatch();
					}
				} catch (Throwable e) {
					Log.w("BTError", "EXCEPTION " + e.getMessage());
				}
			} else if (result == 151) {
				// Result 151 shows the service_not_assigned alert; any other nonzero result is
				// ignored.
				BTUtil.alertInfo(context, R.string.service_not_assigned);
			}
			Service.clean();
		}
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e("BT", "onStart -------------------------------------- ");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("BT", "onDestroy -------------------------------------- ");
		me = null;
		StatusManager.instance().removeListenerChangeStatus(this);
		BTUtil.cancelNotification(context, BTUtil.RUNNING_NOTIFICATIONID);
		// Saves position and camera so setupGoogleMap can restore them on the next start.
		Mobile.saveContext(lastLocation, mapView, getApplicationContext());
		// Also destroyed without the exit menu (on rotation, say): the binding goes with it
		try {
			// Runs also when the activity is destroyed without the exit menu.
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			// already unbound by stopPresenceService
		}
	}

	@Override
	protected void onResume() {
		Log.e("BT", "onResume -------------------------------------- ");
		super.onResume();
		setupGoogleMap();
		if (developmentFlag != null) {
			developmentFlag.setVisibility(Config.isDemo(getApplicationContext()) ? View.VISIBLE : View.INVISIBLE);
		}
		// The incidences task reports to this activity again after onPause cleared it.
		incidencesRestTask.setListener(this);
		FlurryAgent.endTimedEvent("onPause");
		if (mapView != null) {
			mapView.setMyLocationEnabled(true);
			if (lastLocation.isValid()) {
				mapView.animateCamera(lastLocation.getCameraUpdate());
			}
		}

		// if we have a current service
		if (currentService == null) {
			new BTRestTask(this, getApplicationContext()).execute("/taxi/status");
		} else {
			if (StatusManager.instance().getStatus() == StatusManager.DISPATCHING_STATE) {
				StatusManager.instance().dispatch();
			} else if (StatusManager.instance().getStatus() == StatusManager.HIRED_STATE) {
				StatusManager.instance().hired();
			}
		}
		setActionBarIcon(0);
	}

	@Override
	protected void onPause() {
		Log.e("BT", "onPause -------------------------------------- ");
		super.onPause();
		if (mapView != null) {
			// Turning off the location layer also stops onMyLocationChange work, which checks
			// isMyLocationEnabled, while the screen is not visible.
			mapView.setMyLocationEnabled(false);
		}
		incidencesRestTask.clear();
		FlurryAgent.logEvent("onPause", true);
	}

	@Override
	public void onBackPressed() {
		// Back sends the app to the background instead of finishing, so the map and service
		// binding stay alive.
		moveTaskToBack(true);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialogs made by onCreateDialog are kept and reused by showDialog, so state that changes
		// between showings is refreshed here: the incidence dialogs get the current position and
		// the cancelable ones are reset.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_CLIENTS:
			((IncidencesDialogForClients) dialog).refreshLocation(lastLocation.location);
			break;

		case DIALOG_WARNING:
			((IncidencesDialog) dialog).refreshLocation(lastLocation.location);
			break;

		case DIALOG_PICKUP_CLIENT:
		case DIALOG_STREET_SERVICE_END:
		case DIALOG_STREET_SERVICE_START:
			((CancelableDialog) dialog).prepare();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {

		case DIALOG_CLIENTS:
			d = new IncidencesDialogForClients(context, incidencesRestTask);
			break;

		case DIALOG_WARNING:
			d = new IncidencesDialog(context, incidencesRestTask);
			break;

		case DIALOG_STREET_SERVICE_START:
			d = new TwoButtonDialog(context,
					R.string.new_street_service_title,
					R.string.new_street_service_message,
					DIALOG_STREET_SERVICE_START);
			// Only the dialogs that lead to a server call get the dismiss listener; onDismiss
			// turns their result into that call.
			d.setOnDismissListener(this);
			break;

		case DIALOG_STREET_SERVICE_END:
			d = new KeypadDialog(context);
			d.setOnDismissListener(this);
			break;

		case DIALOG_PICKUP_CLIENT:
			d = new TwoButtonDialog(context,
					R.string.pickup_client_title,
					R.string.pickup_client_message,
					DIALOG_PICKUP_CLIENT);
			d.setOnDismissListener(this);
			break;

		default:
			d = super.onCreateDialog(id);
		}
		return d;
	}

	private void callStartStreetService(final Dialog d) {
		// The street service starts locally only after the server accepts it; on failure an error
		// is shown and the status is left unchanged.
		BTRestTask rt = new BTRestTask(new EmptyRestTaskListener() {
			@Override
			public void onPostExecute(int result, JSONObject response) {
				if (result == 0) {
					StatusManager.instance().startStreetService();
					d.dismiss();
				} else {
					BTUtil.alertError(context, R.string.connectionr_error);
				}
			}

		}, context);

		rt.addParameter(lastLocation.location);
		rt.execute("/taxi/start_street_service");
		AppEventsLogger logger = AppEventsLogger.newLogger(this);
		Bundle parameters = new Bundle();
		parameters.putString("taxiID", Config.getTaxiId(getApplicationContext()));
		logger.logEvent("Start street service", parameters);
		logger.flush();
	}

	/**
	 * The keypad amount is routed by status: hired ends a dispatched ride, street service ends a
	 * street ride, and any other status sends nothing.
	 */
	private void callFinishService(double serviceImport) {
		if (StatusManager.instance().getStatus() == StatusManager.HIRED_STATE) {
			callFinishServiceBT(serviceImport);
		} else {
			if (StatusManager.instance().getStatus() == StatusManager.STREET_SERVICE_STATE) {
				callFinishStreetService(serviceImport);
			}
		}
	}

	private void callFinishStreetService(double serviceImport) {
		BTRestTask rt = new BTRestTask(new EmptyRestTaskListener() {
			@Override
			public void onPostExecute(int result, JSONObject response) {
				if (result == 0) {
					StatusManager.instance().free();
					// After freeing the taxi, a stored pending reservation, if any, is offered
					// right away.
					startPendingService();
				} else {
					BTUtil.alertError(context, R.string.connectionr_error);
				}
			}
		}, context);
		rt.addParameter("import", Double.toString(serviceImport));
		rt.addParameter(lastLocation.location);
		rt.execute("/taxi/end_street_service");
		AppEventsLogger logger = AppEventsLogger.newLogger(this);
		Bundle parameters = new Bundle();
		parameters.putString("taxiID", Config.getTaxiId(getApplicationContext()));
		logger.logEvent("End street service", parameters);
		logger.flush();
	}

	private void callPickupClient() {
		if (currentService != null) {
			BTRestTask rt = new BTRestTask(new EmptyRestTaskListener() {
				@Override
				public void onPostExecute(int result, JSONObject response) {
					// On success the status becomes hired and the camera zooms to 16 on the taxi.
					if (result == 0) {
						StatusManager.instance().hired();
						if (mapView != null) {
							mapView.animateCamera(lastLocation.getCameraUpdateWithZoom(16));
						}
					} else {
						BTUtil.alertError(context, R.string.connectionr_error);
					}
				}
			}, context);
			rt.addParameter("reservationId", currentService.getReservationId());
			rt.addParameter(lastLocation.location);
			rt.execute("/service/pickup");
			AppEventsLogger logger = AppEventsLogger.newLogger(this);
			Bundle parameters = new Bundle();
			parameters.putString("taxiID", Config.getTaxiId(getApplicationContext()));
			logger.logEvent("Service pickup", parameters);
			logger.flush();
		}
	}

	private void callFinishServiceBT(double serviceImport) {
		if (currentService != null) {
			// The client panel is hidden before the reply arrives. The service is cleared only on
			// success, so a failed call leaves it assigned for a retry.
			showClientInfo(false);
			BTRestTask rt = new BTRestTask(new EmptyRestTaskListener() {
				@Override
				public void onPostExecute(int result, JSONObject response) {
					if (result == 0) {
						currentService = null;
						StatusManager.instance().free();
						Toast t = Toast.makeText(getApplicationContext(), R.string.service_finished, Toast.LENGTH_SHORT);
						t.show();
						FlurryAgent.endTimedEvent("onService");
						FlurryAgent.endTimedEvent("onBusy");
						startPendingService();
					} else {
						BTUtil.alertError(context, R.string.connectionr_error);
					}
				}
			}, context);
			rt.addParameter(lastLocation.location);
			rt.addParameter("reservationId", currentService.getReservationId());
			rt.addParameter("import", Double.toString(serviceImport));
			rt.execute("/service/end");
			AppEventsLogger logger = AppEventsLogger.newLogger(this);
			Bundle parameters = new Bundle();
			parameters.putString("taxiID", Config.getTaxiId(getApplicationContext()));
			logger.logEvent("Service Finished", parameters);
			logger.flush();
		}
	}

	private void startPendingService() {
		Service s = Config.getPendingService(getApplicationContext());
		if (s != null) {
			// The pending reservation is passed as a parcelable extra to the about-to-start screen
			// and then removed from Config, so it is offered only once.
			Intent dialogIntent = new Intent(context, AboutToStartDialog.class);
			dialogIntent.putExtra("SERVICE_PARCELABLE_OBJECT", s);
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(dialogIntent);
			Config.setPendingService(getApplicationContext(), null);
		}
	}

	/**
	 * Reports status "3" to /taxi/updateposition, then stops the presence service and finishes the
	 * activity whatever the reply.
	 */
	private void setOfflineAndFinish() {
		BTRestTask rt = new BTRestTask(new EmptyRestTaskListener() {
			@Override
			public void onPostExecute(int result, JSONObject response) {
				if (result == 0) {
					stopPresenceService();
					finish();
				} else {
					stopPresenceService();
					finish();

					// retry once after a delay, posted so the UI thread does not sleep
					mapHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								BTRestTask rt = new BTRestTask(getApplicationContext());
								if (lastLocation != null) {
									rt.addParameter(lastLocation.location);
								}
								rt.addParameter("status", "3");
								rt.execute("/taxi/updateposition");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 10000);
				}
			}
		}, context);
		if (lastLocation != null) {
			rt.addParameter(lastLocation.location);
		}
		rt.addParameter("status", Integer.toString(3));
		rt.execute("/taxi/updateposition");
	}

	@Override
	public void incidencesList(List<Location> incidencesList) {
		// Markers from the previous list are removed from the map before the new ones are drawn,
		// so incidences never pile up.
		if (incidences == null) {
			incidences = new ArrayList<Marker>();
		}
		for (Marker m : incidences) {
			m.remove();
		}
		incidences.clear();
		MarkerOptions mo = new MarkerOptions();
		mo.anchor(0.5f, 0.5f);
		for (Location l : incidencesList) {
			// The provider string of each location picks its icon: "1" accident, "2" works, "3"
			// retention, anything else the clients icon.
			int icon = R.drawable.poi_clients;
			if (l.getProvider().equals("1")) {
				icon = R.drawable.poi_accident;
			} else if (l.getProvider().equals("3")) {
				icon = R.drawable.poi_retention;
			} else if (l.getProvider().equals("2")) {
				icon = R.drawable.poi_works;
			}
			mo.icon(BitmapDescriptorFactory.fromResource(icon));
			mo.position(new LatLng(l.getLatitude(), l.getLongitude()));
			incidences.add(mapView.addMarker(mo));
		}
	}

	@Override
	public void incidenceReported(boolean r) {
		int message = R.string.connectionr_error;
		if (r) {
			message = R.string.incidence_sent;
		}
		Toast t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		t.show();
	}

	/**
	 * CALLBACK
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dialogs that are not CancelableDialog, and cancelable ones not cancelled, trigger their
		// action; a cancelled dialog does nothing.
		if (!(dialog instanceof CancelableDialog) || !((CancelableDialog) dialog).wasCancelled()) {
			if (dialog instanceof KeypadDialog) {
				// The keypad value is read in hundredths: 1250 becomes 12.50.
				double importValue = ((KeypadDialog) dialog).getImportValue() / 100.0;
				callFinishService(importValue);
			} else if (dialog instanceof TwoButtonDialog) {
				// The type is the dialog id passed in onCreateDialog.
				int type = ((TwoButtonDialog) dialog).getType();
				if (type == DIALOG_STREET_SERVICE_START) {
					callStartStreetService((TwoButtonDialog) dialog);
				} else if (type == DIALOG_PICKUP_CLIENT) {
					callPickupClient();
				}
			}
		}
	}

	@Override
	public void onMyLocationChange(Location location) {
		// Fixes are ignored while the location layer is off, which onPause sets.
		if (location != null && mapView.isMyLocationEnabled()) {
			float incidenceDistance = 0;
			if (lastIncidencesLocation != null) {
				incidenceDistance = lastIncidencesLocation.distanceTo(location);
			}
			long now = System.currentTimeMillis();
			float incidenceTime = now - lastIncidenceTime;
			// The first fix always refreshes incidences; later ones refresh when the taxi has
			// moved more than 500 m, distanceTo returning metres, or when more than 300000 ms have
			// passed.
			if (lastIncidencesLocation == null || incidenceDistance > 500 || incidenceTime > 300000) {
				Log.w("III", "lastIncidencesLocation " + lastIncidencesLocation);
				Log.w("III", "incidenceDistance " + incidenceDistance);
				Log.w("III", "incidenceTime " + incidenceTime);
				incidencesRestTask.refresh(location);
				lastIncidencesLocation = location;
				lastIncidenceTime = now;
			}
			LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
			boolean follow = followTaxi;
			// Without a valid previous position the camera follows once, even if tracking was
			// turned off.
			if (!lastLocation.isValid()) {
				follow = true;
			}
			// While heading to a client, the view is fit to the taxi and pickup on every fix,
			// which replaces tracking.
			if (StatusManager.instance().getStatus() == StatusManager.DISPATCHING_STATE && currentService != null) {
				Location userLocation = currentService.getLocation();
				if (userLocation != null) {
					zoomToSpan(location, userLocation);
				}
				follow = false;
			} else if (StatusManager.instance().getStatus() == StatusManager.HIRED_STATE && currentService != null) {
				Location userLocation = currentService.getLocation();
				// Once hired, the client marker is hidden when the taxi is more than 100 m from
				// the pickup point, and the route line is hidden.
				if (userLocation != null && location.distanceTo(userLocation) > 100.0) {
					clientMarker.setVisible(false);
				}
				if (routePoly.isVisible()) {
					routePoly.setVisible(false);
				}
			} else {
				if (clientMarker.isVisible()) {
					clientMarker.setVisible(false);
				}
				if (routePoly.isVisible()) {
					routePoly.setVisible(false);
				}
			}
			if (follow) {
				// The bearing is taken from the previous position to the new one, so it must be
				// read before updateLocation below overwrites lastLocation.
				float bearing = lastLocation.bearingTo(location);
				float zoom = LocationContext.filterZoom(mapView.getCameraPosition().zoom);
				CameraUpdate cu;
				// A nonzero bearing turns the camera to the direction of travel, keeping the
				// current tilt.
				if (bearing != 0.0f) {
					CameraPosition cp = new CameraPosition(ll, zoom, mapView.getCameraPosition().tilt, bearing);
					cu = CameraUpdateFactory.newCameraPosition(cp);
				} else {
					cu = CameraUpdateFactory.newLatLngZoom(ll, zoom);
				}
				mapView.animateCamera(cu);
			}
			lastLocation.updateLocation(location);
			taxiMarker.setPosition(ll);
			taxiMarker.setVisible(true);
		}
	}

	/**
	 * Listener Methods
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSherlock().getMenuInflater().inflate(R.menu.main_menu, menu);
		menuMyLocation = menu.findItem(R.id.menu_mylocation);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (followTaxi) {
			// Alpha 50 dims the my-location icon while the camera already follows the taxi; full
			// alpha shows that tapping it will recenter.
			menuMyLocation.getIcon().setAlpha(50);
		} else {
			menuMyLocation.getIcon().setAlpha(255);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean r = true;

		switch (item.getItemId()) {
		case R.id.menu_warning_clients:
			showDialog(DIALOG_CLIENTS);
			break;
		case R.id.menu_warning:
			showDialog(DIALOG_WARNING);
			break;
		case R.id.menu_mylocation:
			// Recentering needs a valid last position; without one, the tap does nothing.
			if (lastLocation.isValid()) {
				followTaxi(true);
				mapView.animateCamera(lastLocation.getCameraUpdate());
			}
			break;
		case R.id.menu_exit: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.alert_exit_title);
			builder.setMessage(R.string.alert_exit_text);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Going offline, stopping the service and finishing happen only after the
					// driver confirms; the logout event below is logged as soon as the dialog
					// opens.
					setOfflineAndFinish();
					FlurryAgent.endTimedEvent("activate");
					if (context != null) {
						FlurryAgent.onEndSession(context);
					}
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.create();
			builder.show();
			AppEventsLogger logger = AppEventsLogger.newLogger(this);
			Bundle parameters = new Bundle();
			parameters.putString("taxiID", Config.getTaxiId(getApplicationContext()));
			logger.logEvent("User logout", parameters);
			logger.flush();
			break;
		}
		case R.id.menu_myServices:
			Intent intent = new Intent(this, MyServicesListActivity.class);
			startActivity(intent);
			break;
		case R.id.menu_myPrereservations:
			Intent intentPR = new Intent(this, PendingReservationsList.class);
			startActivity(intentPR);
			break;

		case R.id.menu_InformationTable:
			Intent intentInformationTable = new Intent(this, InformationTableActivity.class);
			startActivity(intentInformationTable);
			break;
		case R.id.menu_share:
			final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getString(R.string.recommend_subject));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, getApplicationContext().getString(R.string.recommend_body));
			try {
				startActivity(Intent.createChooser(sharingIntent,
						getApplicationContext().getString(R.string.recommend_title)));
			} catch (ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
			break;
		case R.id.menu_preferences:
			Intent intentPref = new Intent(this, Preferences.class);
			startActivity(intentPref);
			break;
		default:
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}

	@Override
	public void onMapClick(LatLng point) {
		// Any tap on the map stops camera tracking until the my-location item is used.
		followTaxi(false);
	}

	@Override
	public void onInit(int status) {
	}

	private void speakOut(String text, String key) {
	}

	/**
	 * Handle the results from the voice recognition activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_SPEECH: {
			if (resultCode == RESULT_OK) {
				// The reply counts when any result is a word starting with "s" shorter than four
				// letters, such as "si", or is exactly "no"; otherwise a "No results." toast is
				// shown.
				ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				boolean doIt = false;
				for (String word : text) {
					if ((word.toLowerCase().startsWith("s") && word.length() < 4) || word.toLowerCase().equals("no")) {
						doIt = true;
						break;
					}

				}
				if (!doIt) {
					Toast.makeText(getApplicationContext(), "No results.", Toast.LENGTH_SHORT).show();
				}

			}
			break;
		}

		}
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// After the new-service utterance finishes, speech recognition in the default Spanish
		// locale is started; its result returns to onActivityResult under RESULT_SPEECH. Devices
		// without a recognizer skip this.
		if (utteranceId.equals(MainMapActivity.NEW_SERVICE_UTTERANCE_ID)) {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, DEFAULT_LOCALE.toString());
			try {
				startActivityForResult(intent, RESULT_SPEECH);
			} catch (ActivityNotFoundException a) {
			}
		}
	}

	public Location getLastLocation() {
		return lastLocation != null ? lastLocation.location : null;
	}

	public void setCurrentService(Service service) {
		// An already assigned service is never replaced here; it changes only through the server
		// reply, finishing a ride or cancelService.
		if (currentService == null) {
			currentService = service;
		}
	}

	/**
	 * Drops the current service when it is the one cancelled, frees the taxi and hides the client
	 * panel, on the main thread as push messages arrive on their own.
	 */
	public static void cancelService(final long reservationId) {
		// The work is posted to the main looper so the static service and the views are changed on
		// the UI thread. Only a cancellation matching the current reservation id has any effect.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (currentService != null && currentService.getReservationId() == reservationId) {
					currentService = null;
					StatusManager.instance().cancel();
					if (me != null) {
						me.showClientInfo(false);
					}
				}
			}
		});
	}

	private void setActionBarIcon(int icon) {
		final AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(final Integer... params) {
				return params[0];
			}

			// The header icon is chosen on the main thread from the pref_elite preference.
			@Override
			protected void onPostExecute(Integer result) {
				final ActionBar actionBar = MainMapActivity.this.getSupportActionBar();
				boolean isElite = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
						"pref_elite", false);
				if (isElite) {
					actionBar.setIcon(R.drawable.elite_taxi_bcn_header);
				} else {
					actionBar.setIcon(R.drawable.bytaxiicon_header);
				}
			}
		};
		task.execute(icon);
	}

	/**
	 * Route lookup runs off the main thread; only a route with at least one point replaces the
	 * polyline and shows it.
	 */
	private class RouteResolver extends AsyncTask<Location, Void, Road> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Road route) {
			if (route != null) {
				ArrayList<LatLng> points = route.getDirection();
				if (points != null && points.size() > 0) {
					routePoly.setPoints(points);
					routePoly.setVisible(true);
				}
			}
		}

		@Override
		protected Road doInBackground(Location... location) {
			return RoadProvider.calcRoute(location[0], location[1]);
		}
	}
}
