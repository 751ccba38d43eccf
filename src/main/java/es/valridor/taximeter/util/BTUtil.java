/*
 * Static helpers used across the app: status-bar notifications that open the main map, launches of
 * the popup activity with an optional alert sound, conversions between map points in microdegrees
 * and Location objects, distance in meters, simple alert dialogs, an MD5 hex digest and
 * two-decimal number formatting. One shared DecimalFormat backs both the distance text for popups
 * and format(). Every helper is stateless apart from that formatter and the fixed notification
 * ids.
 */
package es.valridor.taximeter.util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.RemoteViews;

import com.google.android.maps.GeoPoint;

import es.valridor.taximeter.MainMapActivity;
import es.valridor.taximeter.PopupNotification;
import es.valridor.taximeter.R;
import es.valridor.taximeter.geo.Service;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class BTUtil {
	/**
	 * Posting again with the same id replaces the earlier notification instead of adding a second
	 * one.
	 */
	public static final int NOTIFICATIONID = 1;
	public static final int REMOTE_NOTIFICATIONID = 2;
	public static final int RUNNING_NOTIFICATIONID = 3;
	
	/**
	 * At most two decimals with a dot separator whatever the device locale, so 1.2345 gives "1.23"
	 * and 2.0 gives "2".
	 */
	private static final DecimalFormat df = new DecimalFormat("#.##",new DecimalFormatSymbols(Locale.ENGLISH));
	
	public static void showNotification(Context context, String msg, boolean insistent) {
		showNotification(context,R.drawable.notification_service,msg,insistent,true,NOTIFICATIONID);
	}
	
	public static void showRemoteNotification(Context context, String msg, boolean insistent) {
		showNotification(context,R.drawable.notification_info,msg,insistent,true,REMOTE_NOTIFICATIONID);
	}
	
	/**
	 * The content is a custom layout holding the icon and text, and tapping it opens the main map
	 * activity. With autocancel the notification goes away on tap and plays the default sound and
	 * vibration; without it the user cannot clear it. Insistent makes the sound repeat until the
	 * notification is dealt with.
	 */
	public static void showNotification(Context context, int icon, String text, boolean insistent, boolean autocancel,
			int notificationId) {
		NotificationManager nmanager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		RemoteViews cview = new RemoteViews(context.getPackageName(), R.layout.notification);
		cview.setImageViewResource(R.id.notification_icon, icon);
		cview.setTextViewText(R.id.notification_text, text);
		
		Notification notification = new Notification(icon, text, System.currentTimeMillis());
		notification.contentView = cview;
		
		Intent intent = new Intent(context,MainMapActivity.class);
		// SINGLE_TOP reuses the map activity if it is already on top instead of stacking another
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		if(autocancel) {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		else {
			notification.flags |= Notification.FLAG_NO_CLEAR;
		}
		
		if(insistent) {
			notification.flags |= Notification.FLAG_INSISTENT;
		}
		
		// Request code 0 with the same intent means every notification shares one pending intent.
		PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		notification.contentIntent = pintent;
		
		nmanager.notify(notificationId,notification);
	}
	
	public static void cancelNotification(Context context, int notificationId) {
		NotificationManager nmanager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nmanager.cancel(notificationId);
	}
	
	/**
	 * The distance is only sent when both locations are known; 1534.6 meters becomes "1.53"
	 * kilometers. The service object itself travels as an extra, so its class must be one Intent
	 * can carry.
	 */
	public static void showPopupService(Context context, Service service, Location lastLocation) {
		Intent dialogIntent = new Intent(context,PopupNotification.class);
		
		String distance = null;
		if(lastLocation != null && service.getLocation() != null) {
			float d = distanceBetween(
					lastLocation, 
					service.getLocation());
			distance = df.format(d/1000.0);
		}
		
		dialogIntent.putExtra("msg", service.getHiddenAddress());
		dialogIntent.putExtra("ttl", service.getTtl());
		if(distance != null) {
			dialogIntent.putExtra("distance",distance);
		}
		// NEW_TASK is needed because the context may not be an activity; NO_USER_ACTION keeps the
		// current activity from treating the launch as the user leaving it.
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		dialogIntent.putExtra("service", service);
		context.startActivity(dialogIntent);
	}
	
	/**
	 * The popup is started before the sound, so a failure in the sound part, which is swallowed,
	 * never stops the popup.
	 */
	public static void showPopupInfo(Context context, String title, String msg, String msgId) {
		Intent dialogIntent = new Intent(context,PopupNotification.class);
		dialogIntent.putExtra("msg", msg);
		dialogIntent.putExtra("msgId", msgId);
		dialogIntent.putExtra("title", title);
		dialogIntent.putExtra("isInfo", true);
		dialogIntent.putExtra("isWeb", false);
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		context.startActivity(dialogIntent);
		try {
			// The notification sound is preferred, with the ringtone as fallback.
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if(alert == null) {
				alert =	RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(context, alert);
			AudioManager audio = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
			// The sound plays once on the alarm stream, and only when that stream's volume is not
			// zero.
			if(audio.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				player.setAudioStreamType(AudioManager.STREAM_ALARM);
				player.setLooping(false);
				player.prepare();
				player.start();
			}
		}
		catch(Throwable e) {
			
		}
	}
	
	/**
	 * Same as showPopupInfo, but marks the popup as web content and passes the URL to show.
	 */
	public static void showWebPopup(Context context, String title, String msg, String msgId, String webUrl) {
		Intent dialogIntent = new Intent(context,PopupNotification.class);
		dialogIntent.putExtra("msg", msg);
		dialogIntent.putExtra("msgId", msgId);
		dialogIntent.putExtra("webUrl", webUrl);
		dialogIntent.putExtra("title", title);
		dialogIntent.putExtra("isInfo", true);
		dialogIntent.putExtra("isWeb", true);
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		context.startActivity(dialogIntent);
		try {
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if(alert == null) {
				alert =	RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(context, alert);
			AudioManager audio = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
			if(audio.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				player.setAudioStreamType(AudioManager.STREAM_ALARM);
				player.setLooping(false);
				player.prepare();
				player.start();
			}
		}
		catch(Throwable e) {
			
		}
	}
	
	
	/**
	 * A null point gives null. Microdegrees are divided by one million, so 40416775 becomes
	 * 40.416775; the provider is left empty.
	 */
	public static Location toLocation(GeoPoint gp) {
		Location l;
		if(gp == null) {
			l = null;
		} else {
			l = new Location("");
			l.setLatitude(gp.getLatitudeE6()/1E6d);
			l.setLongitude(gp.getLongitudeE6()/1E6d);
		}
		return l;
	}
	
	/**
	 * The int cast truncates toward zero, so 40.4167759 gives 40416775 and sub-microdegree detail is
	 * lost.
	 */
	public static GeoPoint toGeopoint(double lat, double lng) {
		return new GeoPoint((int) (lat*1E6), (int) (lng*1E6));
	}
	
	/**
	 * The location must not be null.
	 */
	public static GeoPoint toGeopoint(Location l) {
		return toGeopoint(l.getLatitude(),l.getLongitude());
	}
	
	/**
	 * Only result[0], the distance in meters, is used; the other two slots hold bearings.
	 */
	public static float distanceBetween(Location origin, Location dest) {
		float[] result = new float[3];
		Location.distanceBetween(
				origin.getLatitude(), 
				origin.getLongitude(),
				dest.getLatitude(), 
				dest.getLongitude(), result);
		return result[0];
	}
	
	/**
	 * The dialog cannot be dismissed with back; the only button has no listener and just closes
	 * it.
	 */
	public static void alertError(Context context, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.error);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.continue_button, null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static void alertInfo(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.info);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.continue_button, null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static void alertInfo(Context context, int message) {
		alertInfo(context,context.getString(message));
	}
	
	/**
	 * Unlike the GeoPoint version, this one names its provider " " and never returns null.
	 */
	public static Location toLocation(double lat, double lng) {
		Location loc = new Location(" ");
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		return loc;
	}
	
	/**
	 * Returns 32 lowercase hex digits, or null only if MD5 is unavailable. OR-ing 0x100 gives
	 * three hex digits and substring keeps the last two, so byte 0x0A becomes "10a", then "0a",
	 * keeping the leading zero. The text is encoded with the platform default charset.
	 */
	public static String getMD5forString(String text) {
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        byte[] array = md.digest(text.getBytes());
	        StringBuilder sb = new StringBuilder();
	        for (int i = 0; i < array.length; ++i) {
	          sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
	       }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	    }
	    return null;
	}
	
	public static String format(double d) {
		return df.format(d);
	}
}
