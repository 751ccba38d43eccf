/*
 * Offers a newly prereserved service in a full-screen dialog over the lock screen, with accept and
 * reject buttons and a live countdown. onCreate reads the Service from the intent, acknowledges it
 * to /push/ack, wires both buttons and shows pickup time and hidden address. onResume builds a
 * CountDownTimer from the time left since the intent's creation time, and onPause cancels it, so
 * each resume recomputes the remaining window rather than restarting it. Accept posts to
 * /service/prereservation_accept and returns to the map on success, or shows a not-assigned alert.
 * Reject posts to /service/reject and closes at once. On expiry the accept button is hidden and
 * the notification cancelled.
 */
package es.valridor.taximeter.prereservations;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;

import es.valridor.tasks.EmptyRestTaskListener;
import es.valridor.taximeter.MainMapActivity;
import es.valridor.taximeter.NonClosableDialogActivity;
import es.valridor.taximeter.R;
import es.valridor.taximeter.geo.Service;
import es.valridor.taximeter.util.BTRestTask;
import es.valridor.taximeter.util.BTUtil;
import es.valridor.taximeter.util.Config;

import org.json.JSONObject;

/**
 * Dialog popup that is launched when a new prereserved service is offered.
 *
 * The driver can only accept it before the ttl time expires.
 *
 */

public class NewPrereservationDialog extends NonClosableDialogActivity {
	/**
	 * Intent extra keys: the Service object, and its creation time in epoch milliseconds, which
	 * onResume reads.
	 */
	public final static String SERVICE_PARCELABLE_ID = "SERVICE_PARCELABLE_OBJECT";
	public final static String CREATION_TIME_ID = "CREATION_TIME_ID";
	public final static String SERVICE_TIME = "SERVICE_CREATION_TIME";

	private Button acceptButton;
	private Button rejectButton;
	private TextView timeText;
	private TextView dialogMessage;

