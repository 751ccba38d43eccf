/*
 * Holds one taxi reservation: pickup address and time, client contact, coordinates, status and a
 * time-to-live. It converts to and from JSON, with address and client name URL-encoded, and to and
 * from Android Parcels. It also offers a lazily created shared instance and copy(). Street,
 * street-only, city and a two-line hidden address are derived from comma-separated parts of the
 * pickup address and cached until load resets them, and a Location is built lazily from the
 * coordinates.
 */
package es.valridor.taximeter.geo;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Service implements Parcelable {
	private static final long serialVersionUID = 3241196432229093825L;
	/**
	 * Initial ttl for each new Service.
	 */
	public static int DEFAULT_TTL = 40;
	private long reservationId = 0;
	private String pickupAddress = null;
	private String pickupTime = null;
	private String clientPhone = null;
	private String clientName = null;
	private double latitude = 0;
	private double longitude = 0;
	private int status = 0;
	private int ttl = DEFAULT_TTL;
	private String formattedAddress = null;
	private String hiddenAddress = null;
	private String street = null;
	private String streetOnly = null;
	private String city = null;
	private Location location = null;
	/**
	 * Shared instance handed out by getInstance; being public, it can also be read or replaced
	 * directly.
	 */
	public static Service me = null;

	/**
	 * Synchronized and rechecks me, so two threads that both saw null in getInstance end up with
	 * one instance.
	 */
	private static synchronized void createInstance() {
		if (me == null)
			me = new Service();
	}

	public static Service getInstance() {
		if (me == null)
			createInstance();
		return me;
	}

	/**
	 * The cached address parts are not copied, so the copy derives them again from pickupAddress;
	 * location is shared by reference, not cloned.
	 */
	public Service copy() {
		Service s = new Service();
		s.reservationId = reservationId;
		s.pickupAddress = pickupAddress;
		s.pickupTime = pickupTime;
		s.clientPhone = clientPhone;
		s.clientName = clientName;
		s.latitude = latitude;
		s.longitude = longitude;
		s.location = location;
		s.formattedAddress = formattedAddress;
		s.status = status;
		s.ttl = ttl;
		return s;
	}

	public long getReservationId() {
		return reservationId;
	}

	public void setReservationId(long reservationId) {
		this.reservationId = reservationId;
	}

	public String getPickupAddress() {
		return pickupAddress;
	}

	public void setPickupAddress(String pickupAddress) {
		this.pickupAddress = pickupAddress;
	}	

	public String getPickupTime() {
		return pickupTime;
	}

	public void setPickupTime(String pickupTime) {
		this.pickupTime = pickupTime;
	}

	public String getClientPhone() {
		return clientPhone;
	}

	public void setClientPhone(String clientPhone) {
		this.clientPhone = clientPhone;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		// Clearing location first makes getLocation rebuild it from the new coordinates; if either
		// is 0 it stays null.
		this.location = null;
		getLocation();
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int newStatus) {
		this.status = newStatus;
	}

	public void setTtl(int newTtl) {
		this.ttl = newTtl;
	}

	public int getTtl() {
		return this.ttl;
	}

	public void setLocation(Location location) {
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.location = location;
	}

	public Location getLocation() {
		// A coordinate of exactly 0 is treated as unset, so no Location is built for it.
		if (location == null && latitude != 0 && longitude != 0) {
			location = new Location("");
			location.setLatitude(latitude);
			location.setLongitude(longitude);
		}
		return location;
	}

	public String getHiddenAddress() {
		if (hiddenAddress == null) {
			StringBuilder sb = new StringBuilder();
			// Gives the street-only part, a newline, then the city; for "Calle Mayor, 5, Madrid,
			// Spain" that is "Calle Mayor", newline, " Madrid", with split parts keeping their
			// leading spaces.
			sb.append(getStreetOnly()).append("\n").append(getCity());
			hiddenAddress = sb.toString();
		}
		return hiddenAddress;
	}

	public String getStreet() {
		if (street == null) {
			street = "";
			// With five or more comma parts the first two are joined by a space; with exactly four
			// only the first is used; with fewer the street stays empty.
			String[] addressParts = pickupAddress.split(",");
			if (addressParts.length > 4) {
				street = new StringBuilder(addressParts[0]).append(" ").append(addressParts[1]).toString();
			} else if (addressParts.length > 3) {
				street = addressParts[0];
			}
		}
		return street;
	}

	public String getStreetOnly() {
		if (streetOnly == null) {
			streetOnly = "";
			String[] addressParts = pickupAddress.split(",");
			// The first comma part, or the whole address when it has no comma.
			streetOnly = (addressParts[0]);
		}
		return streetOnly;
	}

	public String getCity() {
		if (city == null) {
			city = "";
			String[] addressParts = pickupAddress.split(",");
			// Five or more parts give the fourth part, exactly four give the third, and fewer
			// leave the city empty.
			if (addressParts.length > 4) {
				city = addressParts[3];
			} else if (addressParts.length > 3) {
				city = addressParts[2];
			}
		}
		return city;
	}

	public static void clean() {
		// Only resets the shared instance's reservation id; every other field keeps its value.
		getInstance().reservationId = 0L;
	}

	public boolean load(JSONObject json) {
		boolean r = false;
		try {
			reservationId = json.getInt("reservationId");
			pickupAddress = json.getString("pickupAddress");
			pickupTime = json.getString("pickupTime");
			pickupAddress = (pickupAddress == null ? null : URLDecoder.decode(pickupAddress, "UTF-8"));
			// Cached address parts are reset so the getters derive them again from the new pickup
			// address.
			hiddenAddress = street = streetOnly = city = null;
			clientPhone = json.getString("clientPhone");
			clientName = json.getString("clientName");
			clientName = (clientName == null ? null : URLDecoder.decode(clientName, "UTF-8"));
			status = json.getInt("status");
			// ttl is optional: when it is missing, the previous value is kept and only a warning
			// is logged.
			try {
				ttl = json.getInt("ttl");
			} catch (Throwable e) {
				Log.w("BT", "Service " + reservationId + " without ttl ");
			}
			// Coordinates are optional too; without them the previous latitude, longitude and
			// location remain.
			try {
				this.setLocation(json.getDouble("lat"), json.getDouble("lng"));
			} catch (JSONException e) {
				Log.e("BT", "Service " + reservationId + " without coordinates");
			}
			// Reached only if every required field was read; an earlier failure returns false but
			// leaves the fields assigned before it updated.
			r = true;
		} catch (Exception e) {
		}
		return r;
	}

	public JSONObject store() {
		JSONObject json = new JSONObject();
		try {
			json.put("reservationId", reservationId);
			json.put("pickupAddress", pickupAddress);
			json.put("pickupTime", pickupTime);
			json.put("clientPhone", clientPhone);
			json.put("status", status);
			json.put("ttl", ttl);
			json.put("lat", latitude);
			json.put("lng", longitude);
			try {
				// Replaces the plain pickupAddress put above with its URL-encoded form; if
				// encoding fails, the plain value stays.
				json.put("pickupAddress", URLEncoder.encode(pickupAddress, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// clientName is only stored encoded, so if encoding fails the key is left out
				// entirely.
				json.put("clientName", URLEncoder.encode(clientName, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match createFromParcel exactly; location, formattedAddress and the
		// cached address parts are not written.
		out.writeLong(reservationId);
		out.writeString(pickupAddress);
		out.writeString(pickupTime);
		out.writeString(clientPhone);
		out.writeString(clientName);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeInt(status);
		out.writeInt(ttl);
	}

	public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
		public Service createFromParcel(Parcel in) {
			// Location is not read back; getLocation rebuilds it from latitude and longitude when
			// asked.
			Service s = new Service();
			s.reservationId = in.readLong();
			s.pickupAddress = in.readString();
			s.pickupTime = in.readString();
			s.clientPhone = in.readString();
			s.clientName = in.readString();
			s.latitude = in.readDouble();
			s.longitude = in.readDouble();
			s.status = in.readInt();
			s.ttl = in.readInt();
			return s;
		}

		public Service[] newArray(int size) {
			return new Service[size];
		}
	};
}
