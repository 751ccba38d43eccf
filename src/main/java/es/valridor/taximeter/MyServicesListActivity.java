package es.valridor.taximeter;

import es.valridor.taximeter.prereservations.PendingReservationsList;

/**
 * The services this taxi has carried, newest first, in the rows of the prereservations list.
 */
public class MyServicesListActivity extends PendingReservationsList {

	@Override
	protected int getListTitle() {
		return R.string.my_services_title;
	}

	@Override
	protected String getListFile() {
		return "/taxi/services";
	}
}
