/*
 * Turns incoming push messages into on-device actions for the taxi app. handleMessage chooses a
 * branch by comparing the action string, and each branch reads its own keys from the intent
 * extras, or from the parsed service JSON for the three service actions. The service handlers
 * build a Service, post a status-bar notification whose id is the reservation id, and may open a
 * dialog activity at once, depending on the taxi status held by StatusManager; cancelling later
 * removes that notification through the same id. The other branches show toasts, popups or
 * notifications, launch an intent described in the push, log preferences or report position.
 * handleRegistration sends a GCM registration id to the server only when it differs from the id
 * stored in Config, and registerToGCM starts a new GCM registration.
 */
package es.valridor.taximeter.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;

import es.valridor.tasks.EmptyRestTaskListener;
import es.valridor.taximeter.MainMapActivity;
import es.valridor.taximeter.PopupNotification;
import es.valridor.taximeter.R;
import es.valridor.taximeter.core.StatusManager;
import es.valridor.taximeter.geo.Service;
import es.valridor.taximeter.prereservations.AboutToStartDialog;
import es.valridor.taximeter.prereservations.NewPrereservationDialog;
import es.valridor.taximeter.util.BTRestTask;
import es.valridor.taximeter.util.BTUtil;
import es.valridor.taximeter.util.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushHandler {
	
	/**
	 * Action names matched against the action passed to handleMessage; matching is exact and
	 * case-sensitive, and each name selects one branch.
	 */
	private static final String NEW_SERVICE_ACTION = "NEW_SERVICE";
	private static final String NEW_PRERESERVED_SERVICE_ACTION = "NEW_PRERESERVED_SERVICE";
	private static final String PRERESERVED_SERVICE_ABOUT_TO_START_ACTION = "PRERESERVED_SERVICE_ABOUT_TO_START";
	private static final String CANCEL_SERVICE_ACTION = "CANCEL_SERVICE";
	private static final String CONFIG_ACTION = "CONFIG";
	private static final String TOAST_ACTION = "TOAST";
	private static final String POPUP_ACTION = "POPUP";
	private static final String NOTIFICATION_ACTION = "NOTIFICATION";
	
	private static final String INFO_ACTION = "INFO";
	private static final String INTENT_ACTION = "INTENT";
	
	public static final String SHARED_PREFERENCES_NAME = "c2dmprefs";
	
	/**
	 * Sender id passed to GCMRegistrar.register in registerToGCM.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final String WEB_POPUP_ACTION = "WEB_POPUP";

	/**
	 * equals is called on the constants, so a null action falls through to the final warning
	 * instead of throwing. serviceJSON is read only by the three service branches, while the other
	 * branches read intentExtras and need it to be non-null.
	 */
	public static void handleMessage(
			Context context, String action, JSONObject serviceJSON, Bundle intentExtras) {
		String reservationId = null;
		if (NEW_SERVICE_ACTION.equals(action)) {
			handleNewService(context, serviceJSON, intentExtras);
		} else if (NEW_PRERESERVED_SERVICE_ACTION.equals(action)) {
			handleNewPrereservedService(context, serviceJSON, intentExtras);
		} else if (PRERESERVED_SERVICE_ABOUT_TO_START_ACTION.equals(action)) {
			handlePrereservationAboutToStart(context, serviceJSON, intentExtras);
		} else if (CANCEL_SERVICE_ACTION.equals(action)) {
			// The id arrives as a string; handleCancelService parses it as a long.
			reservationId = intentExtras.getString("service_id");
			handleCancelService(context, reservationId, intentExtras);
		} else if (CONFIG_ACTION.equals(action)) {
			handleConfig(context, intentExtras);
		} else if (INFO_ACTION.equals(action)) {
			String what = intentExtras.getString("what");
			handleInfo(context, what, intentExtras);
		} else if (TOAST_ACTION.equals(action)) {
			String msg = intentExtras.getString("message");
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} else if (POPUP_ACTION.equals(action)) {
			String msg = intentExtras.getString("message");
			String title = intentExtras.getString("title");
			// Defaults used when the push omits these keys: a message id of "0000" and the title
			// "INFO". For example, extras holding only message lead to showPopupInfo(context,
			// "INFO", msg, "0000").
			String msgId = "0000";
			
			try {
				msgId = intentExtras.getString("messageId");
			} catch (Throwable e) {}
			if (msgId == null) {
				msgId = "0000";
			}
			if (title == null) {
				title = "INFO";
			}
			 
			BTUtil.showPopupInfo(context, title, msg, msgId);
		} else if(WEB_POPUP_ACTION.equals(action)) {
			// Same defaults as the POPUP branch, plus webUrl, which is passed on as-is even when
			// it is null.
			System.out.println(WEB_POPUP_ACTION + intentExtras);
			
			String msg = intentExtras.getString("message");
			String title = intentExtras.getString("title");
			String webUrl = intentExtras.getString("webUrl");
			String msgId = "0000";
			try {
				msgId = intentExtras.getString("messageId");
			} catch (Throwable e) {}
			if (msgId == null) {
				msgId = "0000";
			}
			if (title == null) {
				title = "INFO";
			}
			BTUtil.showWebPopup(context, title, msg, msgId, webUrl);

		} else if (NOTIFICATION_ACTION.equals(action)) {
			String msg = intentExtras.getString("message");			
			BTUtil.showRemoteNotification(context, msg, false);
		} else if (INTENT_ACTION.equals(action)) {
			// The intent is built in priority order: action with a URI, then action alone, then a
			// class name loaded by reflection. If the class cannot be loaded, or none of the keys
			// is present, intent stays null and nothing is launched.
			Intent intent = null;
			String intentAction = intentExtras.getString("intent_action");
			String intentUri = intentExtras.getString("intent_uri");
			if (intentAction != null && intentUri != null) {
				Uri uri = Uri.parse(intentUri);
				intent = new Intent(intentAction, uri);	
			} else if (intentAction != null) {
				intent = new Intent(intentAction);
			} else {
				String intentClass = intentExtras.getString("intent_class");
				if (intentClass != null) {
					try {
						Class<?> c = Class.forName(intentClass);
						intent = new Intent(context, c);
					} catch (Throwable t) {}
				}
			}
			if (intent != null) {
				// NEW_TASK is required because the context may not be an Activity, and starting an
				// activity from such a context without this flag throws.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} else {
			Log.w("BT", "Unknown PUSH " + action);
		}
	}
	
	
	
	/**
	 * A reservation is about to start
	 * @param context
	 * @param serviceJSON
	 * @param intentExtras
	 */
	private static void handlePrereservationAboutToStart(
			Context context, JSONObject serviceJSON, Bundle intentExtras) {
		// Nothing is shown when the JSON is missing or the device has no taxi id. A reservation id
		// of 0 after loading is also treated as no service.
		if (serviceJSON == null) {
			Log.e("BT", "Service JSON malformed or not found");
		} else if (!Config.EMPTY_TAXIID.equals(Config.getTaxiId(context))) {//Taxi identify
			Service service = new Service();
			service.load(serviceJSON);
			if (service.getReservationId() != 0) {
				Location lastLocation = null;
				if (MainMapActivity.getInstance() != null) {
					lastLocation = MainMapActivity.getInstance().getLastLocation();
				}
				String distance = null;
				if (lastLocation != null && service.getLocation() != null) {
					float d = BTUtil.distanceBetween(lastLocation, service.getLocation());
					distance = BTUtil.format(d / 1000d);
				}
					
		        NotificationManager nmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
		        //Icon and such
		        RemoteViews cview = new RemoteViews(context.getPackageName(), R.layout.notification);
		        cview.setImageViewResource(R.id.notification_icon, 
		        		R.drawable.notification_service);
		        // The pickup time and the hidden address fill the placeholders of the string
		        // resource, in that order.
		        String notificationText = String.format(context.getString(R.string.service_about_to_start_info),
		        		service.getPickupTime(), service.getHiddenAddress());
		        cview.setTextViewText(R.id.notification_text, notificationText);
		        		
				
		        Notification notification = new Notification(R.drawable.notification_service, 
		        		service.getHiddenAddress(), 
		        		System.currentTimeMillis());
		        
		        notification.contentView = cview;
		        notification.defaults |= Notification.DEFAULT_SOUND;
		        notification.defaults |= Notification.DEFAULT_VIBRATE;
		        // Ongoing plus no-clear keeps the notification through "clear all", and insistent
		        // repeats its sound until it is cancelled or opened.
		        notification.flags |= (Notification.FLAG_ONGOING_EVENT|Notification.FLAG_INSISTENT
		        		|Notification.FLAG_NO_CLEAR);
		        Intent popupIntent = new Intent(context, AboutToStartDialog.class);		        	
		        popupIntent.putExtra("SERVICE_PARCELABLE_OBJECT", service);
		        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_USER_ACTION
		        		|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        // The reservation id, narrowed to int, is the request code. FLAG_UPDATE_CURRENT
		        // makes a repeat push for the same reservation replace the extras of the existing
		        // PendingIntent instead of keeping the stale ones.
		        PendingIntent pintent = PendingIntent.getActivity(context, 
		        		(int) service.getReservationId(), popupIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		        notification.contentIntent = pintent;
		        //In case I click when taxi is set as busy
		        //I will see a notification an nothing else
		        if(StatusManager.instance().getStatus() == StatusManager.FREE_STATE) {
		        	context.startActivity(popupIntent);
		        } else {
		        	Config.setPendingService(context, service);
		        }
		        // Posting with the same int id replaces any earlier notification for this
		        // reservation; handleCancelService cancels with the same id.
		        nmanager.notify((int) service.getReservationId(), notification);
			}
		}
		
	}

	/**
	 * Handle a new service
	 * @param context
	 * @param serviceJSON
	 * @param intentExtras
	 */
	public static void handleNewService(
			Context context, JSONObject serviceJSON, Bundle intentExtras) {
		if (serviceJSON == null) {
			Log.e("BT", "Service JSON malformed or not found");
		} else if (!Config.EMPTY_TAXIID.equals(Config.getTaxiId(context))) {//Taxi identify
			// New immediate services are acted on only while the taxi is FREE; in any other status
			// the push is dropped without a log entry.
			if(StatusManager.instance().getStatus() == StatusManager.FREE_STATE) {
				Service service = new Service();
				service.load(serviceJSON);
				if (service.getReservationId() != 0) {
					Location lastLocation = null;
					if (MainMapActivity.getInstance() != null) {
						lastLocation = MainMapActivity.getInstance().getLastLocation();
					}
					String distance = null;
					// The distance is sent only when both positions are known. For example, 2500 m
					// becomes 2.5 before BTUtil.format, and the distance extra is left out when
					// either location is missing.
					if (lastLocation != null && service.getLocation() != null) {
						float d = BTUtil.distanceBetween(lastLocation, service.getLocation());
						distance = BTUtil.format(d / 1000d);
					}
					
			        NotificationManager nmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
			        //Icon and such
			        RemoteViews cview = new RemoteViews(context.getPackageName(), R.layout.notification);
			        cview.setImageViewResource(R.id.notification_icon, 
			        		R.drawable.notification_service);
			        cview.setTextViewText(R.id.notification_text, service.getHiddenAddress());
			        
			        Notification notification = new Notification(R.drawable.notification_service, 
			        		service.getHiddenAddress(), 
			        		System.currentTimeMillis());
			        
			        notification.contentView = cview;
			        notification.defaults |= Notification.DEFAULT_SOUND;
			        notification.defaults |= Notification.DEFAULT_VIBRATE;
			        notification.flags |= Notification.FLAG_INSISTENT;
			        // This intent is opened when the notification is tapped. A second, separate
			        // intent below is launched straight away.
			        Intent popupIntent = new Intent(context, PopupNotification.class);		        	
			        popupIntent.putExtra("msg", service.getHiddenAddress());
			        popupIntent.putExtra("ttl", service.getTtl());
			        if (distance != null) {
			        	popupIntent.putExtra("distance", distance);
			        }
			        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP
			        		|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			        popupIntent.putExtra("service", service);
			        // Records when this notification intent was built.
			        popupIntent.putExtra("SERVICE_CREATION_TIME", System.currentTimeMillis());
			        PendingIntent pintent = PendingIntent.getActivity(context, 
			        		(int) service.getReservationId(), popupIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			        notification.contentIntent = pintent;
			        
			        nmanager.notify((int) service.getReservationId(), notification);
			        
			        //Activity
			        Intent intent = new Intent(context, PopupNotification.class);		        	
			        intent.putExtra("msg", service.getHiddenAddress());
			        intent.putExtra("ttl", service.getTtl());
			        if (distance != null) {
			        	intent.putExtra("distance", distance);
			        }
			        // Unlike the notification intent, this one has no CLEAR_TOP flag and no
			        // creation time, and it carries the same msg, ttl, distance and service
			        // extras.
			        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
			        intent.putExtra("service", service);
			        context.startActivity(intent);
				}
			}
		}
	}
	
	
	/**
	 * A new prereserved service!
	 * @param context
	 * @param serviceJSON
	 * @param intentExtras
	 */
	public static void handleNewPrereservedService(
			Context context, JSONObject serviceJSON, Bundle intentExtras) {
		if (serviceJSON == null) {
			Log.e("BT", "Service JSON malformed or not found");
		} else if (!Config.EMPTY_TAXIID.equals(Config.getTaxiId(context))) {//Taxi identify
			//Accept prereservations whatever the taxi is busy or not
			Service service = new Service();
			// Prereservations are handled whatever the taxi status is, unlike handleNewService.
			service.load(serviceJSON);
			if (service.getReservationId() != 0) {
				if (MainMapActivity.getInstance() != null) {
					MainMapActivity.getInstance().getLastLocation();
				}
					
		        NotificationManager nmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
		        //Icon and such
		        RemoteViews cview = new RemoteViews(context.getPackageName(), R.layout.notification);
		        cview.setImageViewResource(R.id.notification_icon, 
		        		R.drawable.notification_service);
		        cview.setTextViewText(R.id.notification_text, service.getHiddenAddress());
		        
		        Notification notification = new Notification(R.drawable.notification_service, 
		        		service.getHiddenAddress(), 
		        		System.currentTimeMillis());
		        
		        notification.contentView = cview;
		        // Sound and vibration are combined in one mask, which has the same effect as the
		        // two separate ORs used in the other handlers.
		        notification.defaults |= (Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
		        notification.flags |= Notification.FLAG_INSISTENT;
		        Intent popupIntent = new Intent(context, NewPrereservationDialog.class);
		        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP
		        		|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		        // The key here, SERVICE_PARCELABLE_OBJECT, differs from the "service" key that
		        // PopupNotification receives, so each dialog reads its own key.
		        popupIntent.putExtra("SERVICE_PARCELABLE_OBJECT", service);
		        popupIntent.putExtra("CREATION_TIME_ID", System.currentTimeMillis());
		        PendingIntent pintent = PendingIntent.getActivity(context, 
		        		(int) service.getReservationId(), popupIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		        notification.contentIntent = pintent;
		        
		        // After notifying, the same intent used for the notification tap is also started
		        // at once, so the dialog opens immediately.
		        nmanager.notify((int) service.getReservationId(), notification);
		        
		        //Launch activity
		        context.startActivity(popupIntent);       
			}
		}
	}


	public static void handleRegistration(Context context, String id) {
		sendGCMPushIdToServer(id, context);	
	}	
	
	private static void sendGCMPushIdToServer(final String registrationId, final Context context) {
		// The stored id must be non-null, because equals is called on it. When it matches the new
		// id, only an analytics event is logged and nothing is sent.
		String oldValue = Config.getGCMRegistrationId();
		if (oldValue.equals(registrationId)) {
			FlurryAgent.logEvent("register_push (not sent)");
		} else {
			Map<String, String> params = new HashMap<String,String>();
			params.put("old", oldValue);
			params.put("new", registrationId);
			FlurryAgent.logEvent("register_push (send)", params);
			
			// The request is asynchronous. The stored id is updated only when the result is 0, so
			// a failed send leaves the old value, and the next identical id is sent again.
			BTRestTask rt = new BTRestTask(new EmptyRestTaskListener() {
				
				@Override
				public void onPostExecute(int result, JSONObject json) {
					if (result == 0) {
						try {
							// Any error while saving or logging is swallowed, so the callback
							// never throws.
							Config.setGCMRegistrationId(registrationId);
							FlurryAgent.logEvent("register_push (ok)");
						} catch (Throwable t) {}
					} else {
						Map<String, String> params = new HashMap<String, String>();
						params.put("json", "" + json);
						params.put("error", "" + result);
						FlurryAgent.logEvent("register_push (ko)", params);						
					}
				}
			}, context);
			// The server receives only the new id; the old and new values go only to the analytics
			// event.
			rt.addParameter("registrationId", registrationId);
			rt.execute("/taxi/register_push");
		}
	}
	
	
	public static void handleCancelService(
			Context context, String serviceId, Bundle intentExtras) {
		// serviceId must be a decimal long. parseLong throws NumberFormatException on null or
		// non-numeric input, before anything is cancelled.
		long reservationId = Long.parseLong(serviceId);
		// The id is narrowed to int the same way as in the notify calls, so the ids match and the
		// right notification is removed.
		BTUtil.cancelNotification(context, (int) reservationId);
		MainMapActivity.cancelService(reservationId);
	}
	
	/**
	 * Answers as the presence link does: with the taxi's current position
	 */
	public static void handleInfo(
			Context context, String what, Bundle intentExtras) {
		// Both what and the extras are ignored, so every INFO push triggers the same position
		// upload.
		new BTRestTask(context).execute("/taxi/updateposition");
	}
	
	
	/**
	 * Logs the shared preferences
	 * @param context
	 * @param intentExtras
	 */
	public static void handleConfig(
			Context context, Bundle intentExtras) {
		try {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			// Every entry of the default preferences is written at info level with a "==> key:
			// value" prefix.
			Map<String, ?> allEntries = sharedPrefs.getAll();

			for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			     Log.i("BT", "==> " + entry.getKey() + ": " + entry.getValue());
			}
		} catch (Exception e) {
			Log.e("BT", "ERROR on handleConfig " + e.getMessage());
		}
	}	
	
	/**
	 * Register to the GCM server
	 * @param context
	 */
	public static void registerToGCM(Context context) {
		FlurryAgent.logEvent("START_REGISTER_TO_GCM");
		// Marks the device as not registered on the server before a new registration is requested.
		GCMRegistrar.setRegisteredOnServer(context, false);
		GCMRegistrar.register(context, SENDER_ID);
		System.out.println("---");
	}

}
