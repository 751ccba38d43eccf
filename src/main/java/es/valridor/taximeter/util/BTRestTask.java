/*
 * Sends a request to the app's server on a background task, with fixed parameters added when it is
 * built: app version, taxi id, language, the last known position when it can be read, and a pair
 * of parameters that change with time and chance. The two constructors fill the parameters,
 * execute() picks the resource path and base URL, and a progress dialog is shown from execute()
 * until onPostExecute() closes it. The instance field pd carries the dialog between those two
 * steps.
 */
package es.valridor.taximeter.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import es.valridor.tasks.EmptyRestTaskListener;
import es.valridor.tasks.RestTask;
import es.valridor.tasks.RestTaskListener;
import es.valridor.taximeter.MainMapActivity;
import es.valridor.taximeter.R;

import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class BTRestTask extends RestTask {
	/**
	 * Shared by every task built with the context-only constructor, so those tasks need no
	 * listener of their own.
	 */
	private static final RestTaskListener EMPTY_LISTENER = new EmptyRestTaskListener();
	private static Random random = new Random();
	private Context context;
	private ProgressDialog pd;
	
	public BTRestTask(RestTaskListener listener, Context context) {
		super(listener);
		this.context = context;
		addParameter("v", Config.getAppVersion(context));
		addParameter("taxiId", Config.getTaxiId(context));
		addParameter("locale", Locale.getDefault().getLanguage());
		
		// Any exception while reaching the activity or its last location is printed and swallowed,
		// so the request goes out without the location parameters.
		try {
			addParameter(MainMapActivity.getInstance().getLastLocation());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Both name and value are written in radix 20, so a time of 400 ms would give the name
		// "100"; the pair differs from one request to the next.
		addParameter(
				Long.toString(Math.abs(System.currentTimeMillis()),20),
				Long.toString(Math.abs(random.nextInt()),20)
				);
	}
	
	public BTRestTask(Context context) {
		this(EMPTY_LISTENER,context);
	}
	
	private void showProgress() {
		// With a null context no dialog is made, and any failure while building or showing it is
		// swallowed so the request still runs.
		if(context != null) {
			try {
				pd = new ProgressDialog(context);
				pd.setMessage(context.getText(R.string.please_wait));
				pd.show();
			} catch(Throwable t) {}
		}
	}
	
	private void cancelProgress() {
		if(context != null) {
			try {
				if(pd != null && pd.isShowing()) {
					pd.cancel();
				}
			} catch(Throwable t) {}
		}
	}
	
	public AsyncTask<String, Integer, JSONObject> execute(String file) {
		// The file must be set before super.execute starts the work, and the dialog is shown first
		// so it is visible while the request runs.
		setFile(file);
		showProgress();
		return super.execute(Config.getUrlBase(context));
	}
	
	public void addParameter(Location loc) {
		// A null location adds nothing; "ll" joins latitude and longitude with a comma, e.g.
		// "40.41,-3.7".
		if(loc != null) {
			addParameter("ll", loc.getLatitude()+","+loc.getLongitude());
			addParameter("accuracy", loc.getAccuracy() + "");
			addParameter("speed", loc.getSpeed() + "");
			addParameter("provider", loc.getProvider());
		}
	} 
	
	/**
	 * The dialog is closed only after the parent has handled the response.
	 */
	@Override
	protected void onPostExecute(JSONObject response) {
		super.onPostExecute(response);
		cancelProgress();
	}
}
