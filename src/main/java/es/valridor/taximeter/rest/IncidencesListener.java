/*
 * Callback pair for incidence REST results: a success flag for reports and the fetched incidence
 * locations.
 */
package es.valridor.taximeter.rest;

import android.location.Location;

import java.util.List;

public interface IncidencesListener {
    public void incidenceReported(boolean reportOK);
    public void incidencesList(List<Location> incidencesList);
}
