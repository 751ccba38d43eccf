/*
 * Single-button dialog that reports waiting clients at the last known location via reportClients
 * and then cancels itself. refreshLocation ignores null, so once any location has arrived, every
 * later press sends a report.
 */
package es.valridor.taximeter.ui;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import es.valridor.taximeter.R;
import es.valridor.taximeter.rest.IncidencesRestTask;

public class IncidencesDialogForClients extends Dialog {

    private Location lastLocation;
    private IncidencesRestTask incidencesRestTask;

    public IncidencesDialogForClients(Context context,
                                  IncidencesRestTask incidencesRT) {
        super(context, R.style.style_dialog);
        lastLocation = null;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_clients);
        setupUI();
        incidencesRestTask = incidencesRT;
    }

    private void setupUI() {
        Button sendReportClients = (Button) findViewById(R.id.report_clients_button);

        sendReportClients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callReportClients();

                cancel();
            }
        });

    }

    private void callReportClients() {

        // Before the first non-null location, a press only closes the dialog.
        if (lastLocation != null) {
            incidencesRestTask.reportClients(lastLocation);
        }
    }

    public void refreshLocation(Location location) {
        if(location!=null){
            lastLocation = location;
        }
    }
}
