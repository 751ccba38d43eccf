/*
 * Shows a full-screen prompt, over the lock screen, when a prereserved service is about to start,
 * and lets the driver take it with one button. onCreate first closes the prompt if the taxi is not
 * in the free state. Otherwise it reads the Service from the launching intent, sends an
 * acknowledgement to /push/ack, and fills the text with pickup time and address. The OK button
 * posts to /service/accept. On success it cancels the service's notification and returns to the
 * map. When the reply's status is 2, it also makes this the map's current service and moves
 * StatusManager through dispatch and then accept.
 */
package es.valridor.taximeter.prereservations;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;

import es.valridor.tasks.EmptyRestTaskListener;
import es.valridor.tasks.RestTask;
import es.valridor.taximeter.MainMapActivity;
import es.valridor.taximeter.NonClosableDialogActivity;
import es.valridor.taximeter.R;
import es.valridor.taximeter.core.StatusManager;
import es.valridor.taximeter.geo.Service;
import es.valridor.taximeter.util.BTRestTask;
import es.valridor.taximeter.util.Config;

import org.json.JSONObject;

public class AboutToStartDialog extends NonClosableDialogActivity {

	/**
	 * Intent extra key under which the launcher must put the Service; its value is the same string
	 * as NewPrereservationDialog.SERVICE_PARCELABLE_ID.
	 */
	public static final String SERVICE_PARCELABLE = "SERVICE_PARCELABLE_OBJECT";
	
	private Service service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	
		// This check runs before any window setup or layout. If the taxi is not free, the dialog
		// never shows: it returns to the map, and the return keeps the rest of onCreate from
		// running.
		if(StatusManager.instance().getStatus() != StatusManager.FREE_STATE) {
			Toast.makeText(this, getString(R.string.end_current_service), Toast.LENGTH_LONG).show();		    	
	    	
	    	Intent i = new Intent(getApplicationContext(), MainMapActivity.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(i);
	        finish();
			return;
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.dialog_prereserved_service_about_to_start);
		// Precondition: the intent must carry a Service under SERVICE_PARCELABLE, since the next
		// two lines dereference it.
		service = getIntent().getParcelableExtra(SERVICE_PARCELABLE);
		final String pickupTime = service.getPickupTime();
		final String address = service.getPickupAddress();
		
		//Notify taxi to backend
        BTRestTask rt = new BTRestTask(getApplicationContext());
        rt.addParameter("type", "ABOUT_TO_START_PRERESERVE");
        rt.addParameter("serviceId", String.valueOf(service.getReservationId()));
        rt.execute("/push/ack");
	    
		
		Button okButton = (Button) findViewById(R.id.popup_ok_btn);
		okButton.setOnClickListener(new View.OnClickListener() {
		    // Guards against repeated taps while an accept request is in flight; every reply path
		    // clears it again at the end of onPostExecute.
		    private boolean working = false;
			@Override
	        public void onClick(View v) {
				if(working) {
					Toast.makeText(AboutToStartDialog.this, getString(R.string.bytaxiIsRunning), Toast.LENGTH_SHORT).show();
				} else {
					working = true;
					BTRestTask rt = new BTRestTask(new EmptyRestTaskListener(){
						@Override
						public void onPostExecute(int result, JSONObject response){
							// Set only when the reply's status is 2, so that StatusManager.accept
							// runs after the navigation block and after dispatch, never on a
							// failed or rejected reply.
							boolean accepted = false;
							if(result == 0) {
								//Cancel the notification
								NotificationManager nmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				        		// The int cast keeps only the low 32 bits of the long reservation
				        		// id.
				        		nmanager.cancel((int) service.getReservationId());
		    		
				        		try {
					        		int status = response.getInt("status");
					        		// Any other status still cancels the notification, returns to
					        		// the map and finishes, but leaves the current service and the
					        		// status untouched.
					        		if(status == 2){
					        			MainMapActivity.getInstance().setCurrentService(service);
					        			StatusManager.instance().dispatch();
					        			accepted = true;
					        		}
			 	
					        	    Intent i = new Intent(getApplicationContext(), MainMapActivity.class);
					    	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					    	        startActivity(i);
					    	        finish();
					        	} catch (Throwable e) {
					        		Log.e("BT", "ERROR while accepting the service " + e.getMessage());
					        	}
							} else if(result == RestTask.ERROR_CANNOT_CONNECT){
								Toast.makeText(AboutToStartDialog.this, getString(R.string.error), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(AboutToStartDialog.this, getString(R.string.service_not_assigned), Toast.LENGTH_LONG).show();
					        	NotificationManager nmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				        		nmanager.cancel((int) service.getReservationId());
				        		finish();
							}
							if(accepted) StatusManager.instance().accept();
							working = false;
						}
					}, AboutToStartDialog.this);
				    // The accept request sends the id as a Long, while the acknowledgement above
				    // sends it as a String.
				    rt.addParameter("reservationId", Long.valueOf(service.getReservationId()));
				    rt.execute("/service/accept");
		        
			        //Send events to analytics tools
		    		AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext());
		    		Bundle parameters = new Bundle();
		    		parameters.putString("taxiID", Config.getTaxiId(getApplicationContext()));
		    		logger.logEvent("Service accept", parameters);
		    		logger.flush();	
				}
	        }
	    });
		
		//Text
		String info = getString(R.string.service_about_to_start_info);
		TextView tv = (TextView) findViewById(R.id.popup_message);
		TextView tv2 = (TextView) findViewById(R.id.popup_title);
		// The format string receives the pickup time first and the address second.
		tv.setText(String.format(info, pickupTime, address));
		tv2.setText(getString(R.string.service_about_to_start));
	}
	
}
