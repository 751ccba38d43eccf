/*
 * Lists the pending prereservations of this taxi, fetched from the backend, in a list with a
 * titled header. onCreate inflates the header from getListTitle, attaches a ServiceAdapter, and
 * posts the taxi id to the path from getListFile. When the result is 0, every element of the
 * reply's "response" array is loaded into a Service and added to the adapter. Any other result
 * leaves the list empty. Subclasses can override the two hooks to show another title and endpoint.
 */
package es.valridor.taximeter.prereservations;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import es.valridor.tasks.EmptyRestTaskListener;
import es.valridor.taximeter.R;
import es.valridor.taximeter.geo.Service;
import es.valridor.taximeter.util.BTRestTask;
import es.valridor.taximeter.util.Config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingReservationsList extends ListActivity {

	private BTRestTask restTask;

	private ArrayList<Service> services;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater inf = getLayoutInflater(); 
		View header = inf.inflate(R.layout.list_header, null); 
		
		TextView headerTitle = (TextView)header.findViewById(R.id.list_title);
		headerTitle.setText(getText(getListTitle()));
		getListView().addHeaderView(header);
				
		final ServiceAdapter adapter = new ServiceAdapter(this, 
				R.layout.pending_reservations_activity, Config.getTaxiId(this));
		setListAdapter(adapter);
				
		restTask = new BTRestTask(new EmptyRestTaskListener() {
			@Override
			public void onPostExecute(int result, JSONObject response){
				try{
					if(result == 0){ 
						// Items are added to the adapter only after the whole array has parsed, so
						// a JSONException partway through leaves the list empty instead of partly
						// filled.
						services = new ArrayList<Service>();
						JSONArray array = response.getJSONArray("response");
						for(int i = 0; i < array.length(); i++){
							Service s = new Service();
							s.load(array.getJSONObject(i));
							services.add(s);
						}

						// The finished task is dropped once the services have been parsed.
						restTask = null;
						for(Service s:services){
							adapter.add(s);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, this);
		restTask.addParameter("taxiId", Config.getTaxiId(this));
		restTask.execute(getListFile());
		
	}

	/**
	 * Hook for subclasses: string resource id for the header title.
	 */
	protected int getListTitle() {
		return R.string.pending_reservation_title;
	}

	/**
	 * Hook for subclasses: backend path that is queried with the taxiId parameter.
	 */
	protected String getListFile() {
		return "/prereservations/list";
	}
}
