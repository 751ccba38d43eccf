/*
 * Shows a full-screen popup, even over the lock screen, for either an info message (plain text or
 * a web page) or an incoming taxi service offer, chosen from the launching intent's extras.
 * onCreate picks the layout and popupType, acknowledges receipt to the server, and for service
 * offers starts a countdown on the OK button from the offer's remaining time to live. OK accepts
 * through callAcceptService or callAcceptPrereservedService, which on a successful answer set the
 * current service on MainMapActivity, update StatusManager and open the map. The reject button
 * frees the taxi through callRejectService. The back key is ignored by the parent class, so the
 * screen closes only through its buttons or the not-assigned alert.
 */
package es.valridor.taximeter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;

import es.valridor.tasks.EmptyRestTaskListener;
import es.valridor.taximeter.core.StatusManager;
import es.valridor.taximeter.geo.Service;
import es.valridor.taximeter.util.BTRestTask;
import es.valridor.taximeter.util.BTUtil;
import es.valridor.taximeter.util.Config;

import org.json.JSONObject;

public class PopupNotification extends NonClosableDialogActivity 
{
	/**
	 * Values for popupType; they pick the layout in onCreate and the branch taken in setDistance,
	 * the timer setup and the OK handler.
	 */
	private int NEW_SERVICE_POPUP = 1;
	private int NEW_PRERESERVED_SERVICE_POPUP = 2;
	private int INFO_POPUP = 3;
	private int WEB_POPUP = 4;
	private String type = "";
	private Context context;
	/**
	 * Offer read from the "service" extra; it stays null for info popups or when the extra is
	 * missing, and then both accept calls send nothing.
	 */
	private Service service = null;
	/**
	 * Reservation id used for the acknowledgement, the reject request and, cast to int, the
	 * notification id; it stays 0 when no service was read.
	 */
	private long serviceId = 0;
	private boolean isInfo;
	private boolean isWeb;
	/**
	 * Extra key for the offer's creation time in epoch milliseconds, subtracted from now to
	 * shorten the countdown by the time already spent.
	 */
	public static final String SERVICE_TIME = "SERVICE_CREATION_TIME"; 
	
