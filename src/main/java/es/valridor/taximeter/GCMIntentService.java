/*
 * Receives Google Cloud Messaging callbacks for this app's sender ID. A new registration ID goes
 * to PushHandler.handleRegistration. Each incoming message is split into its data.action string
 * and its data.payload JSON, and both are passed with the full extras to
 * PushHandler.handleMessage. Unregistration only clears the library's registered-on-server flag.
 * The deleted-message and error callbacks do no real work.
 */
package es.valridor.taximeter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import es.valridor.taximeter.push.PushHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
		Log.v("GCM", "New GCMIntentService : SENDER_ID : YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.v("GCM", "onRegistered : GCM : " + registrationId);
		PushHandler.handleRegistration(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.w("GCM", "---------------- Device unregistered ------------------");
		// The flag is cleared only when it was set; otherwise the callback is just logged.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			// TODO: Cuando se desregistran, se deben marcar como "desregistrados" en el server.
			GCMRegistrar.setRegisteredOnServer(context, false);
		} else {
			Log.i("GCM", "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle params = intent.getExtras();
		
		try {
			String payload = params.getString("data.payload");
			PushHandler.handleMessage(context, params.getString("data.action"), new JSONObject(payload), params);
			
		} catch (JSONException e) {
			// A payload that is not valid JSON is only printed, and the message is dropped without
			// reaching PushHandler.
			e.printStackTrace();
		}
		
		
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
		System.out.println("-------");
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// Returning true lets the GCM library go on retrying after this error.
		return true;
	}

}