	private Service service;
	/**
	 * Created in onResume only while time remains, cancelled in onPause; it stays null if the
	 * window had already expired at resume.
	 */
	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.popup_prereserved_service);
		acceptButton = (Button) findViewById(R.id.popup_ok_btn);
		rejectButton = (Button) findViewById(R.id.popup_ko_btn);
		timeText = (TextView) findViewById(R.id.popup_distance);
		dialogMessage = (TextView) findViewById(R.id.popup_message);

		// The following lines dereference service, so the intent must carry it under
		// SERVICE_PARCELABLE_ID.
		service = getIntent().getParcelableExtra(SERVICE_PARCELABLE_ID);

	   	//Notify taxi to backend
        BTRestTask rt = new BTRestTask(getApplicationContext());
        rt.addParameter("type", "NEW_PRERESERVED_SERVICE");
        rt.addParameter("serviceId", String.valueOf(service.getReservationId()));
        rt.execute("/push/ack");

		acceptButton.setOnClickListener(new View.OnClickListener() {
			// Stays true once set, so a dialog instance sends at most one accept request even if
			// the driver taps repeatedly.
			private boolean pressed = false;

			@Override
			public void onClick(View v) {
				if (!pressed) {
					pressed = true;
					// The notification is removed before the request is sent, so it is gone
					// whatever the backend answers.
					BTUtil.cancelNotification(getApplicationContext(), (int)service.getReservationId());
					callAcceptPrereservedService();
				}
			}
		});
			

		rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("BT", "PopupNotification okButton clicked...");
				BTUtil.cancelNotification(getApplicationContext(), (int)service.getReservationId());
				callRejectService();
				// The dialog closes right after starting the reject request; that request has no
				// listener, so its reply is not inspected.
				finish();

			}
		});

		timeText.setText(service.getPickupTime());
		dialogMessage.setText(service.getHiddenAddress());

	}

	@Override
	protected void onResume() {
		super.onResume();
		// getTtl is in seconds; for example a ttl of 60 becomes 60000 ms.
		long ttl = service.getTtl() * 1000; // Millis needed
		// Without the extra, creation time defaults to now, so delta is 0 and the full ttl is
		// granted.
		long creationTime = getIntent().getLongExtra(CREATION_TIME_ID,  System.currentTimeMillis());
		long now = System.currentTimeMillis();

		long delta = now - creationTime;

		// Continuing the example: created 15000 ms ago, 60000 - 15000 leaves 45000 ms on the
		// countdown.
		ttl -= delta;
		// Zero or negative means the window closed while the dialog was not resumed; the same
		// expiry path runs as when the timer finishes.
		if(ttl <= 0) {
			onTimeToAcceptExpired();
		} else {
			timer = new CountDownTimer(ttl, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Integer division rounds down, so at 44999 ms left the label shows the ok
					// text followed by "  ( 44 )".
					acceptButton.setText(NewPrereservationDialog.this.getResources().getString(R.string.ok) + "  ( " +
							Long.toString(millisUntilFinished / 1000) + " )");
				}

				@Override
				public void onFinish() {
					onTimeToAcceptExpired();
				}
			};
	
			timer.start();
		}
	}

	private void onTimeToAcceptExpired() {
		acceptButton.setText(getResources().getString(R.string.ok));
		// INVISIBLE keeps the button's layout space; the reject button stays usable, so the dialog
		// only closes through reject.
		acceptButton.setVisibility(View.INVISIBLE);

		BTUtil.cancelNotification(getApplicationContext(), (int)service.getReservationId());
	}

	/*
	 * Notify to backend that you want to accept the service.
	 * Only if you get a successful answer the service will be effectively accepted for you.
	 */
	private void callAcceptPrereservedService() {
		if (service == null)
			return;
		BTRestTask rt = new BTRestTask(new EmptyRestTaskListener() {
			@Override
			public void onPostExecute(int result, JSONObject response) {
				// A result of 0 counts as accepted with no inspection of the response body; any
				// non-zero result, including connection errors, shows the not-assigned alert.
				if(result == 0) {
					try {
						//Open main map and reset it
						Intent i = new Intent(getApplicationContext(), MainMapActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);
						finish();
					} catch (Throwable e) {
						Log.e("BT",
								"ERROR while accepting the service "
										+ e.getMessage());
					}
				} else {
					//Not assigned service
					alertNotAssigned();
				}
			}
		}, this);
		rt.addParameter("reservationId", Long.valueOf(service.getReservationId()));
		rt.execute("/service/prereservation_accept");

		// Send events to analytics tools
		AppEventsLogger logger = AppEventsLogger.newLogger(this);
		Bundle parameters = new Bundle();
		parameters.putString("taxiID", Config.getTaxiId(getApplicationContext()));
		logger.logEvent("Service prereservation accept", parameters);
		logger.flush();	
		
		// Both accept and reject end the Flurry timed event named "responseTime" and log their own
		// event.
		FlurryAgent.endTimedEvent("responseTime");
		FlurryAgent.logEvent("acceptService");
	}

	private void alertNotAssigned() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.info);
	    builder.setMessage(R.string.service_not_assigned);
	    // Not cancelable, so the continue button is the only way out, and it finishes this dialog
	    // too.
	    builder.setCancelable(false);
	    builder.setPositiveButton(R.string.continue_button,
	    	new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					NewPrereservationDialog.this.finish();				
					
				}
			});
	    AlertDialog alert = builder.create();
	    alert.show();
	}

	/*
	 * Notify to the backend that you are not accepting the service.
	 */
	private void callRejectService() {
		BTRestTask rt = new BTRestTask(getApplicationContext());
		rt.addParameter("reservationId", Long.valueOf(service.getReservationId()));
		rt.execute("/service/reject");

		// Send events to analytics tools
		AppEventsLogger logger = AppEventsLogger.newLogger(this);
		Bundle parameters = new Bundle();
		parameters.putString("taxiID", Config.getTaxiId(getApplicationContext()));
		logger.logEvent("Service reject", parameters);
		logger.flush();	
		
		FlurryAgent.endTimedEvent("responseTime");
		FlurryAgent.logEvent("rejectService");
		// The second argument makes "onService" a timed Flurry event, started here on reject.
		FlurryAgent.logEvent("onService", true);
	}
	
	  @Override
	  protected void onPause() {
		super.onPause();
		// Checked because onResume skips creating the timer when the window had already run out.
		if (timer != null) {
			timer.cancel();
		}
	  }
}
