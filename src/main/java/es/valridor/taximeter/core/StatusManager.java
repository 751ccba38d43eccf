/*
 * Holds the taxi's current status as an integer and relays each change to registered listeners.
 * The lazily created singleton starts as FREE. Every transition method goes through setStatus,
 * which stores the value and then calls statusChanged, so each listener in the set is called with
 * it in turn. A separate static counter counts ticks independently of the status.
 */
package es.valridor.taximeter.core;

import android.util.Log;

import es.valridor.taximeter.geo.Service;

import java.util.HashSet;
import java.util.Set;

public class StatusManager implements ChangStatusListener {
	public static final int FREE_STATE = 1;
	public static final int HIRED_STATE = 2;
	public static final int DISPATCHING_STATE = 3;
	public static final int PRE_DISPATCHING = 4;
	public static final int STREET_SERVICE_STATE = 302;
	public static final int CANCELING = 5;
	private static StatusManager instance = null;
	private int status;
	private static int time = 0;
	private Set<ChangStatusListener> listeners = null;
	
	
	private StatusManager(){
		this.status = FREE_STATE;
		listeners = new HashSet<ChangStatusListener>();
		// The listener set is still empty here, so this first notification reaches no one.
		setStatus(FREE_STATE);
	}
	
	public static StatusManager instance() {
		if (instance == null) {
			instance = new StatusManager();
		}
		return instance;
	}
	
	private void setStatus(int newStatus) {
		status = newStatus;
		statusChanged(status);
	}

	public int getStatus() {
		return status;
	}

	public void predispatch(Service service) {
		setStatus(PRE_DISPATCHING);
	}
	
	public void accept() {
		setStatus(DISPATCHING_STATE);
	}
	
	public void hired() {
		setStatus(HIRED_STATE);
	}
	
	public void free() {
		setStatus(FREE_STATE);
	}
	
	public void cancel() {
		// Listeners see CANCELING before the immediate return to FREE, so they get two calls.
		setStatus(CANCELING);
		setStatus(FREE_STATE);
	}
	
	public void startStreetService() {
		setStatus(STREET_SERVICE_STATE);
	}
	
	public void dispatch() {
		setStatus(DISPATCHING_STATE);
	}
	
	public void doTick() {
		time++;
	}
	public int getTime() {
		return time;
	}

	public void addListenerChangeStatus(ChangStatusListener c) {
		listeners.add(c);
	}
	public void removeListenerChangeStatus(ChangStatusListener c) {
		listeners.remove(c);
	}
	
	@Override
	public void statusChanged(int status) {
		int i = 0;
		for (ChangStatusListener l: listeners) {
			Log.d("BT", "### " + i + " l: " + l);
			l.statusChanged(status);
		}
	}
}
