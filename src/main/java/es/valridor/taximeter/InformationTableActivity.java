/*
 * Shows a taxi's service statistics in a table and, on a map, the pickup and drop-off points of
 * past services, both fetched from a REST backend through BTRestTask. onCreate binds the table
 * cells, requests the statistics once, prepares the map and wires the day, week and month buttons.
 * Each button sends a request for points with its own interval code. All three share one listener,
 * which clears the map, draws a circle per point and zooms to fit them. That listener and the map
 * must exist before the first points request, so onCreate sets both up before it calls
 * loadDayServices.
 */
package es.valridor.taximeter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLngBounds.Builder;

import es.valridor.tasks.EmptyRestTaskListener;
import es.valridor.tasks.RestTaskListener;
import es.valridor.taximeter.util.BTRestTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationTableActivity extends FragmentActivity {
	/**
	 * Four rows (day, week, month, year), each with a label, count, total and average cell, plus
	 * three column headers; loadServicesTableData fills all of them from one response.
	 */
	private TextView titleRowServices,
					 titleRowAmount,
					 titleRowAmountServices,
					 dayRowLabel,
					 dayRowServices,
					 dayRowAmount,
					 dayRowAmountServices,
					 weekRowLabel,
					 weekRowServices,
					 weekRowAmount,
					 weekRowAmountServices,
					 monthRowLabel,
					 monthRowServices,
					 monthRowAmount,
					 monthRowAmountServices,
					 yearRowLabel,
					 yearRowServices,
					 yearRowAmount,
					 yearRowAmountServices;
	/**
	 * Shared by every points request, so the last response to arrive decides what the map shows.
	 */
	private RestTaskListener servicesPointsListener;
	/**
	 * Set once by setupGoogleMap; servicesPointsListener clears it and redraws it on each
	 * successful response.
	 */
	private GoogleMap mapView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this call
		// must stay ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_tablelayout);
		
		// Binding the cells first makes sure the fields are set before the statistics callback
		// writes to them.
		initializeServicesTable();
		loadServicesTableData();
		// The points listener draws on mapView, so the map is set up before any points request
		// starts.
		setupGoogleMap();
		
		Button b = (Button)findViewById(R.id.button_day);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadDayServices();
			}
		});

		b = (Button)findViewById(R.id.button_week);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadWeekServices();
			}
		});

		b = (Button)findViewById(R.id.button_month);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadMonthServices();
			}
		});
		
		// Created after the button handlers, but buttons cannot be clicked until onCreate returns,
		// so no request is built with a null listener.
		servicesPointsListener = new EmptyRestTaskListener() {
			@Override
			public void onPostExecute(int result, JSONObject response) {
				// Any non-zero status leaves the map as it was, without clearing it.
				if (result == 0) {
					// One options object is changed and reused for every circle, so settings such
					// as the 50 m radius and stroke width 1 carry over from circle to circle.
					CircleOptions cop = new CircleOptions();
					cop.radius(50);
					final Builder llbuilder = LatLngBounds.builder();
					mapView.clear();
					try {
						JSONArray historicalServices = response.getJSONArray("historicalServices");
						for (int i = 0; i < historicalServices.length(); i++) {
							JSONObject service = historicalServices.getJSONObject(i);
							String startLat = service.getString("startLatitude");
							String startLong = service.getString("startLongitude");
							String endLat = service.getString("endLatitude");
							String endLong = service.getString("endLongitude");
							
							LatLng startLL = new LatLng(Float.parseFloat(startLat),Float.parseFloat(startLong));
							LatLng endLL = new LatLng(Float.parseFloat(endLat),Float.parseFloat(endLong));
							
							// If the position is zero ignore it
							if ((startLL.latitude == 0 && startLL.longitude == 0) || (endLL.latitude == 0 && endLL.longitude == 0)) {
								// If either end is at (0,0), the whole service is skipped, so
								// neither point is drawn or added to the bounds.
								continue;
							}
							
							// Include LatLngs to build a Bounding box for the map
							llbuilder.include(startLL);
							llbuilder.include(endLL);
							
							// Start points get a red circle and end points a green one; the 0x33
							// alpha makes the fill translucent over a solid outline.
							cop.center(startLL);
							cop.fillColor(0x33FF0000);
							cop.strokeColor(0xffff0000);
							cop.strokeWidth(1);
							mapView.addCircle(cop);
							
							cop.center(endLL);
							cop.fillColor(0x3300ff00);
							cop.strokeColor(0xff00ff00);
							mapView.addCircle(cop);
						}
					} catch (JSONException e) {
						// A malformed entry stops the loop, but circles already drawn stay, and
						// the camera still fits the points gathered so far.
						e.printStackTrace();
					}
					try {
						// The builder throws if nothing was included, for example when all
						// services were at (0,0); the empty catch then leaves the camera where it
						// is.
						LatLngBounds llb = llbuilder.build();
						// 40 is the padding in pixels kept between the points and the map edge.
						mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(llb,40 ));
					} catch (Throwable e) {
						
					}
				}
						
			}
		};
		
		// The day points are shown first; this must follow the listener assignment because the
		// task takes the listener when it is built.
		loadDayServices(); 
		
	}
	
	private void setupGoogleMap()
	{
		// Guard so the map is looked up and configured only once.
		if (mapView == null)
		{
			SupportMapFragment mf = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map_info);
			mapView = mf.getMap();

			// The blue my-location dot is shown, but its recenter button is hidden.
			mapView.setMyLocationEnabled(true); 	
			mapView.getUiSettings().setMyLocationButtonEnabled(false);
		}
	}
	
	private void initializeServicesTable() {
		titleRowServices     = (TextView)findViewById(R.id.columnsLabelTotalServices);
		titleRowAmount       = (TextView)findViewById(R.id.columnsLabelTotalAmount);
		titleRowAmountServices = (TextView)findViewById(R.id.columnsLabelTotalAmountServices);
		dayRowLabel   	 	= (TextView)findViewById(R.id.dayRowLabel);
		dayRowServices   	 	= (TextView)findViewById(R.id.dayRowLabelServices);
		dayRowAmount   	 	= (TextView)findViewById(R.id.dayRowLabelAmount);
		dayRowAmountServices   = (TextView)findViewById(R.id.dayRowLabelAmountServices);
		weekRowLabel   	 	= (TextView)findViewById(R.id.weekRowLabel);
		weekRowServices  		= (TextView)findViewById(R.id.weekRowLabelServices);
		weekRowAmount   	 	= (TextView)findViewById(R.id.weekRowLabelAmount);
		weekRowAmountServices  = (TextView)findViewById(R.id.weekRowLabelAmountServices);
		monthRowLabel   	 	= (TextView)findViewById(R.id.monthRowLabel);
		monthRowServices  		= (TextView)findViewById(R.id.monthRowLabelServices);
		monthRowAmount   	 	= (TextView)findViewById(R.id.monthRowLabelAmount);
		monthRowAmountServices = (TextView)findViewById(R.id.monthRowLabelAmountServices);
		yearRowLabel   	 	= (TextView)findViewById(R.id.yearRowLabel);
		yearRowServices  		= (TextView)findViewById(R.id.yearRowLabelServices);
		yearRowAmount   	 	= (TextView)findViewById(R.id.yearRowLabelAmount);
		yearRowAmountServices  = (TextView)findViewById(R.id.yearRowLabelAmountServices);
	}
	
	private void loadServicesTableData() {
        // A one-off listener, used only by this single statistics request.
        BTRestTask rt = new BTRestTask(new EmptyRestTaskListener() {
 		
 		public void onPostExecute(int status, JSONObject result) {
 			try {
	 				if (status == 0) {
				 		 	// Expected shape: a "statistics" array whose entry holds a "columns"
				 		 	// array of three names and a "data" object with day, week, month and
				 		 	// year, each having label, count, total and average.
				 		 	JSONArray statistics = result.getJSONArray("statistics");
				 		 	for (int j = 0; j < statistics.length(); j++) {
				 		 		JSONObject servicesTable = statistics.getJSONObject(0);
				 		 		if (servicesTable != null) {
				 		 			JSONArray servicesTableColumnsLabels = servicesTable.getJSONArray("columns");
				 		 			// Column names are taken by position: 0 for services, 1 for
				 		 			// amount, 2 for average per service.
				 		 			titleRowServices.setText(servicesTableColumnsLabels.getJSONObject(0).getString("name"));
				 		 			titleRowAmount.setText  (servicesTableColumnsLabels.getJSONObject(1).getString("name"));
				 		 			titleRowAmountServices.setText (servicesTableColumnsLabels.getJSONObject(2).getString("name"));
				 		 			
				 		 			JSONObject servicesTableData = servicesTable.getJSONObject("data");
				 		 			JSONObject servicesTableDataDay = servicesTableData.getJSONObject("day");
				 		 			dayRowLabel.setText(servicesTableDataDay.getString("label"));
				 		 			dayRowServices.setText(servicesTableDataDay.getString("count"));
				 		 			dayRowAmount.setText(servicesTableDataDay.getString("total"));
				 		 			dayRowAmountServices.setText(servicesTableDataDay.getString("average"));

				 		 			JSONObject servicesTableDataWeek = servicesTableData.getJSONObject("week");
				 		 			weekRowLabel.setText(servicesTableDataWeek.getString("label"));
				 		 			weekRowServices.setText(servicesTableDataWeek.getString("count"));
				 		 			weekRowAmount.setText(servicesTableDataWeek.getString("total"));
				 		 			weekRowAmountServices.setText(servicesTableDataWeek.getString("average"));

				 		 			JSONObject servicesTableDataMonth = servicesTableData.getJSONObject("month");
				 		 			monthRowLabel.setText(servicesTableDataMonth.getString("label"));
				 		 			monthRowServices.setText(servicesTableDataMonth.getString("count"));
				 		 			monthRowAmount.setText(servicesTableDataMonth.getString("total"));
				 		 			monthRowAmountServices.setText(servicesTableDataMonth.getString("average"));

				 		 			JSONObject servicesTableDataYear = servicesTableData.getJSONObject("year");
				 		 			yearRowLabel.setText(servicesTableDataYear.getString("label"));
				 		 			yearRowServices.setText(servicesTableDataYear.getString("count"));
				 		 			yearRowAmount.setText(servicesTableDataYear.getString("total"));
				 		 			yearRowAmountServices.setText(servicesTableDataYear.getString("average")); 		 	          
				 		 		}
				 		 	}
		 			}
		 			
	 			} catch (Throwable x) {
	 				// Any failure, such as a missing key, ends up here; cells filled before the
	 				// failure keep their new text.
	 				Log.e("BT", "ERROR while accepting the service " + x.getMessage());
	 			}
 			}
 		
 		}, this
         );
         // The URL path is passed to execute, and the response reaches the listener above.
         rt.execute("/taxi/service_statistics");
	}
	
	private void loadDayServices() {
		try {
			// A new task is built for each click; the interval code "d" selects the day's
			// services.
			BTRestTask rt = new BTRestTask(servicesPointsListener, this);
			rt.addParameter("interval", "d");
			rt.execute("/taxi/historical_service_positions");
		}
		catch (Throwable e) {
			Log.e("LocationListener", "ERROR: " + e.getMessage());
		}
	}

	private void loadWeekServices() {
		try {
			// Same as loadDayServices, but with interval code "w".
			BTRestTask rt = new BTRestTask(servicesPointsListener, this);
			rt.addParameter("interval", "w");
			rt.execute("/taxi/historical_service_positions");
		}
		catch (Throwable e) {
			Log.e("LocationListener", "ERROR: " + e.getMessage());
		}
	}

	private void loadMonthServices() {
		try {
			// Same as loadDayServices, but with interval code "m".
			BTRestTask rt = new BTRestTask(servicesPointsListener, this);
			rt.addParameter("interval", "m");
			rt.execute("/taxi/historical_service_positions");
		}
		catch (Throwable e) {
			Log.e("LocationListener", "ERROR: " + e.getMessage());
		}
	}
}
