/*
 * Integer codes for taxi states, from 0 for unknown to 4 for on service, plus 302 for street
 * service.
 */
package es.valridor.taximeter;

/**
 * Status codes of a taxi.
 *
 */
public interface TaxiStatus {

	
	public static final int UNKNOWN = 0;
	public static final int FREE = 1;
	public static final int QUERY = 2;
	public static final int HIRED= 3;
	public static final int ON_SERVICE= 4;
	public static final int STREET_SERVICE_STATE = 302;
	
}