	private CountDownTimer timer;
	/**
	 * Stays 0 until onCreate assigns one of the popup constants; setDistance reads it, so it must
	 * be set before setDistance runs.
	 */
	private int popupType = 0;

    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        context = this;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the popup appear over the keyguard, switch the screen on and cover the
        // status bar, so an offer is visible on a locked, sleeping device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        isInfo = getIntent().getBooleanExtra("isInfo", false);
        isWeb = getIntent().getBooleanExtra("isWeb", false);
        // type stays "" when the extra is absent, so any service push not marked
        // NEW_PRERESERVED_SERVICE gets the regular service layout.
        if (getIntent().getStringExtra("type")!=null)
        	type = getIntent().getStringExtra("type"); 
        if (isInfo) {
        	if (isWeb) {
        		setContentView(R.layout.popup_web_info);
        		popupType = WEB_POPUP;
        	} else {
        		setContentView(R.layout.popup_info);
        		popupType = INFO_POPUP;
        	}
        	// Info popups acknowledge by message id; service popups acknowledge further down by
        	// reservation id.
        	String msgId = getIntent().getStringExtra("msgId");
        	BTRestTask rt = new BTRestTask(getApplicationContext());            	
    		rt.addParameter("type",     "POPUP");
    		rt.addParameter("messageId", msgId);
    		rt.execute("/push/ack");
        }
        else {
        	if (type.equals("NEW_PRERESERVED_SERVICE")) {
        		setContentView(R.layout.popup_prereserved_service);
        		popupType = NEW_PRERESERVED_SERVICE_POPUP;
        	} else {
        		
        		setContentView(R.layout.popup_service);
        		popupType = NEW_SERVICE_POPUP;
        	}
        }
        // Every layout used here must contain popup_ok_btn; the timers and the click handler below
        // capture this reference.
        final Button okButton = (Button) findViewById(R.id.popup_ok_btn);
        if(!isInfo) {
        	if (popupType==NEW_PRERESERVED_SERVICE_POPUP) {
            	long ttl = (getIntent().getIntExtra("ttl", Service.DEFAULT_TTL)+1) * 1000L; //Add an extra sec 
            	String distance = getIntent().getStringExtra("distance");
            	String pickuptime = getIntent().getStringExtra("pickup_time");
            	setDistance(distance, pickuptime);
            	  
            	service =  getIntent().getParcelableExtra("service");
				// If "service" is missing, getReservationId throws. The acknowledgement, the
				// notification cancels and a reject then go out with serviceId 0 instead of aborting
				// the screen.
				try {
					serviceId = service.getReservationId();         	
				} catch (Throwable e) {
				}
				BTRestTask rt = new BTRestTask(getApplicationContext());
        		rt.addParameter("type",     "NEW_PRERESERVE_SERVICE");
        		rt.addParameter("serviceId", String.valueOf(serviceId));
        		rt.execute("/push/ack");
            	
            	// A missing creation time defaults to now, so the elapsed time is 0 and the full
            	// ttl is counted down.
            	long creationTime = getIntent().getLongExtra(PopupNotification.SERVICE_TIME, System.currentTimeMillis());
            	long endTime = System.currentTimeMillis() - creationTime;
            	ttl -= endTime;
            	// An offer older than its ttl starts at 0, so the timer finishes almost at once,
            	// hiding OK and cancelling the notification.
            	if (ttl < 0) {
            		ttl = 0;
            	}	
            	timer = new CountDownTimer(ttl, 1000) {
    				
    				@Override
    				public void onTick(long millisUntilFinished) 
    				{
    					// Integer division floors the seconds, so 25999 ms remaining shows as "(
    					// 25 )".
    					okButton.setText(getResources().getString(R.string.ok)+"  ( "+Long.toString((millisUntilFinished/1000))+" )");
    				}
    				
    				@Override
    				public void onFinish() 
    				{
    					okButton.setText(getResources().getString(R.string.ok));
    					// Once OK is hidden, the reject button is the only way left to close this
    					// screen.
    					okButton.setVisibility(View.INVISIBLE);
    					//Cancel the notification
    					BTUtil.cancelNotification(getApplicationContext(), (int)serviceId);
    				}
    			};
            	timer.start();              
            }
            else if (popupType == NEW_SERVICE_POPUP) {
            	long ttl = (getIntent().getIntExtra("ttl", Service.DEFAULT_TTL)+1) * 1000L; //Add an extra sec 
            	String distance = getIntent().getStringExtra("distance");
            	String pickUpTime = "";
            	// Regular offers have no pickup time; setDistance builds the text from meters and
            	// minutes instead.
            	setDistance(distance, pickUpTime);
            	
            	service =  getIntent().getParcelableExtra("service");            	
				try {
					serviceId = service.getReservationId();         	
				} catch (Throwable e) {
				}
				BTRestTask rt = new BTRestTask(getApplicationContext());
        		rt.addParameter("type",     "NEW_SERVICE");
        		rt.addParameter("serviceId", String.valueOf(serviceId));
        		rt.execute("/push/ack");
            	
            	long creationTime = getIntent().getLongExtra(PopupNotification.SERVICE_TIME, System.currentTimeMillis());
            	long endTime = System.currentTimeMillis() - creationTime;
            	ttl -= endTime;
            	if (ttl < 0) {
            		ttl = 0;
            	}
            	timer = new CountDownTimer(ttl, 1000) {
            		
					@Override
					public void onTick(long millisUntilFinished) 
					{
						okButton.setText(getResources().getString(R.string.ok)+"  ( "+Long.toString((millisUntilFinished/1000))+" )");
					}
					
					@Override
					public void onFinish() 
					{
						okButton.setText(getResources().getString(R.string.ok));
						okButton.setVisibility(View.INVISIBLE);
						//Cancel the notification
						BTUtil.cancelNotification(getApplicationContext(), (int)serviceId);
					}
				}; 
				timer.start();
            }          
        }
        okButton.setOnClickListener(new View.OnClickListener() {
        	
			// pressed makes OK act only once per popup, so repeated taps cannot send several
			// accept requests; it is never reset.
			private boolean pressed = false;
			@Override
			public void onClick(View v) 
			{
				if (!pressed) 
				{
					pressed = true;
					if(!isInfo) 
					{
						//Cancel the notification
						BTUtil.cancelNotification(getApplicationContext(), (int)serviceId);
						if (popupType == NEW_PRERESERVED_SERVICE_POPUP) {
                    		callAcceptPrereservedService();
                        }
            			else {
            				callAcceptService();
            			}
					}
					else
					{
						PopupNotification.this.finish();
					}
				}
			}        	
        });   
        if (!isInfo) 
        {
        	// Order on reject: StatusManager.cancel, notification cancel, the reject request
        	// (which also calls StatusManager.free), then finish.
        	final Button koButton = (Button) findViewById(R.id.popup_ko_btn);
        	koButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{	
					Log.d("BT", "PopupNotification okButton clicked..."); 
					StatusManager.instance().cancel();
					BTUtil.cancelNotification(getApplicationContext(), (int)serviceId);
					callRejectService();
					PopupNotification.this.finish();
				}
			});
        }
        if (isWeb)
        {
        	// The URL is loaded into the popup_web view of the popup_web_info layout.
        	String webUrl = getIntent().getStringExtra("webUrl");
        	if (webUrl!=null) {
        		System.out.println("WEBURL : "+webUrl);
        		setPopupUrl(webUrl);
        	}
        }
        
        // Message and title are optional; a missing extra keeps the text already in the layout.
        String message = getIntent().getStringExtra("msg");
        if (message != null) {
        	setText(message);
        }
        String title = getIntent().getStringExtra("title");
        if (title != null) {
        	setPopupTitle(title);
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Sets the message from an intent extra
	 * @param text
	 */
	private void setText(String text)
	{
		TextView tv=(TextView)findViewById(R.id.popup_message);
		tv.setText(text);
	}
	
	private void setPopupTitle(String title) {
		TextView tv=(TextView)findViewById(R.id.popup_title);
		tv.setText(title);
	}
	
	/**
	 * Sets the URL from an intent extra
	 * @param url
	 */
	private void setPopupUrl(String url)
	{
		WebView browser = (WebView) findViewById(R.id.popup_web);
		browser.getSettings().setJavaScriptEnabled(true);
		// Throwable is caught so a platform where setPluginState throws or no longer exists still
		// loads the URL.
		try {
			browser.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		catch (Throwable t) {
		}
		browser.loadUrl(url);
	}
	
	/**
	 * A null distance hides the view; regular offers parse "meters,minutes", so "850,4" passes
	 * "850" and "4" to popup_newservice_distance; prereserved offers show pickupTime as is.
	 */
	private void setDistance(String distance, String pickupTime)
	{
		TextView tv=(TextView)findViewById(R.id.popup_distance);
		if (distance == null) {
			tv.setVisibility(View.INVISIBLE);
		}
		else if (popupType == NEW_SERVICE_POPUP) {
			String [] splits = distance.split(",");
			String meters = splits[0];
			String minutes = null;
			if (splits.length>1)
			{
				minutes = splits[1];
			}
			// Without a minutes part, distance equals meters, so "2" gives (int)(3*2+1.5) = 7
			// minutes.
			if (minutes == null) {
				//Make a rough approximation if no time is specified
				double min = (3*Double.parseDouble(distance)+1.5);
				minutes = Integer.toString((int) min);
			}
			tv.setText(getResources().getString(R.string.popup_newservice_distance, meters, minutes));
		} else if (popupType == NEW_PRERESERVED_SERVICE_POPUP) {
			tv.setText(pickupTime);
		}
	}
	
	/**
	 * Sends the reservation id to /service/prereservation_accept; the listener runs when the
	 * server answers, after this method has returned.
	 */
	private void callAcceptPrereservedService()
	{
		if (service != null)
		{								
			BTRestTask rt = new BTRestTask(new EmptyRestTaskListener(){					    		
	    		@Override
				public void onPostExecute(int result, JSONObject response)
				{
					boolean accepted = false;
					// result 0 is the branch that reads the JSON response; any other result shows
					// the not-assigned alert.
					if (result==0)
					{
						try {
							// status 2 marks the service as assigned to this taxi; any other
							// status still opens the map and closes the popup, but without setting
							// the service.
							if (response.getInt("status")==2)
							{
								// set current service so we can move to the mapscreen
								MainMapActivity.getInstance().setCurrentService(service);								
								StatusManager.instance().dispatch();
								accepted = true;	
							}
							Intent i = new Intent(getApplicationContext(), MainMapActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(i);
							PopupNotification.this.finish();
						}
						catch(Throwable t) 
						{
							// A response without an int "status" lands here, so nothing is
							// navigated and the popup stays open.
							android.util.Log.e("BT","ERROR while accepting the service "+t.getMessage());
						}
					}
					else 
					{
						// Here the popup stays open until the alert's Continue button finishes it.
						alertNotAssigned();
					}
					
					// accept() runs only for an assigned service, after dispatch() and after the
					// map has been started.
					if (accepted)
					{
						StatusManager.instance().accept();
					}
				}	
			},this);
            rt.addParameter("reservationId",Long.valueOf(service.getReservationId()));		
    		rt.execute("/service/prereservation_accept");
    		
    		// Analytics events go out when the request starts, before the server answers, so they
    		// count attempts rather than outcomes.
    		AppEventsLogger logger = AppEventsLogger.newLogger(this);
			Bundle parameters = new Bundle();
			parameters.putString("taxiID", Config.getTaxiId(getApplicationContext()) );
		
			logger.logEvent("Service prereservation accept",parameters);
	    	logger.flush();
    		
			FlurryAgent.endTimedEvent("responseTime");
			FlurryAgent.logEvent("acceptService");
		}
	}
	private void callAcceptService()
	{
		if (service != null)
		{								
			BTRestTask rt = new BTRestTask(new EmptyRestTaskListener(){					    		
	    		@Override
				public void onPostExecute(int result, JSONObject response)
				{
					boolean accepted = false;
					if (result==0)
					{
						try {
							if (response.getInt("status")==2)
							{
								// set current service so we can move to the mapscreen
								MainMapActivity.getInstance().setCurrentService(service);								
								StatusManager.instance().dispatch();
								accepted = true;	
							}							
							Intent i = new Intent(getApplicationContext(), MainMapActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(i);
							
							PopupNotification.this.finish();
						}
						catch(Throwable t) 
						{
							android.util.Log.e("BT","ERROR while accepting the service "+t.getMessage());
						}
					}
					else 
					{
						// Unlike the prereserved path, the activity is finished right after the
						// alert is shown.
						alertNotAssigned();
						PopupNotification.this.finish();
					}
					
					if (accepted)
					{
						StatusManager.instance().accept();
					}
				}	
			},this);
            rt.addParameter("reservationId",Long.valueOf(service.getReservationId()));		
    		rt.execute("/service/accept");
    		
    		AppEventsLogger logger = AppEventsLogger.newLogger(this);
			Bundle parameters = new Bundle();
			parameters.putString("taxiID", Config.getTaxiId(getApplicationContext()) );
		
			logger.logEvent("Service accept",parameters);
	    	logger.flush();
    		
			FlurryAgent.endTimedEvent("responseTime");
			FlurryAgent.logEvent("acceptService");
		}
	}

	/**
	 * Non-cancelable dialog built on the activity context; its Continue button finishes the popup.
	 */
	private void alertNotAssigned() 
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.info);
		builder.setMessage(R.string.service_not_assigned);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.continue_button, 
				  new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
						   PopupNotification.this.finish();
					   }
					});
	
		AlertDialog alert = builder.create();						   
		alert.show();
    }
    
	/**
	 * Uses serviceId rather than service, so a reject is sent with id 0 when the offer extra was
	 * missing; it then frees the taxi in StatusManager and starts a timed onService Flurry event.
	 */
	private void callRejectService()
	{
		BTRestTask rt = new BTRestTask(getApplicationContext());
		rt.addParameter("reservationId",Long.valueOf(serviceId));
    	rt.execute("/service/reject");
    	
    	AppEventsLogger logger = AppEventsLogger.newLogger(this);
		Bundle parameters = new Bundle();
		parameters.putString("taxiID", Config.getTaxiId(getApplicationContext()) );
    	 
    	logger.logEvent("Service Rejected",parameters);
    	logger.flush(); 
    	
    	StatusManager.instance().free();
    	FlurryAgent.endTimedEvent("responseTime");
    	FlurryAgent.logEvent("rejectService");    
	    FlurryAgent.logEvent("onService", true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// timer is null for info popups; cancelling stops further ticks and onFinish once the
		// activity is paused.
		if (timer != null) {
			timer.cancel();
		}
	}
}
