/*
 * Renders each Service as a list row showing hidden address, client name, pickup time and a call
 * button. It reuses recycled row views through a ViewHolder stored in the row's tag. The call
 * listener is attached once per inflated row and reads the phone number from the button's tag,
 * which is rebound on every getView call, so a recycled row calls the client it currently shows. A
 * tap logs a Flurry event, posts the phone to /taxi/calling and opens the dialer with a tel: URI.
 */
package es.valridor.taximeter.prereservations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import es.valridor.tasks.EmptyRestTaskListener;
import es.valridor.taximeter.R;
import es.valridor.taximeter.geo.Service;
import es.valridor.taximeter.util.BTRestTask;

public class ServiceAdapter extends ArrayAdapter<Service> {

	/**
	 * Kept as an Activity because inflation and startActivity go through it.
	 */
	private Activity context;

	static class ViewHolder {
		public TextView address;
		public TextView hour;
		public TextView client;
		public ImageButton callButton;
	}

	public ServiceAdapter(Context context, int resource, String taxiId) {
		super(context, resource);
		// The cast throws ClassCastException unless the context is an Activity;
		// PendingReservationsList passes itself.
		this.context = (Activity)context;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// A row is inflated and its holder and listener created only when there is no recycled
		// view to reuse.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.prereservation_row, null);
			 
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.address = (TextView) rowView.findViewById(R.id.pickup_address_label);
			viewHolder.hour= (TextView) rowView.findViewById(R.id.address_time_label);
			viewHolder.client = (TextView) rowView.findViewById(R.id.client_label);
			viewHolder.callButton = (ImageButton) rowView.findViewById(R.id.call_client);
			
			//Set listeners
			viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag is set at binding time from the Service's client phone, so it always
					// matches the row as currently bound.
					final String phone = v.getTag().toString();
					
			   		FlurryAgent.logEvent("callToClient");
					
					//Save interaction in backend. In this case it is a client call.
					BTRestTask task = new BTRestTask(new EmptyRestTaskListener(), context);
					task.addParameter("phone", phone);
					task.execute("/taxi/calling");
					
					// The dial action opens the dialer with the number filled in; it does not
					// place the call by itself.
					Intent intent = new Intent("android.intent.action.DIAL");
					intent.setData(Uri.parse("tel:" + phone));
					context.startActivity(intent);					
				}
			});

			rowView.setTag(viewHolder);
		}

		//launch animation
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.now_effect);
	    rowView.startAnimation(animation);
		
		Service s = getItem(position);

		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.address.setText(s.getHiddenAddress());
		holder.client.setText(s.getClientName());
		holder.hour.setText(s.getPickupTime());
		holder.callButton.setTag(s.getClientPhone());
		
		return rowView;
	}
}
